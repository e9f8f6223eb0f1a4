import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.syribex.engine.act.MapView;

/** Playing the real levels: loading, the loop, the controls, every object's job and the level's end. */
public class PlayTest {
    static final int FLOOR = 288;
    static Hero hero = GameCanvas.hero;

    /** Puts the hero on the floor of level 1 at x and lets the camera settle. */
    static GameCanvas at(int x) throws Exception {
        GameCanvas canvas = Emulator.play(1);
        hero = GameCanvas.hero;
        hero.setPosition(0, x, FLOOR);
        Emulator.ticks(canvas, 25);
        return canvas;
    }

    static void jump(GameCanvas canvas, int ticks) {
        Emulator.hold(canvas, Canvas.KEY_NUM2, 1);
        Emulator.ticks(canvas, ticks);
    }

    @Test
    public void playLoadsLevelOneAndReleasesTheMenu() throws Exception {
        GameCanvas canvas = Emulator.canvas();
        GameCanvas.scoreBase = 500;
        GameCanvas.hasTreasure2 = true;
        Emulator.press(canvas, Canvas.KEY_NUM1);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        canvas.tick();
        assertEquals(12, GameCanvas.screenState);
        assertEquals(1, GameConstants.musicTrack);
        assertEquals(0, GameCanvas.scoreBase);
        assertFalse(GameCanvas.hasTreasure2);
        assertEquals(40, GameCanvas.hero.getWorldX(0));
        assertEquals(4, GameCanvas.effectsA.capacity());
        assertEquals(GameCanvas.effectsB.capacity(), GameCanvas.spriteTimers.length);
        assertTrue(GameCanvas.groupTop.capacity() > 0 && GameCanvas.groupUpper.capacity() > 0 && GameCanvas.groupMiddle.capacity() > 0 && GameCanvas.groupLower.capacity() > 0);
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 40 - 3, FLOOR - 10 - MapView.getOffsetY(), 1, 1);
        assertEquals("the hero is drawn", 0xe02020, pixel[0] & 0xffffff);
    }

    @Test
    public void walkingPicksUpGemsAndTheCameraFollows() throws Exception {
        GameCanvas canvas = Emulator.play(1);
        Emulator.hold(canvas, Canvas.KEY_NUM6, 10);
        assertEquals(10, GameCanvas.scoreDelta);
        assertTrue("a sparkle", Emulator.find(GameCanvas.effectsB, 98) >= 0);
        Emulator.hold(canvas, Canvas.KEY_NUM6, 20);
        assertTrue(hero.getWorldX(0) > 104);
        assertEquals(FLOOR, hero.getWorldY(0));
        assertEquals(110, GameCanvas.scoreDelta);
        Emulator.hold(canvas, Canvas.KEY_NUM4, 10);
        assertTrue(hero.isVisible(0));
        hero.setPosition(0, 424, FLOOR);
        int x = MapView.getOffsetX();
        canvas.tick();
        assertEquals("at most one tile a tick", x + 16, MapView.getOffsetX());
        Emulator.ticks(canvas, 40);
        assertEquals(hero.getWorldX(0) - 120, MapView.getOffsetX());
        assertEquals("the view stays within the map", 0, MapView.getOffsetY());
    }

    @Test
    public void jumpRisesAndLandsOnTiles() throws Exception {
        GameCanvas canvas = at(40);
        Emulator.hold(canvas, Canvas.KEY_NUM2, 1);
        int top = FLOOR;
        for (int i = 0; i < 30; i++) {
            canvas.tick();
            top = Math.min(top, hero.getWorldY(0));
        }
        assertTrue("clears two tiles", top < FLOOR - 36);
        assertEquals(FLOOR, hero.getWorldY(0));
        assertEquals(0, hero.getAnimType(0));
    }

    @Test
    public void climbsTheLadderAndDropsThroughThePlatform() throws Exception {
        GameCanvas canvas = at(56 * 16 + 8);
        canvas.keyPressed(Canvas.KEY_NUM2);
        canvas.tick();
        assertEquals(10, hero.getAnimType(0));
        Emulator.ticks(canvas, 40);
        canvas.keyReleased(Canvas.KEY_NUM2);
        Emulator.ticks(canvas, 20);
        assertEquals("up the ladder onto the platform", 240, hero.getWorldY(0));
        assertTrue(hero.getWorldX(0) > 56 * 16 + 16);
        Emulator.hold(canvas, Canvas.KEY_NUM8, 1);
        Emulator.ticks(canvas, 30);
        assertEquals("down through the platform", FLOOR, hero.getWorldY(0));
    }

    @Test
    public void rightSoftKeyKeepsTheGameAndHelpReturnsToIt() throws Exception {
        GameCanvas canvas = at(40);
        Emulator.press(canvas, -7);
        assertEquals(3, GameCanvas.screenState);
        assertTrue(GameCanvas.inGame);
        Emulator.press(canvas, Canvas.KEY_NUM8);
        Emulator.press(canvas, Canvas.KEY_NUM8);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(6, GameCanvas.screenState);
        Emulator.press(canvas, -7);
        assertEquals(12, GameCanvas.screenState);
        assertEquals(40, hero.getWorldX(0));
    }

    @Test
    public void stompedChestGivesItsTreasure() throws Exception {
        GameCanvas canvas = at(136);
        int chest = Emulator.near(GameCanvas.groupLower, 104, 184);
        jump(canvas, 20);
        assertEquals("opened", 1, GameCanvas.groupLower.getAnimType(chest));
        assertEquals(2, GameCanvas.groupLower.getLayer(chest));
        assertTrue("its treasure collected", GameCanvas.hasTreasure2);
        assertEquals(50, GameCanvas.scoreDelta);
        Emulator.hold(canvas, Canvas.KEY_NUM4, 12);
        assertEquals("the open chest no longer holds the hero up", FLOOR, hero.getWorldY(0));
    }

    @Test
    public void keyFollowsTheHero() throws Exception {
        GameCanvas canvas = at(110);
        Emulator.hold(canvas, Canvas.KEY_NUM6, 10);
        assertTrue(GameCanvas.showKeyIcon);
        int key = Emulator.find(GameCanvas.groupUpper, 109);
        Emulator.hold(canvas, Canvas.KEY_NUM4, 20);
        assertTrue(Math.abs(GameCanvas.groupUpper.getWorldX(key) - hero.getWorldX(0)) < 30);
    }
}
