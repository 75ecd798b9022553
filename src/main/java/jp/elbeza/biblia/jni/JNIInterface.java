package jp.elbeza.biblia.jni;

/**
 * Calls into the game's C++ side.
 */
public class JNIInterface {

    /**
     * Web browser status (1: loaded, 2: error, 3: back, 4: forward, 5: closing, 6: reload).
     */
    public static native void callWebBrowserStatusHandler(int status);

    public static native void closedWebDilaog();

    public static native void callWithURLString(String url);
}
