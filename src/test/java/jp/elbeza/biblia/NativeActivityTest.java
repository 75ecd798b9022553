/*
 * Launches the app and checks that the started NativeActivity is held both by DeviceService and in
 * VAMPWrapper's static field, and that a share result reaches the game's side. It then checks that
 * destroying the activity clears both references.
 */
package jp.elbeza.biblia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {

    /**
     * The field is package-private in another package, so it is read by reflection; get(null)
     * works because it is static.
     */
    private static Object vampActivity() throws Exception {
        Field field = Class.forName("jp.obnotia.vampcocos2dx.VAMPWrapper").getDeclaredField("activity");
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void startRegistersTheActivityAndLoadsTheGameUntilDestroyed() throws Exception {
        ActivityController<NativeActivity> app = TestApp.launch();
        NativeActivity activity = app.get();
        assertSame(activity, DeviceService.sharedInstance().getAppActivity());
        assertSame(activity, vampActivity());
        assertEquals(Arrays.asList("nativeCompletedShare(0)"),
                TestApp.gameCalls(() -> DeviceService.nativeCompletedShare(0)));

        app.pause().stop().destroy();
        assertNull(DeviceService.sharedInstance().getAppActivity());
        assertNull(vampActivity());
    }
}
