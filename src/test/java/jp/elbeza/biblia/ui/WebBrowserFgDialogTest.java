/*
 * Exercises WebBrowserFgDialog inside a launched NativeActivity: page start, finish and errors,
 * the back, forward, refresh and close buttons, the layout sized from the screen, and the links
 * the page follows. Each test opens the dialog through the activity's fragment manager and drives
 * its WebViewClient directly through Robolectric's ShadowWebView. It then checks the views, the
 * started intents, the scripts evaluated and the game calls printed, whose status numbers follow
 * JNIInterface's list.
 */
package jp.elbeza.biblia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collections;

import jp.elbeza.biblia.NativeActivity;
import jp.elbeza.biblia.TestApp;
import jp.elbeza.niagho.R;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserFgDialogTest {

    /**
     * Built fresh before each test and destroyed after it, so no activity or dialog carries over.
     */
    private ActivityController<NativeActivity> app;
    private NativeActivity activity;

    @Before
    public void launch() {
        app = TestApp.launch();
        activity = app.get();
    }

    @After
    public void close() {
        app.pause().stop().destroy();
    }

    /**
     * Runs the pending transaction at once, so getDialog and its views exist on return.
     */
    private WebBrowserFgDialog open(String userInfo) {
        WebBrowserFgDialog dialog = WebBrowserFgDialog.newInstance(userInfo);
        dialog.show(activity.getFragmentManager(), "web");
        activity.getFragmentManager().executePendingTransactions();
        return dialog;
    }

    /**
     * Looks views up in the dialog's window, where its layout lives, not in the activity; the
     * caller's type fixes T.
     */
    private static <T extends View> T find(WebBrowserFgDialog dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    /**
     * The shadow exposes the client and what was loaded or evaluated.
     */
    private static ShadowWebView web(WebBrowserFgDialog dialog) {
        return shadowOf((WebView) find(dialog, R.id.i_webbrowser));
    }

    /** What the page's own link makes the dialog do: the script it runs, or null. */
    private static String followLink(WebBrowserFgDialog dialog, String url) {
        ShadowWebView web = web(dialog);
        // Taking the last script first tells a new script from one left by an earlier load; the
        // same script again also reads as null.
        String before = web.getLastEvaluatedJavascript();
        web.getWebViewClient().shouldOverrideUrlLoading((WebView) find(dialog, R.id.i_webbrowser), url);
        String after = web.getLastEvaluatedJavascript();
        return after == null || after.equals(before) ? null : after;
    }

    @Test
    public void pageLoadReportsToTheGameAndPassesTheUserInfo() throws Exception {
        // The user info holds spaces, = and &, which must be encoded before it reaches the page's
        // script.
        WebBrowserFgDialog dialog = open("name=Taro Yamada&lv=3");
        Button refresh = find(dialog, R.id.i_btn_refresh);
        ShadowWebView web = web(dialog);
        WebView view = find(dialog, R.id.i_webbrowser);

        // A started load shows the loading animation and turns refresh off until the page
        // finishes.
        web.getWebViewClient().onPageStarted(view, "https://example.com/", null);
        assertEquals(View.VISIBLE, find(dialog, R.id.i_ani_hukidashi).getVisibility());
        assertFalse(refresh.isEnabled());

        // Later loads now call the client's start and finish, so loadUrl below runs through to
        // onPageFinished.
        web.performSuccessfulPageLoadClientCallbacks();
        assertEquals(Arrays.asList("callWebBrowserStatusHandler(1)"), TestApp.gameCalls(() -> {
            dialog.loadUrl("https://example.com/page");
            // Idling the main looper lets work posted by the load run before the capture ends.
            TestApp.idleMain();
        }));
        assertEquals("https://example.com/page", web.getLastLoadedUrl());
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(View.INVISIBLE, find(dialog, R.id.i_ani_miki).getVisibility());
        assertTrue(refresh.isEnabled());
        assertEquals("https://example.com/page", ((TextView) find(dialog, R.id.i_txt_title)).getText().toString());
        // The user info goes into setFormVal URI-encoded: = becomes %3D, & becomes %26 and a space
        // %20.
        assertEquals("javascript:setFormVal('name%3DTaro%20Yamada%26lv%3D3')", web.getLastEvaluatedJavascript());

        dialog.loadHtml("<html><body>hi</body></html>");
        // loadHtml goes through loadDataWithBaseURL with the HTML unchanged.
        assertEquals("<html><body>hi</body></html>", web.getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void emptyUserInfoIsNotPassedAndErrorsReportTwo() throws Exception {
        // With empty user info, finishing reports 1 and an error reports 2.
        WebBrowserFgDialog dialog = open("");
        WebView view = find(dialog, R.id.i_webbrowser);
        WebViewClient client = web(dialog).getWebViewClient();
        assertEquals(Arrays.asList("callWebBrowserStatusHandler(1)", "callWebBrowserStatusHandler(2)"),
                TestApp.gameCalls(() -> {
                    client.onPageFinished(view, "https://example.com/");
                    client.onReceivedError(view, -2, "offline", "https://example.com/");
                }));
        // Null means no script was evaluated at all, so empty user info is not passed to the page.
        assertNull(web(dialog).getLastEvaluatedJavascript());
    }

    @Test
    public void historyButtonsReloadAndCloseReportToTheGame() throws Exception {
        WebBrowserFgDialog dialog = open("u");
        WebView view = find(dialog, R.id.i_webbrowser);
        ShadowWebView web = shadowOf(view);
        Button back = find(dialog, R.id.i_btn_back);
        Button forward = find(dialog, R.id.i_btn_forward);
        // Two entries with the second current give back enabled and forward disabled, once the
        // page finishes.
        web.pushEntryToHistory("https://example.com/1");
        web.pushEntryToHistory("https://example.com/2");
        web.getWebViewClient().onPageFinished(view, "https://example.com/2");
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        // Expected order: back (3), the page finishing (1), forward (4), reload (6), closing (5),
        // then the closed-dialog call.
        assertEquals(Arrays.asList("callWebBrowserStatusHandler(3)", "callWebBrowserStatusHandler(1)", "callWebBrowserStatusHandler(4)",
                "callWebBrowserStatusHandler(6)", "callWebBrowserStatusHandler(5)", "closedWebDilaog()"),
                TestApp.gameCalls(() -> {
                    back.performClick();
                    // Finishing the first page sets the buttons anew: at the history's start back
                    // is off and forward on.
                    web.getWebViewClient().onPageFinished(view, "https://example.com/1");
                    assertFalse(back.isEnabled());
                    assertTrue(forward.isEnabled());
                    forward.performClick();
                    ((Button) find(dialog, R.id.i_btn_refresh)).performClick();
                    ((Button) find(dialog, R.id.i_btn_close)).performClick();
                    // Idling runs the work the close click posted before output capture stops.
                    TestApp.idleMain();
                }));
        // Exactly one reload reached the WebView, from the refresh click.
        assertEquals(1, web.getReloadInvocations());
        assertNull(dialog.getDialog());
    }

    @Test
    public void fitLayoutSizesTheBarsAndButtonsToTheScreen() {
        WebBrowserFgDialog dialog = open("u");
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The bar is 60 pixels scaled by width over 640: width 480 gives 45, and width 1080 gives
        // 101.25, cut to 101.
        int bar = (int) (60 * (width / 640.0f));
        assertEquals(width, find(dialog, R.id.i_lay_webbrowser_top).getLayoutParams().width);
        assertEquals(bar, find(dialog, R.id.i_lay_webbrowser_bottom).getLayoutParams().height);
        // The web view fills the height between the two bars: height 800 with bars of 45 leaves
        // 710.
        assertEquals(height - 2 * bar, find(dialog, R.id.i_webbrowser).getLayoutParams().height);
        // Buttons are square at bar size, so close's width and back's height both equal it.
        assertEquals(bar, find(dialog, R.id.i_btn_close).getLayoutParams().width);
        assertEquals(bar, find(dialog, R.id.i_btn_back).getLayoutParams().height);
    }

    @Test
    public void linksOpenOutsideOrReachTheGame() throws Exception {
        WebBrowserFgDialog dialog = open("u");
        WebView view = find(dialog, R.id.i_webbrowser);
        WebViewClient client = web(dialog).getWebViewClient();
        // True means the WebView does not load the store link; an ACTION_VIEW intent opens it
        // outside instead, and no script runs.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/details?id=a.b"));
        assertNull(web(dialog).getLastEvaluatedJavascript());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=a.b", store.getDataString());

        // The openInNewBrowser=true query also sends a link outside.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/news?openInNewBrowser=true"));
        assertEquals("https://example.com/news?openInNewBrowser=true", shadowOf(activity).getNextStartedActivity().getDataString());

        // A mailto link is also handed to another activity rather than loaded.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:support@example.com"));
        assertEquals("mailto:support@example.com", shadowOf(activity).getNextStartedActivity().getDataString());

        // A link of the game's own scheme goes whole to callWithURLString and starts no activity.
        assertEquals(Collections.singletonList("callWithURLString(mld://stage/3)"),
                TestApp.gameCalls(() -> followLink(dialog, "mld://stage/3")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installCheckAnswersThePage() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        // The package is registered before the dialog opens, so the install check can find it.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        WebBrowserFgDialog dialog = open("u");

        // installcheck answers with setAppInstalled(callsequence, 'Y' or 'N') by whether pkgname
        // is installed.
        assertEquals("javascript:setAppInstalled(7,'Y')",
                followLink(dialog, "mldcb://func/installcheck?pkgname=com.example.installed&callsequence=7"));
        assertEquals("javascript:setAppInstalled(8,'N')",
                followLink(dialog, "mldcb://func/installcheck?pkgname=com.example.missing&callsequence=8"));
        // A missing callsequence is answered as 0.
        assertEquals("javascript:setAppInstalled(0,'Y')",
                followLink(dialog, "mldcb://func/installcheck?pkgname=com.example.installed"));
        // A callsequence that is not a number, such as x1, also becomes 0.
        assertEquals("javascript:setAppInstalled(0,'N')",
                followLink(dialog, "mldcb://func/installcheck?pkgname=com.example.missing&callsequence=x1"));
        // Without pkgname no script is evaluated.
        assertNull(followLink(dialog, "mldcb://func/installcheck?callsequence=9"));
    }

    @Test
    public void buttonPressedHandsTheUriToTheGame() throws Exception {
        WebBrowserFgDialog dialog = open("u");
        // onButtonPressed passes the whole URI string to the game through callWithURLString.
        assertEquals(Collections.singletonList("callWithURLString(mld://shop/open)"),
                TestApp.gameCalls(() -> dialog.onButtonPressed(Uri.parse("mld://shop/open"))));
    }
}
