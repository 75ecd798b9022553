package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Cocos2d-x engine's activity, not the engine: it loads the game's native library
 * (the activity's android.app.lib_name meta-data) and runs runOnGLThread tasks in order on a GL
 * thread of its own. Nothing is rendered.
 */
public abstract class Cocos2dxActivity extends Activity {

    private ExecutorService glThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            System.loadLibrary(info.metaData.getString("android.app.lib_name"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        glThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "GLThread"));
    }

    public void runOnGLThread(Runnable runnable) {
        glThread.execute(runnable);
    }

    @Override
    protected void onDestroy() {
        glThread.shutdown();
        super.onDestroy();
    }
}
