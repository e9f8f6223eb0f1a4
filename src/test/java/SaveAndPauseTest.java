/*
 * Checks the saved level and score behind the continue entry, that pausing the MIDlet freezes
 * actors and music, that resuming runs exactly one game loop, and that music follows the level,
 * the menu, the sound setting and canvas visibility. The save lives in the record store named by
 * GameCanvas.saveStore, so deleteSave clears it before each save test. chooseContinue picks
 * continue from a fresh canvas, as after a restart.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save and continue, pause and resume, music. */
public class SaveAndPauseTest {

    static void deleteSave() {
        try {
            // MIDP throws when no store of that name exists; that case is ignored, because nothing
            // saved is the state wanted.
            RecordStore.deleteRecordStore(GameCanvas.saveStore);
        } catch (Exception nothingSaved) {
        }
    }

    static GameCanvas chooseContinue() throws Exception {
        GameCanvas canvas = Emulator.canvas();
        // The same start as a new game (1 then 5) with one press of 8, which selects continue.
        Emulator.press(canvas, Canvas.KEY_NUM1, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        canvas.tick();
        return canvas;
    }

    @Test
    public void continueStartsTheSavedLevelWithItsScoreAfterARestart() throws Exception {
        deleteSave();
        GameCanvas canvas = Emulator.canvas();
        // Level 3 with score 250 is set up as game state; the tick in state 5 with loadPending
        // writes it to the store.
        GameCanvas.scoreBase = 250;
        GameConstants.level = 3;
        GameCanvas.inGame = true;
        GameCanvas.loadPending = true;
        GameCanvas.screenState = 5;
        canvas.tick();
        // A fresh canvas stands for a restart, so level and score must come back from the store.
        chooseContinue();
        assertEquals(12, GameCanvas.screenState);
        assertEquals(3, GameConstants.level);
        assertEquals(250, GameCanvas.scoreBase);
    }

    @Test
    public void continueWithNothingSavedStartsLevelOne() throws Exception {
        deleteSave();
        chooseContinue();
        assertEquals(12, GameCanvas.screenState);
        assertEquals(1, GameConstants.level);
        assertEquals(0, GameCanvas.scoreBase);
    }

    @Test
    public void pauseHoldsTheGameAndResumeGoesOnWithOneLoop() throws Exception {
        Midlet midlet = Emulator.start();
        Emulator.play(1);
        MenuScreen.soundEnabled = true;
        ActorLogic top = GameCanvas.groupTop;
        int walker = Emulator.near(top, 113, 232);
        // The loop thread count before any resume; each resume must leave it unchanged.
        int threads = Emulator.loopThreads(false);
        for (int resume = 1; resume <= 2; resume++) {
            midlet.startApp();
            int[] path = {0, top.getWorldX(walker)};
            // path[0] adds up the distance the walker covers and path[1] holds its last x; abs
            // lets a turn still count, until the total passes 20 pixels.
            Emulator.await("the walker going on after resume " + resume, () -> {
                path[0] += Math.abs(top.getWorldX(walker) - path[1]);
                path[1] = top.getWorldX(walker);
                return path[0] > 20;
            });
            assertTrue("music again", GameConstants.musicPlaying);
            Emulator.pause(midlet);
            assertFalse(GameConstants.musicPlaying);
            int x = top.getWorldX(walker), frame = top.getFrameId(walker);
            // The 300 ms sleep would show movement or an animation frame change if any loop were
            // still running.
            Thread.sleep(300);
            assertEquals("held while paused", x, top.getWorldX(walker));
            assertEquals(frame, top.getFrameId(walker));
        }
        assertEquals("no second loop", threads, Emulator.loopThreads(false));
    }

    @Test
    public void musicChangesWithLevelAndMenuOnlyWithSoundAndStopsWhenHidden() throws Exception {
        MenuScreen.soundEnabled = false;
        GameConstants.stopMusic();
        GameCanvas canvas = Emulator.play(1);
        assertFalse(GameConstants.musicPlaying);
        MenuScreen.soundEnabled = true;
        canvas = Emulator.play(1);
        assertTrue("the level's track, though this machine has no sound device", GameConstants.musicPlaying);
        assertEquals(12, GameCanvas.screenState);
        Object levelMusic = GameConstants.music;
        Emulator.ticks(canvas, 5);
        // Ticks within the level keep the same music object rather than starting the track again.
        assertSame(levelMusic, GameConstants.music);
        GameCanvas.inGame = false;
        GameCanvas.loadPending = true;
        GameCanvas.screenState = 5;
        // With inGame false and a load pending, state 5 goes to state 3, the menu, which has its
        // own track.
        canvas.tick();
        assertEquals(3, GameCanvas.screenState);
        assertTrue(GameConstants.musicPlaying);
        assertNotSame("the menu's track", levelMusic, GameConstants.music);
        canvas.hideNotify();
        assertFalse(GameConstants.musicPlaying);
        canvas.showNotify();
        assertTrue(GameConstants.musicPlaying);
        // Hiding again leaves the music stopped at the end of the test.
        canvas.hideNotify();
    }
}
