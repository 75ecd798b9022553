/*
 * Helpers for the Robolectric tests. launch starts NativeActivity as the launcher would,
 * drainGLThread and idleMain let queued GL-thread and main-thread work finish, and gameCalls
 * captures the game calls printed to standard output during an action.
 */
package jp.elbeza.biblia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the app as its launcher does, and reads what the game stand-in prints. */
public final class TestApp {

    public interface Action {
        void run() throws Exception;
    }

    public static ActivityController<NativeActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // normal permissions of the manifest, granted at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The launch intent carries the MAIN action and LAUNCHER category, as a real launch does.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start, resume and visible, so the activity is resumed on return.
        return Robolectric.buildActivity(NativeActivity.class, intent).setup();
    }

    public static void drainGLThread(NativeActivity activity) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task queues behind earlier GL work, so its countdown means that work ran;
        // after 5 seconds the test fails.
        activity.runOnGLThread(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("GL thread stuck");
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game's calls that the action makes, as the game stand-in prints them. */
    public static List<String> gameCalls(Action action) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream recorded = new ByteArrayOutputStream();
        // Auto-flush makes each printed line reach the buffer as it is written.
        System.setOut(new PrintStream(recorded, true, "UTF-8"));
        try {
            action.run();
        } finally {
            // Restored even if the action throws, so later output is not captured.
            System.setOut(original);
        }
        List<String> calls = new ArrayList<>();
        // Only lines starting with 'game: ' count, with the prefix cut: 'game: closedWebDilaog()'
        // yields 'closedWebDilaog()'.
        for (String line : recorded.toString("UTF-8").split("\n")) {
            if (line.startsWith("game: ")) calls.add(line.substring(6));
        }
        return calls;
    }
}
