/*
 * Checks that LoadingFgDialog's hideDialog hides the dialog and stops both frame animations,
 * leaving their views invisible, and that showDialog shows it and restarts them. The test runs a
 * show, a hide and a second show.
 */
package jp.elbeza.biblia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.elbeza.biblia.NativeActivity;
import jp.elbeza.biblia.TestApp;
import jp.elbeza.niagho.R;

@RunWith(RobolectricTestRunner.class)
public class LoadingFgDialogTest {

    /**
     * Shown means VISIBLE with its AnimationDrawable background running; hidden means INVISIBLE
     * and stopped, not GONE.
     */
    private static void assertAnimation(LoadingFgDialog dialog, int id, boolean shown) {
        ImageView view = dialog.getDialog().findViewById(id);
        assertEquals(shown ? View.VISIBLE : View.INVISIBLE, view.getVisibility());
        assertEquals(shown, ((AnimationDrawable) view.getBackground()).isRunning());
    }

    @Test
    public void hideStopsTheAnimationsAndShowRunsThemAgain() {
        ActivityController<NativeActivity> app = TestApp.launch();
        LoadingFgDialog dialog = LoadingFgDialog.newInstance();
        dialog.show(app.get().getFragmentManager(), "loading");
        // show only queues a fragment transaction; running it now creates the dialog, so getDialog
        // is non-null.
        app.get().getFragmentManager().executePendingTransactions();
        assertTrue(dialog.getDialog().isShowing());
        // showDialog on a dialog already showing must still leave both animations visible and
        // running.
        dialog.showDialog();
        assertAnimation(dialog, R.id.i_fg_ani_hukidashi, true);
        assertAnimation(dialog, R.id.i_fg_ani_miki, true);

        // The dialog's views are still reachable after hiding, which lets the checks below read
        // their state.
        dialog.hideDialog();
        assertFalse(dialog.getDialog().isShowing());
        assertAnimation(dialog, R.id.i_fg_ani_hukidashi, false);
        assertAnimation(dialog, R.id.i_fg_ani_miki, false);

        dialog.showDialog();
        assertTrue(dialog.getDialog().isShowing());
        assertAnimation(dialog, R.id.i_fg_ani_hukidashi, true);
        assertAnimation(dialog, R.id.i_fg_ani_miki, true);
        app.pause().stop().destroy();
    }
}
