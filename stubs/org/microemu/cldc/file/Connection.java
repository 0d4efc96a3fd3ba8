// Stand-in for the emulator's "file://" connection class (looked up by name by MicroEmulator's Connector): it opens the Siemens FileConnection stand-in.
package org.microemu.cldc.file;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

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
            // a method handle, not Constructor.newInstance: after a few calls reflection generates an
            // accessor class that the MIDlet's class loader can't load
            MethodHandle make = MethodHandles.publicLookup().findConstructor(type,
                    MethodType.methodType(void.class, String.class, int.class));
            return (javax.microedition.io.Connection) make.invoke(name, mode);
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e.toString());
        }
    }
}
