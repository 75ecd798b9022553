package jp.elbeza.biblia.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import jp.elbeza.biblia.DebugManager;
import jp.elbeza.biblia.Variables;
import jp.elbeza.biblia.jni.JNIInterface;
import jp.elbeza.biblia.util.DeviceUtil;
import jp.elbeza.biblia.util.LayoutUtil;
import jp.elbeza.niagho.R;

public class WebBrowserFgDialog extends DialogFragment {


    /**
     * Bundle key under which newInstance stores the userinfo string and onCreate reads it back.
     */
    private static final String ARG_USERINFO = "userinfo";
    public static final String URL = "url";

    private WebView webView;

    private OnFragmentInteractionListener mListener;

    private JSAppInfo jsAppInfo = null;

    public Button btnBack = null;

    public Button btnForward = null;

    public Button btnRefresh = null;

    public TextView txtTitle = null;


    private AnimationDrawable hukidashiAnimation = null;
    private AnimationDrawable mikiAnimation = null;

    private ImageView aniHukidashi = null;
    private ImageView aniMiki = null;

    /**
     * Set in onAttach only when the host implements the listener; NestedWebViewClient uses it to
     * start external activities and to look up installed packages.
     */
    private Context context = null;

    /**
     * Value passed to newInstance; loadJS sends it URL-encoded into the page after every finished
     * load, and skips the call when it is null or empty.
     */
    private String userInfo = null;


    /**
     * Keeping userinfo in the arguments bundle rather than a field lets it survive the fragment
     * being re-created by the system.
     */
    public static WebBrowserFgDialog newInstance(String userinfo) {
        WebBrowserFgDialog fragment = new WebBrowserFgDialog();
        Bundle args = new Bundle();
        args.putString(ARG_USERINFO, userinfo);
        fragment.setArguments(args);
        return fragment;
    }

    public WebBrowserFgDialog() {


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userInfo = getArguments().getString(ARG_USERINFO);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_web_browser, null);

        Drawable d = new ColorDrawable(Color.BLACK);
        // Alpha 130 of 255 gives a half-opaque black backdrop behind the browser content.
        d.setAlpha(130);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.getWindow().setContentView(view);


        // ステータスバーも隠す
        dialog.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN);

        DebugManager.printLog("------------ WebBrowserDialog ------------");
        aniHukidashi = view.findViewById(R.id.i_ani_hukidashi);
        aniHukidashi.setBackgroundResource(R.drawable.ani_load_hukidashi);

        hukidashiAnimation = (AnimationDrawable) aniHukidashi.getBackground();
        hukidashiAnimation.stop();


        aniMiki = view.findViewById(R.id.i_ani_miki);

        // 3種類のアニメーションからランダムに選ぶ
        int rnd = (int)(Math.random() * 3);

        switch (rnd) {
            case 0:
                aniMiki.setBackgroundResource(R.drawable.ani_load_niagho1);
                break;
            case 1:
                aniMiki.setBackgroundResource(R.drawable.ani_load_niagho2);
                break;
            case 2:
            default:
                aniMiki.setBackgroundResource(R.drawable.ani_load_niagho3);
                break;
        }

        mikiAnimation = (AnimationDrawable) aniMiki.getBackground();
        mikiAnimation.stop();

        webView = view.findViewById(R.id.i_webbrowser);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // WebViewClientもセット
        NestedWebViewClient wvc = new NestedWebViewClient();
        webView.setWebViewClient(wvc);


        //本番以外は強制的にデバッグ状態にする。
        if( !Variables.PHASE.equals("R")){
            // Remote WebView debugging needs KitKat or later; the helper swallows any exception it
            // throws.
            if(DeviceUtil.hasKitKat()){
                fixNewAndroidAPIforJs(webView);
            }
        }

        if(DeviceUtil.hasJellyBean()){
            // On Jelly Bean and later, pages loaded from file URLs are denied access to content
            // from other origins.
            fixNewAndroidAPIforAjax(webView);
        }

        jsAppInfo = new JSAppInfo();

        Button closeBtn = view.findViewById(R.id.i_btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // ヒストリボタンの制御
        btnBack = view.findViewById(R.id.i_btn_back);

        // Back and forward start disabled; checkHistoryButton enables them once the WebView
        // history allows moving in that direction.
        btnBack.setEnabled(false);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    // Code 3 tells native code that a back navigation was started from the button.
                    JNIInterface.callWebBrowserStatusHandler(3);
                }
            }
        });


        btnForward = view.findViewById(R.id.i_btn_forward);

        btnForward.setEnabled(false);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward()) {
                    webView.goForward();
                    // Code 4 reports a forward navigation started from the button.
                    JNIInterface.callWebBrowserStatusHandler(4);
                }
            }
        });


        // リフレッシュボタン
        btnRefresh = view.findViewById(R.id.i_btn_refresh);

        // Refresh stays disabled until the first page finishes, and onPageStarted disables it
        // again for each new load.
        btnRefresh.setEnabled(false);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
                // Code 6 reports a reload.
                JNIInterface.callWebBrowserStatusHandler(6);
            }
        });

        // タイトル
        txtTitle = view.findViewById(R.id.i_txt_title);

        // The title stays empty until onPageFinished copies the page title in.
        txtTitle.setText("");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // バックキーの対応
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // The key is consumed only when the WebView has history; otherwise false is
                // returned and the dialog handles the back key itself.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    webView.goBack();
                    handled = true;
                }
                return handled;
            }
        });

        fitLayout(view);

        return dialog;
    }


    /**
     * Forwards the URI only while a listener is attached; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attaching fail with a
        // RuntimeException, and the context is stored only in the success branch.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            this.context = context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Starting the animations after making the views visible means onPageStarted shows the loading
     * state for every navigation.
     */
    private void showLoading(){
        aniHukidashi.setVisibility(View.VISIBLE);
        aniMiki.setVisibility(View.VISIBLE);

        hukidashiAnimation.start();
        mikiAnimation.start();
    }

    private void hideLoading(){
        hukidashiAnimation.stop();
        mikiAnimation.stop();

        aniHukidashi.setVisibility(View.INVISIBLE);
        aniMiki.setVisibility(View.INVISIBLE);
    }

    /**
     *
     * @param data Data passed to loadUrl()
     */
    public void loadUrl(String data){
        // Throws if called before onCreateDialog, because webView is only assigned there.
        webView.loadUrl(data);
    }

    /**
     *
     * @param data Content to be loaded
     */
    public void loadHtml(String data){
        // With a null base URL the HTML is loaded with no origin of its own, so relative links in
        // it do not resolve to any site.
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    /**
     * Forward/Backボタンの活性/非活性状態チェック
     */
    public void checkHistoryButton() {
        // Called from doUpdateVisitedHistory and onPageFinished so the buttons follow every
        // history change.
        if (webView.canGoForward()) {
            btnForward.setEnabled(true);
        } else {
            btnForward.setEnabled(false);
        }

        if (webView.canGoBack()) {
            btnBack.setEnabled(true);
        } else {
            btnBack.setEnabled(false);
        }


    }

    /**
     * 画面情報なのどをJavaScriptにセット
     */
    public void loadJS() {
        if (webView == null || userInfo == null || userInfo.isEmpty()){
            return;
        }

        String urlJson = "";
        try {
            // URLEncoder writes spaces as '+', which is rewritten to %20; for example "a b"
            // becomes "a+b" and then "a%20b". Apostrophes are percent-encoded too, so the value
            // cannot close the single-quoted literal in the script.
            urlJson = URLEncoder.encode(userInfo, "UTF-8");
            urlJson = urlJson.replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DebugManager.printLog("loadJS called. javascript:setFormVal json :" + userInfo );

        final String script = "javascript:setFormVal('" + urlJson + "')";

        /*Webpageの方のthreadにJSを渡して実行する */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl(script);

        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fixNewAndroidAPIforEvaluateJs(webView, script);
                }
            });
        }

    }



    /**
     * ビューのレイアウトを画面に合わせる
     */
    private void fitLayout(View parent) {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // DisplayMetricsオブジェクトを生成.
        DisplayMetrics metrics = new DisplayMetrics();
        // 構造体にディスプレイの情報を取得する.
        display.getMetrics(metrics);

        // 画面の幅と高さを取得.
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;



        DebugManager.printLog("SCREEN SIZE : " + width + " : " + height);

        // Sizes are designed for a 640-pixel-wide screen and scaled by width / 640; with width
        // 1080 the factor is 1.6875, so each bar is (int)(60 * 1.6875) = 101 px.
        double mFactorSW = width / 640.0f;
        int top_height = (int)(60 * mFactorSW);
        int bottom_height = (int)(60 * mFactorSW);
        // The WebView takes whatever height the two bars leave; on a 1920 px tall screen that is
        // 1920 - 101 - 101 = 1718 px.
        int middle_height = height - top_height - bottom_height;

        LayoutUtil.setSize(LayoutUtil.LayoutType.LINEAR, parent.findViewById(R.id.i_lay_webbrowser_top), width, top_height);
        LayoutUtil.setSize(LayoutUtil.LayoutType.FRAME, parent.findViewById(R.id.i_webbrowser), width, middle_height);
        LayoutUtil.setSize(LayoutUtil.LayoutType.LINEAR, parent.findViewById(R.id.i_lay_webbrowser_bottom), width, bottom_height);


        // top
        LayoutUtil.setPositionAndSize(LayoutUtil.LayoutType.FRAME, parent.findViewById(R.id.i_btn_back)
                , (int)(20 * mFactorSW), 0, (int)(60 * mFactorSW), (int)(60 * mFactorSW));


        LayoutUtil.setSize(LayoutUtil.LayoutType.FRAME, parent.findViewById(R.id.i_btn_forward)
                , (int)(60 * mFactorSW), (int)(60 * mFactorSW));

        LayoutUtil.setMarginAndSize(LayoutUtil.LayoutType.FRAME, parent.findViewById(R.id.i_btn_refresh)
                , 0, 0, (int)(20 * mFactorSW), 0
                , (int)(60 * mFactorSW), (int)(60 * mFactorSW));


        LayoutUtil.setSize(LayoutUtil.LayoutType.FRAME, parent.findViewById(R.id.i_lay_btn_close)
                , (int)(60 * mFactorSW), (int)(60 * mFactorSW));

        LayoutUtil.setSize(LayoutUtil.LayoutType.FRAME, parent.findViewById(R.id.i_btn_close)
                , (int)(60 * mFactorSW), (int)(60 * mFactorSW));

        LayoutUtil.setPositionAndSize(LayoutUtil.LayoutType.FRAME, txtTitle
                , (int)(20 * mFactorSW), 0, (int)(520 * mFactorSW), (int)(60 * mFactorSW));

        // Text size is in raw pixels from the same factor, for example (int)(24 * 1.6875) = 40 px
        // at width 1080.
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * mFactorSW));

    }
    @Override
    public void onDismiss(DialogInterface dialog) {

        // Code 5 reports the dismissal before the fragment's own handling runs, and
        // closedWebDilaog is called only after it.
        JNIInterface.callWebBrowserStatusHandler( 5 );
        super.onDismiss(dialog);
        JNIInterface.closedWebDilaog();
    }


    /**
     * WebViewCallbackのハンドリング
     * @param urlString WebViewを通じて、JavaScriptからアプリ本体へのコール
     */
    protected boolean handleWebViewCallback(Context context, WebView webView, String urlString) {

        boolean result = false;

        // mldcb://func/installcheck?pkgname=パッケージ名&callsequence=数字
        //
        // callsequenceはなくてもいいが、ある場合は、javascript側にそのIDを渡す。


        Uri uri = Uri.parse(urlString);

        DebugManager.printLog("-------------- AbstractCommonDialog  handleWebViewCallback ----------------");

        if(uri != null){
            DebugManager.printLog("-------------- AbstractCommonDialog  " + uri.getHost() + uri.getPath() + " ----------------");
            if(uri.getHost().equals("func") && uri.getPath().equals("/installcheck")){

                String pkgname = uri.getQueryParameter("pkgname");
                String callsequence = uri.getQueryParameter("callsequence");
                // callsequence goes into the script unquoted, so anything other than an optional
                // minus sign followed by digits becomes "0"; for example "7" stays 7 and "abc"
                // becomes 0.
                if (callsequence == null || !callsequence.matches("-?\\d+")) callsequence = "0";

                if(pkgname != null){
                    String appInstalled = "N";

                    // アプリがインストールされているかどうかをパッケージ名から調べる。
                    PackageManager packageManager = context.getPackageManager();

                    try{
                        // getPackageInfo throws NameNotFoundException for a package that is not
                        // installed, which leaves appInstalled at "N".
                        packageManager.getPackageInfo(pkgname,PackageManager.GET_ACTIVITIES);
                        appInstalled = "Y";

                    }catch (PackageManager.NameNotFoundException e){
                        // パッケージ名が見つからない場合
                    }

                    final String script = "javascript:setAppInstalled(" + callsequence + ",'" + appInstalled + "')";

                    DebugManager.printLog("-------------- AbstractCommonDialog  " + script + " ----------------");

                    /*Webpageの方のthreadにJSを渡して実行する */
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        webView.loadUrl(script);

                    } else {
                        this.getActivity().runOnUiThread(new Runnable() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void run() {
                                webView.evaluateJavascript(script, new ValueCallback<String>() {

                                    @Override
                                    public void onReceiveValue(String s) {

                                    }
                                });
                            }
                        });
                    }

                    // true is returned only when pkgname was present and the page was answered.
                    result = true;

                }

            }else {
                result = false;
            }

        }

        return result;

    }


    /**
     * アプリ情報
     */
    public class JSAppInfo {

        /**
         * アプリのID
         */
        public String appid; //アプリのID

        /**
         * 今月のイベント進行月の数字
         */
        public int this_month_stage_no = -1;

        /**
         * 先月のイベント進行月の数字
         */
        public int last_month_stage_no = -1;

        /**
         * アプリのイベント区別子
         */
        public String eventhash;

        /**
         * マイコード
         */
        public String mycode;

        public String colonian;

        /**
         * バージョン情報
         */
        public String version;


        @Override
        public String toString() {
            StringBuffer info = new StringBuffer();
            info.append("JSAppInfo [").append("appid=" + appid);

            // Stage numbers are printed only when both are positive, so the default -1 values are
            // left out.
            if (this_month_stage_no > 0 && last_month_stage_no > 0) {
                info.append(", this_month_stage_no=" + this_month_stage_no
                        + " last_month_stage_no=" + last_month_stage_no);
            }

            // eventhash is printed only when it is neither null nor empty.
            if (!TextUtils.isEmpty(eventhash)) {
                info.append(", eventhash=" + eventhash);
            }

            info.append(", mycode=" + mycode + ", colonian=" + colonian + ", version=" + version);
            info.append("]");

            DebugManager.printLog("debug03", "JSAppInfo toString :" + info.toString());
            return info.toString();
        }
    }

    private class NestedWebViewClient extends WebViewClient {
        /**
         * Runs on every history update, including reloads, so the back and forward buttons follow
         * each navigation.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // ここでHistoryのチェックを行う
            checkHistoryButton();

            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            DebugManager.printLog("----------- url = " + url + " -------------");

            // Play Store links and URLs containing openInNewBrowser=true are handed to an external
            // app through ACTION_VIEW, and returning true keeps the WebView from loading them.
            if(url.startsWith("https://play.google.com") || url.contains("openInNewBrowser=true")){

                // 外部ブラウザ・PlayStoreで開く
                view.stopLoading();

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The cast relies on the context stored in onAttach being an Activity.
                Activity activity = (Activity)context;
                activity.startActivity(i);
                return true;
            }else if (url.startsWith("mldcb://")) {
                // App callbacks are answered inside this dialog; the URL is always consumed,
                // whether or not it was recognised.
                handleWebViewCallback( context, view, url );
                return true;
            }else if (url.startsWith("mld://")) {
                DebugManager.printLog("--------- inner link ----------");
                JNIInterface.callWithURLString( url );
                return true;

            }else if (url.startsWith("mailto:")) {
                view.stopLoading();
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // If the mailto URI cannot be parsed, no activity starts, but the URL is still
                // consumed.
                if (intent != null) {
                    context.startActivity(intent);
                }
                return true;
            }

            // All other URLs get the default handling, which lets the WebView load them.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            DebugManager.printLog("---------- onPageFinished ----------");
            hideLoading();
            //WebViewロード終了
            JNIInterface.callWebBrowserStatusHandler(1);

            btnRefresh.setEnabled(true);

            checkHistoryButton();

            txtTitle.setText(view.getTitle());

            loadJS();

            super.onPageFinished(view, url);

            return;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Refresh is disabled while a page loads, and onPageFinished enables it again.
            showLoading();

            btnRefresh.setEnabled(false);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hideLoading();
            //WebViewエラー
            JNIInterface.callWebBrowserStatusHandler(2);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void fixNewAndroidAPIforJs(WebView webView) {
        // Any exception from enabling debugging is swallowed, so dialog creation continues.
        try {
            WebView.setWebContentsDebuggingEnabled(true);
        } catch (Exception e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void fixNewAndroidAPIforEvaluateJs(WebView webView, final String script) {
        try {
            // The script's return value is ignored, and any exception is swallowed.
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        } catch (Exception e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void fixNewAndroidAPIforAjax(WebView webView) {
        try {
            // Any exception from this setting is swallowed, so dialog creation continues.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        } catch (Exception e) {
        }
    }
}
