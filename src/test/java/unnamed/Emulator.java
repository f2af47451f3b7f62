package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet inside MicroEmulator 2.0.4 in the test's own JVM, headless (what
 * org.microemu.app.Headless does, but keeping hold of the emulator objects).
 *
 * Only one emulator can run per JVM at a time: MicroEmulator keeps its state in statics
 * (MIDletBridge, DeviceFactory, Launcher, Common.instance). Call stop() in @After.
 */
public final class Emulator {

    /** Key codes of MicroEmulator's default device (org/microemu/device/default/device.xml). */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5,
            UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8,
            STAR = '*', POUND = '#';

    /** Collects Message.error/info/warn texts from the emulator (e.g. "Unable to start MIDlet"). */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    /** URLs passed to MIDlet.platformRequest (never opened). */
    public final List<String> platformRequests = new CopyOnWriteArrayList<>();

    /**
     * Volatile because the message listener reads it on emulator threads.
     */
    private static volatile Emulator current;
    /**
     * Guarded by Emulator.class. The listener is installed once per JVM and then serves every
     * later harness through current.
     */
    private static boolean listenerInstalled;

    private HarnessCommon common;
    private MIDlet midlet;
    private NoUiDisplayComponent displayComponent;

    /** Common subclass: gives access to the protected jad (app properties) field. */
    private static final class HarnessCommon extends Common {
        HarnessCommon(EmulatorContext ctx) {
            super(ctx);
        }

        void putAppProperty(String key, String value) {
            jad.getMainAttributes().put(new Attributes.Name(key), value);
        }
    }

    /** File-based RMS that stores under a directory of the test's choosing (instead of ~/.microemulator/suite-NAME). */
    private static final class DirRecordStoreManager extends FileRecordStoreManager {
        private final File dir;

        DirRecordStoreManager(File dir) {
            this.dir = dir;
        }

        @Override
        protected File getSuiteFolder() {
            return dir;
        }
    }

    private Emulator() {
    }

    /**
     * Starts the MIDlet class by name, like "java org.microemu.app.Headless CLASS".
     *
     * @param midletClassName   fully qualified MIDlet class, on the test classpath
     * @param appProperties     what getAppProperty returns (as if from the .jad/manifest); may be null
     * @param rmsDir            directory for RecordStore files (created by the emulator); null = in-memory RMS
     * @param systemClassLoader true: MIDlet is loaded by the normal classpath loader, so the test sees the
     *                          same static fields (recommended); false: the emulator's MIDletClassLoader
     *                          (bytecode instrumentation, own copy of all MIDlet classes - use staticField())
     */
    public static Emulator start(String midletClassName, Map<String, String> appProperties, File rmsDir,
            boolean systemClassLoader) {
        // A second emulator would share MicroEmulator's statics with the first.
        if (current != null) {
            throw new IllegalStateException("previous emulator not stopped");
        }
        // AWT reads this property when it first sets up its graphics environment, so it must be
        // set before any emulator object is built.
        System.setProperty("java.awt.headless", "true");
        final Emulator h = new Emulator();
        // Set before the listener is installed and the MIDlet starts, so messages raised during
        // start reach this harness.
        current = h;
        synchronized (Emulator.class) {
            if (!listenerInstalled) {
                // Message listeners are static and can't be removed: install one that forwards to the current harness
                Message.addListener((level, title, text, t) -> {
                    Emulator c = current;
                    if (c != null) {
                        c.messages.add(level + " " + title + ": " + text + (t == null ? "" : " " + t));
                    }
                });
                listenerInstalled = true;
            }
        }
        h.displayComponent = new NoUiDisplayComponent();
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return h.displayComponent;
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
                // Resources are looked up through the current MIDlet's class, so they come from
                // its class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                h.platformRequests.add(url);
                return false; // false = "MIDlet need not exit first"
            }
        };
        h.common = new HarnessCommon(ctx);
        h.common.setRecordStoreManager(rmsDir == null
                ? new org.microemu.util.MemoryRecordStoreManager()
                : new DirRecordStoreManager(rmsDir));
        if (appProperties != null) {
            for (Map.Entry<String, String> e : appProperties.entrySet()) {
                h.common.putAppProperty(e.getKey(), e.getValue());
            }
        }
        List<String> params = new ArrayList<>();
        // Always name the device: initParams reuses an existing DeviceFactory device otherwise,
        // which after a previous start() would still be bound to the old EmulatorContext.
        params.add("--device");
        params.add(DeviceImpl.DEFAULT_LOCATION);
        if (systemClassLoader) {
            params.add("--usesystemclassloader");
        }
        params.add(midletClassName);
        DeviceEntry defaultDevice = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        try {
            h.common.initParams(params, defaultDevice, J2SEDevice.class);
            h.common.initMIDlet(true); // creates the MIDlet (must be created by the emulator) and calls startApp
        } catch (RuntimeException | Error e) {
            // stop clears the statics and current, so a failed start does not block the next start
            // with the check above.
            h.stop();
            throw e;
        }
        MIDlet m = h.common.getLauncher().getCurrentMIDlet();
        // After a failed start the current MIDlet can be missing or be some other class, such as
        // the emulator's Launcher. Comparing class names catches both cases.
        if (m == null || !m.getClass().getName().equals(midletClassName)) {
            h.stop();
            throw new IllegalStateException("MIDlet " + midletClassName + " did not start: " + h.messages);
        }
        h.midlet = m;
        return h;
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** The MIDlet that is current now (the emulator's Launcher after notifyDestroyed). */
    public MIDlet currentMIDlet() {
        return common.getLauncher().getCurrentMIDlet();
    }

    /** Reads a static field of a MIDlet-side class through the MIDlet's own class loader. */
    public Object staticField(String className, String fieldName) {
        try {
            // The class is loaded and initialised through the MIDlet's own loader, so with the
            // emulator's loader this reads its copy and not the test's.
            Class<?> c = Class.forName(className, true, midlet.getClass().getClassLoader());
            Field f = c.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static J2SEButton buttonForKeyCode(int keyCode) {
        for (Iterator<?> it = DeviceFactory.getDevice().getButtons().iterator(); it.hasNext();) {
            J2SEButton b = (J2SEButton) it.next();
            if (b.getKeyCode() == keyCode) {
                return b;
            }
        }
        // Null for a key the device has no button for. press and release then send the code as a
        // character, for example '#' for POUND.
        return null;
    }

    /**
     * Presses a phone key the way the Swing window does (SwingDeviceComponent.keyPressed ->
     * J2SEInputMethod.buttonPressed): soft keys fire Commands when the canvas is not full screen
     * and a Command is mapped; pressing a key that is already down gives keyRepeated.
     * The MIDlet's keyPressed runs later on the emulator's event thread: wait for it.
     */
    public void press(int keyCode) {
        J2SEButton b = buttonForKeyCode(keyCode);
        input().buttonPressed(b, b == null ? (char) keyCode : '\0');
    }

    /** Releases a key; with the default device (hasrepeatevents=true) keyReleased arrives ~50 ms later. */
    public void release(int keyCode) {
        J2SEButton b = buttonForKeyCode(keyCode);
        input().buttonReleased(b, b == null ? (char) keyCode : '\0');
    }

    /** Press + release. */
    public void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /** Lower level: straight to the Display, bypassing buttons/commands (no 50 ms release delay). */
    public void rawKeyPressed(int keyCode) {
        display().keyPressed(keyCode);
    }

    public void rawKeyReleased(int keyCode) {
        display().keyReleased(keyCode);
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (ma == null || ma.getDisplayAccess() == null) {
            throw new IllegalStateException("no current MIDlet display");
        }
        return ma.getDisplayAccess();
    }

    public static int gameAction(int keyCode) {
        return DeviceFactory.getDevice().getInputMethod().getGameAction(keyCode);
    }

    /** Polls until cond is true; fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            // The deadline is checked only after the condition fails, so a condition that turns
            // true at the deadline still passes. The condition is polled every 10 ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt status is restored before failing, so callers can still see it.
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted waiting for " + what);
            }
        }
    }

    /**
     * What the phone screen shows now (176x220 image). Exact in full-screen mode; in normal mode this
     * headless image has the 176x176 canvas at y=0 (the Swing window draws it at y=22, under the status bar).
     */
    public BufferedImage screenshot() {
        J2SEMutableImage img = (J2SEMutableImage) displayComponent.getDisplayImage();
        if (img == null) {
            return null;
        }
        java.awt.Image src = img.getImage();
        // Copying into a new image detaches the screenshot from the display buffer, so later
        // frames do not change it.
        BufferedImage out = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(src, 0, 0, null);
        return out;
    }

    /** The running GameScreen, as loaded by the MIDlet's class loader. */
    public Object game() {
        return staticField("unnamed.GameScreen", "instance");
    }

    /** Calls a no-argument method of the running GameScreen. */
    public Object call(String method) {
        try {
            Object g = game();
            // getMethod finds only public methods, inherited ones included.
            java.lang.reflect.Method m = g.getClass().getMethod(method);
            return m.invoke(g);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a no-argument method of an object of the running game. */
    public Object invoke(Object target, String method) {
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field of the running GameScreen (static or not). */
    public Object field(String name) {
        try {
            Object g = game();
            // getDeclaredField finds only fields declared in GameScreen's own class, not in its
            // superclasses.
            Field f = g.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(g);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** destroyApp(true) on the current MIDlet and clears emulator statics so a next start() works. */
    public void stop() {
        try {
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            if (ma != null) {
                // For MidletHolder this stops and joins the game thread.
                ma.destroyApp(true);
            }
        } catch (Exception e) {
            messages.add("destroyApp: " + e);
        } finally {
            // Runs even when destroyApp throws. The device can be null if start failed before
            // initParams.
            if (DeviceFactory.getDevice() != null) {
                InputMethod im = DeviceFactory.getDevice().getInputMethod();
                im.dispose(); // ends its "InputMethodThread"
                try { // J2SEInputMethod's non-daemon java.util.Timer "InputKeyReleasedDelayTimer" is never cancelled
                    Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
                    f.setAccessible(true);
                    ((java.util.Timer) f.get(im)).cancel();
                } catch (ReflectiveOperationException | ClassCastException e) {
                    // Errors are recorded rather than thrown, so the statics below are still
                    // cleared.
                    messages.add("timer cancel: " + e);
                }
            }
            MIDletBridge.clear();
            MIDletBridge.setThreadMIDletContext(null);
            // Cleared last, so messages raised while destroying still go to this harness.
            current = null;
        }
    }
}
