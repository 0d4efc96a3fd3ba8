// Stand-in for the Siemens phone API com.siemens.mp.io.file.FileSystemRegistry: the roots are the folders under FileConnection.rootFolder().
package com.siemens.mp.io.file;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {

    /** Each subfolder of the root folder is one root, named like "root1/". */
    public static Enumeration listRoots() {
        Vector roots = new Vector();
        File[] dirs = FileConnection.rootFolder().listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            if (dirs[i].isDirectory() && !dirs[i].isHidden()) {
                roots.addElement(dirs[i].getName() + "/");
            }
        }
        return roots.elements();
    }
}
