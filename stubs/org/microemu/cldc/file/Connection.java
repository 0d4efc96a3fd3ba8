// Stand-in for the emulator's "file://" connection class (looked up by name by MicroEmulator's Connector): it opens the Siemens FileConnection stand-in.
package org.microemu.cldc.file;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.microedition.io.ConnectionImplementation;

/**
 * The emulator looks this class up through its own class loader, while the MIDlet's classes (the
 * FileConnection stand-in among them) come from the MIDlet's class loader; so the connection is
 * made from the running MIDlet's loader, or from this one when no MIDlet runs (tests).
 */
public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        ClassLoader loader = midlet != null ? midlet.getClass().getClassLoader() : Connection.class.getClassLoader();
        try {
            Class type = Class.forName("com.siemens.mp.io.file.FileConnection", true, loader);
            return (javax.microedition.io.Connection) type.getConstructor(new Class[]{String.class, int.class})
                    .newInstance(new Object[]{name, new Integer(mode)});
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IOException(e.getCause().toString());
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }
}
