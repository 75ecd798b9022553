/*
 * Shows a modal, non-cancelable translucent overlay holding two frame animations, a speech-balloon
 * one and a character one picked at random from three. Callers switch it with showDialog and
 * hideDialog rather than dismissing it. onCreateDialog builds the window and leaves both
 * animations stopped and invisible; showDialog starts them and shows the window, and hideDialog
 * stops them and hides the window without destroying it. The fragment's showsDialog flag records
 * visibility between those calls, so showDialog may only run after onCreateDialog has assigned the
 * views.
 */
package jp.elbeza.biblia.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import jp.elbeza.niagho.R;

public class LoadingFgDialog extends DialogFragment {

    private AnimationDrawable hukidashiAnimation = null;
    private AnimationDrawable mikiAnimation = null;

    private ImageView aniHukidashi = null;
    private ImageView aniMiki = null;

    public static LoadingFgDialog newInstance() {
        LoadingFgDialog fragment = new LoadingFgDialog();
        return fragment;
    }


    public LoadingFgDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        Dialog dialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_loading_dialog, null);

        Drawable d = new ColorDrawable(Color.BLACK);
        // Alpha 130 out of 255 makes the black window background about half opaque, dimming the
        // screen behind the animation.
        d.setAlpha(130);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.getWindow().setContentView(view);

        // The attributes object returned by the window is edited in place to wrap the content and
        // centre it.
        android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        // With both touch-outside and back-key cancelling turned off, the overlay can only be
        // hidden through hideDialog.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setCancelable(false);

        aniHukidashi = view.findViewById(R.id.i_fg_ani_hukidashi);
        aniHukidashi.setBackgroundResource(R.drawable.ani_load_hukidashi);

        // The cast works only because the drawable resource is an animation list; it is stopped
        // here so nothing plays before showDialog.
        hukidashiAnimation = (AnimationDrawable) aniHukidashi.getBackground();
        hukidashiAnimation.stop();


        aniMiki = view.findViewById(R.id.i_fg_ani_miki);

        // 3種類のアニメーションからランダムに選ぶ
        int rnd = (int)(Math.random() * 3);

        // Math.random() is in [0,1), so rnd is 0, 1 or 2; for example 0.7 * 3 = 2.1 truncates to 2
        // and picks the third animation.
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


        aniHukidashi.setVisibility(View.INVISIBLE);
        aniMiki.setVisibility(View.INVISIBLE);

        view.setFocusable(false);
        view.setFocusableInTouchMode(false);


        return dialog;

    }

    public void showDialog(){
        // Runs when the flag is off or the character view is not visible, so a second call while
        // already showing does nothing.
        if(!getShowsDialog() || aniMiki.getVisibility() != View.VISIBLE){
            aniHukidashi.setVisibility(View.VISIBLE);
            aniMiki.setVisibility(View.VISIBLE);

            hukidashiAnimation.start();
            mikiAnimation.start();

            getDialog().show();
            setShowsDialog(true);
        }
    }

    public void hideDialog(){
        // hide() keeps the dialog object alive, so a later showDialog can show the same window
        // again.
        if(getShowsDialog()){
            hukidashiAnimation.stop();
            mikiAnimation.stop();

            aniHukidashi.setVisibility(View.INVISIBLE);
            aniMiki.setVisibility(View.INVISIBLE);

            getDialog().hide();

            setShowsDialog(false);
        }
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
