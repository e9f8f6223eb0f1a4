/*
 * Drives the title, menu, help, credits, "more games" and exit-popup handling. Emulator.canvas
 * resets the shared statics, and Emulator.press sends a press and a release for each key. The
 * tests check screenState, inPopup, the overlay scroll and the platform requests and destroy count
 * that Emulator records. The key sequences rely on the menu opening on Play, with Exit one step
 * above it, help two steps below and "more games" two steps above.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The title, menu, help, credits, "more games" and exit, driven by keys as the phone sends them. */
public class GameCanvasTest {
    /**
     * Device codes of the soft keys, which translateKey turns into 6 and 7.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas menu() throws Exception {
        GameCanvas canvas = Emulator.canvas();
        // Any key passes the title.
        Emulator.press(canvas, Canvas.KEY_NUM1);
        return canvas;
    }

    @Test
    public void titleShowsMenuOnAnyKeyAndPaints() throws Exception {
        GameCanvas canvas = Emulator.canvas();
        Image screen = Image.createImage(240, 320);
        // Both paints only have to run without throwing; the title and the menu share state 3.
        canvas.paint(screen.getGraphics());
        assertFalse(GameCanvas.titlePassed);
        Emulator.press(canvas, Canvas.KEY_STAR);
        assertTrue(GameCanvas.titlePassed);
        assertEquals(3, GameCanvas.screenState);
        canvas.paint(screen.getGraphics());
    }

    @Test
    public void menuWrapsAtBothEnds() throws Exception {
        GameCanvas canvas = menu();
        Emulator.press(canvas, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        assertTrue("UP from the first item selects Exit", GameCanvas.inPopup);
        Emulator.press(canvas, RIGHT_SOFT);
        assertFalse(GameCanvas.inPopup);
        // FIRE on Play only requests the load: with no tick, nothing is loaded.
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals("DOWN from Exit selects Play", 5, GameCanvas.screenState);
        assertTrue(GameCanvas.loadPending);
        assertEquals(1, GameConstants.level);
    }

    @Test
    public void helpScrollsAndLeadsToCreditsAndBack() throws Exception {
        GameCanvas canvas = menu();
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals(6, GameCanvas.screenState);
        canvas.paint(Image.createImage(240, 320).getGraphics());
        // Two steps are enough to reach maxScroll.
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        assertEquals(OverlayScreen.maxScroll, OverlayScreen.scroll);
        Emulator.press(canvas, Canvas.KEY_NUM2);
        assertEquals(0, OverlayScreen.scroll);
        Emulator.press(canvas, LEFT_SOFT);
        assertEquals(31, GameCanvas.screenState);
        canvas.paint(Image.createImage(240, 320).getGraphics());
        Emulator.press(canvas, RIGHT_SOFT);
        assertEquals(6, GameCanvas.screenState);
        Emulator.press(canvas, RIGHT_SOFT);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void moreGamesOpensTheForum() throws Exception {
        GameCanvas canvas = menu();
        // The emulator's request list is shared by every test, so it is cleared first.
        Emulator.platformRequests.clear();
        Emulator.press(canvas, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        assertEquals(1, Emulator.platformRequests.size());
        assertTrue(Emulator.platformRequests.get(0).startsWith("http://"));
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void exitPopupClosesOrQuits() throws Exception {
        GameCanvas canvas = menu();
        Emulator.press(canvas, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        assertTrue(GameCanvas.inPopup);
        canvas.paint(Image.createImage(240, 320).getGraphics());
        Emulator.press(canvas, RIGHT_SOFT);
        assertFalse(GameCanvas.inPopup);
        assertEquals(3, GameCanvas.screenState);
        // Emulator.destroyed is shared, and this is the only test that quits, so it is still 0
        // here.
        assertEquals(0, Emulator.destroyed);
        // The selection is still on Exit, so FIRE reopens the popup.
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertTrue(GameCanvas.inPopup);
        Emulator.press(canvas, LEFT_SOFT);
        assertEquals(1, Emulator.destroyed);
    }
}
