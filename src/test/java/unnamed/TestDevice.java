/*
 * Builds, once per JVM, a MicroEmulator J2SE device on a headless AWT, wiring its fonts, input
 * method and display through one emulator context. Separately installs a MicroEmulator whose
 * record stores live only in memory. The two set-ups do not depend on each other.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Sets up MicroEmulator's J2SE device without a window, so tests can make lcdui Images, Graphics, Fonts and Canvases.
public final class TestDevice {
    /**
     * Set only at the very end of setUp, so a set-up that threw part way is attempted again on the
     * next call.
     */
    private static boolean ready = false;

    public static synchronized void setUp() {
        if (ready) {
            return;
        }
        // Set before any AWT class creates a toolkit, so no window system is needed.
        System.setProperty("java.awt.headless", "true");
        final J2SEFontManager fonts = new J2SEFontManager();
        final J2SEInputMethod input = new J2SEInputMethod();
        // A one-slot array, because the context must hand out a display that can only be
        // constructed from that same context.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            // Null: the device has no on-screen component to paint into.
            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return TestDevice.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        display[0] = new J2SEDeviceDisplay(context);
        J2SEDevice device = new J2SEDevice();
        // The device is registered with the factory before its init runs against the context.
        DeviceFactory.setDevice(device);
        device.init(context);
        ready = true;
    }

    /** RecordStore outside the emulator: MIDletBridge hands out an in-memory store manager. */
    public static void recordStores() {
        // Each call makes a new, empty manager, so stores saved under an earlier call are gone.
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            // There is no launcher, and every application property reads as null.
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            // 1 is the MIDP value for an allowed permission, so every permission check passes.
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
    }
}
