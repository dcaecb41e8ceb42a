package luma;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import static org.junit.Assert.assertEquals;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator booted headless once per JVM, with the JAD values of app.jad. It records what
 * the MIDlet asks of its host: a platform request and the end of the MIDlet.
 */
final class Emulator extends Common {
    /**
     * Built once per JVM. boot() resets what each test must find fresh but keeps this object and
     * its device.
     */
    private static Emulator instance;
    /** The canvas of the MIDlet last started. */
    static LumaCanvas running;

    String requestedUrl;
    boolean destroyed;

    private Emulator(EmulatorContext context) {
        super(context);
        // The MIDlet reads these as its JAD values. MenuTest expects "v" plus the version on
        // About, and ExitTest expects the info URL in the platform request.
        jad.getMainAttributes().putValue("MIDlet-Version", "1.0.0");
        jad.getMainAttributes().putValue("MoreGames", "wap");
        jad.getMainAttributes().putValue("MIDlet-Info-URL", "http://127.0.0.1/");
    }

    /**
     * Ends the MIDlet a test left running and readies the emulator for the next one, as a fresh
     * start of the phone: empty record stores, kept in files as in the emulator's window, and the
     * level locks the game starts with.
     */
    static synchronized Emulator boot() {
        // running is static, so a canvas a test left going would keep its frame thread into the
        // next test. A canvas already stopped is not destroyed again.
        if (running != null && !running.stopped) {
            running.destroy();
            running = null;
        }
        // The level table is static and outlives a MIDlet, so locks set by an earlier test would
        // carry over. Only level 0 starts open.
        for (int i = 0; i < LumaCanvas.levels.length; i++) {
            LumaCanvas.levels[i].locked = i > 0;
        }
        if (instance == null) {
            instance = new Emulator(new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            });
            // initParams runs only here, once; later boots reuse the same device.
            instance.initParams(new ArrayList(),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        // Stores are files and would outlive the JVM, so deleting them each boot gives every test
        // empty stores. listRecordStores gives null when there are none.
        FileRecordStoreManager stores = new FileRecordStoreManager();
        stores.init(instance);
        if (stores.listRecordStores() != null) {
            stores.deleteStores();
        }
        instance.setRecordStoreManager(stores);
        instance.requestedUrl = null;
        instance.destroyed = false;
        // Set before start() so that a test can open record stores ahead of the MIDlet, as tests
        // that store a resume point or settings first do.
        MIDletBridge.setCurrentMIDlet(instance.getLauncher());
        return instance;
    }

    /**
     * Starts the MIDlet as the host does and returns its canvas once it is on the display.
     */
    static LumaCanvas start() throws Exception {
        MIDletBridge.setThreadMIDletContext(null);
        BaseApp app = new BaseApp();
        MIDletBridge.getMIDletAccess(app).startApp();
        Display display = Display.getDisplay(app);
        // Waits at most 500 x 10 ms = 5 s. If the canvas never shows, the cast throws or running
        // ends up null.
        for (int i = 0; i < 500 && !(display.getCurrent() instanceof LumaCanvas); i++) {
            Thread.sleep(10);
        }
        running = (LumaCanvas) display.getCurrent();
        return running;
    }

    /**
     * Starts the MIDlet and moves on to the main menu, as the last splash does when its time is up.
     */
    static LumaCanvas startAtMainMenu() throws Exception {
        LumaCanvas canvas = start();
        // 10 is the main menu state, so the remaining splashes and the language menu are skipped.
        canvas.setState(10);
        return canvas;
    }

    /**
     * Stops the canvas's frame thread, as leaving the screen does, so that a test steps the scene
     * itself, frame by frame, as the thread would.
     */
    static void stopFrames(LumaCanvas canvas) throws InterruptedException {
        canvas.hideNotify();
        // The sleep gives the frame thread time to stop before the test steps the scene itself.
        Thread.sleep(200);
    }

    static void press(LumaCanvas canvas, int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(120);
        canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    static void tap(LumaCanvas canvas, int x, int y) throws InterruptedException {
        canvas.pointerPressed(x, y);
        Thread.sleep(60);
        canvas.pointerReleased(x, y);
        Thread.sleep(120);
    }

    /**
     * Waits, as a player does, until the canvas reaches the state.
     */
    static void awaitState(LumaCanvas canvas, int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (canvas.gameState != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, canvas.gameState);
    }

    /**
     * Reads a private field, for what a test checks but the game keeps to itself.
     */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * The rows of the menu on screen.
     */
    static Vector menuItems(LumaCanvas canvas) throws Exception {
        return ((Menu) field(canvas, "currentMenu")).items;
    }

    public boolean platformRequest(String url) {
        requestedUrl = url;
        return false;
    }

    public void notifyDestroyed(MIDletContext context) {
        destroyed = true;
    }
}
