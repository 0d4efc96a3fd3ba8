package cn.uc.platform;

import cn.uc.application.app.WebClient;

// Hands a file to the phone's own application for its type, through the MIDlet's platformRequest.
public class ZUCContentHandler {

    /** Asks the phone to launch the file at path ("/root1/a.mp3" or a "file://" URL). */
    public static boolean handleContent(String path) {
        try {
            return WebClient.midlet.platformRequest(path.startsWith("file:") ? path : "file://" + path);
        } catch (Exception e) {
            return false;
        }
    }

    /** Asks the phone to open the file at path. */
    public static boolean openContent(String path) {
        return handleContent(path);
    }
}
