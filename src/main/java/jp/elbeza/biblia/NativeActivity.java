/*
 * Hosts the game as a Cocos2d-x activity and ties the app's Java parts to its lifecycle. onCreate
 * runs the base class first, then records the activity in DeviceService and starts the ad bridge.
 * onDestroy undoes both in reverse order before the base class runs. Activity results are passed
 * on to the Twitter helper, and URIs from the web browser dialog go to the game's native side.
 */
package jp.elbeza.biblia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import jp.elbeza.biblia.jni.JNIInterface;
import jp.elbeza.biblia.ui.WebBrowserFgDialog;
import jp.elbeza.biblia.util.twitter.SMTwitter;
import jp.obnotia.vampcocos2dx.VAMPCocos2dx;

/**
 * The app's start: the Cocos2d-x activity that hosts the game and the Java parts around it.
 */
public class NativeActivity extends Cocos2dxActivity implements WebBrowserFgDialog.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceService.sharedInstance().setAppActivity(this);
        VAMPCocos2dx.init(this);
    }

    @Override
    protected void onDestroy() {
        VAMPCocos2dx.fin();
        DeviceService.sharedInstance().setAppActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SMTwitter.OnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        JNIInterface.callWithURLString(uri.toString());
    }
}
