import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's device set up in-process, as org.microemu.app.Headless does, and the game's MIDlet started in it. */
public class Emulator {
    /**
     * Platform requests are recorded instead of opened. destroyed counts notifyDestroyed calls, so
     * a quit can be checked without the JVM exiting.
     */
    static final List<String> platformRequests = new ArrayList<String>();
    static int destroyed = 0;
    private static Midlet midlet;

    /**
     * Starts only once per JVM. Later calls reuse the MIDlet, because the game keeps its state in
     * statics.
     */
    static synchronized Midlet start() throws Exception {
        if (midlet == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { platformRequests.add(url); return true; }
            };
            List<String> params = new ArrayList<String>();
            // Keeps record stores in memory rather than on disk.
            params.add("--rms");
            params.add("memory");
            new Common(context) {
                public void notifyDestroyed(MIDletContext midletContext) {
                    destroyed++;
                }
            }.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            Midlet started = new Midlet();
            started.startApp();
            // Waits until the MIDlet's canvas is current, then pauses it so its own thread stops
            // ticking.
            await("the canvas shown", () -> Display.getDisplay(started).getCurrent() != null);
            pause(started);
            midlet = started;
        }
        return midlet;
    }

    /** Waits until the condition holds; fails after a minute. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** The game loops' threads, or only those that sleep between two ticks. */
    static int loopThreads(boolean sleeping) {
        int count = 0;
        // A thread counts once for each GameCanvas.run frame in its stack. With sleeping, the
        // frame just above run must be a sleep, meaning the loop is between ticks.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                count += stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run") && (!sleeping || i > 0 && stack[i - 1].getMethodName().startsWith("sleep")) ? 1 : 0;
            }
        }
        return count;
    }

    /** Pauses the MIDlet as the host does and waits until its loop is held and its last paint done: from then on only the tests step the game. */
    static void pause(Midlet midlet) throws InterruptedException {
        midlet.pauseApp();
        await("the loop held", () -> loopThreads(true) > 0);
        ((GameCanvas) Display.getDisplay(midlet).getCurrent()).serviceRepaints();
    }

    /** A canvas as Midlet creates it, with the game's shared state back at the title. */
    static GameCanvas canvas() throws Exception {
        start();
        // Resets the shared statics each test depends on. The returned canvas is never shown, so
        // only the test ticks it.
        GameCanvas.screenState = 3;
        GameCanvas.titlePassed = false;
        GameCanvas.inGame = false;
        GameCanvas.inPopup = false;
        GameCanvas.loadPending = false;
        GameCanvas.lives = GameCanvas.startLives;
        GameCanvas.scoreBase = 0;
        GameCanvas.scoreDelta = 0;
        GameCanvas.selectedAction = 0;
        GameConstants.level = 0;
        return new GameCanvas();
    }

    /** Starts a level the way the menu does: loading state, then one tick. */
    static GameCanvas play(int level) throws Exception {
        GameCanvas canvas = canvas();
        GameConstants.level = (byte) level;
        GameCanvas.titlePassed = true;
        GameCanvas.inGame = true;
        GameCanvas.loadPending = true;
        // Loading state with loadPending and inGame set: the single tick runs loadLevel and ends
        // in state 12.
        GameCanvas.screenState = 5;
        canvas.tick();
        return canvas;
    }

    static void ticks(GameCanvas canvas, int count) {
        for (int i = 0; i < count; i++) {
            canvas.tick();
        }
    }

    static void press(GameCanvas canvas, int... keyCodes) {
        for (int keyCode : keyCodes) {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        }
    }

    /**
     * selectedAction stays set for every tick in between; the release clears it.
     */
    static void hold(GameCanvas canvas, int keyCode, int count) {
        canvas.keyPressed(keyCode);
        ticks(canvas, count);
        canvas.keyReleased(keyCode);
    }

    /** Index of the live object of this type nearest to x, -1 when there is none. */
    static int near(ActorLogic group, int type, int x) {
        int found = -1;
        for (int i = 0; i < group.capacity(); i++) {
            // On equal distances, the lower index is kept.
            if (!group.isFree(i) && group.getTypeId(i) == type && (found < 0 || Math.abs(group.getWorldX(i) - x) < Math.abs(group.getWorldX(found) - x))) {
                found = i;
            }
        }
        return found;
    }

    /** Index of the first live object of this type in the group, -1 when there is none. */
    static int find(ActorLogic group, int type) {
        for (int i = 0; i < group.capacity(); i++) {
            if (!group.isFree(i) && group.getTypeId(i) == type) {
                return i;
            }
        }
        return -1;
    }
}
