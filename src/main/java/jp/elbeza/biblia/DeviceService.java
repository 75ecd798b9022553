package jp.elbeza.biblia;

/**
 * Keeps the running NativeActivity for the parts that are not handed it, and the game's share callback.
 */
public class DeviceService {

    private static final DeviceService instance = new DeviceService();

    private NativeActivity appActivity = null;

    public static DeviceService sharedInstance() {
        return instance;
    }

    public NativeActivity getAppActivity() {
        return appActivity;
    }

    public void setAppActivity(NativeActivity activity) {
        appActivity = activity;
    }

    /**
     * シェア結果をゲームに渡す (4: 成功, 1: 失敗)
     */
    public static native void nativeCompletedShare(int result);
}
