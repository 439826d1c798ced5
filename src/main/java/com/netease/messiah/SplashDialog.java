/*
 * Keeps at most one dialog in a static field. It is reused while it belongs to Platform.activity
 * and rebuilt for any other activity, so a Platform must have been constructed first. Both public
 * show methods go through show, which sets the tip and shows the dialog. Each then gives the
 * progress text and the repair button opposite visibility.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.xy3d.R;

/**
 * The patcher screen over the game: the splash image with the patcher's hint and progress, and a
 * repair button whose android:onClick is the activity's onClickPatchRepair.
 */
public class SplashDialog extends Dialog {
    private static SplashDialog dialog;

    private SplashDialog(Activity activity) {
        // The full-screen theme without a title covers the game.
        super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        setContentView(R.layout.messiah_splash);
        // Not cancelable, so the back key does not dismiss the patcher screen.
        setCancelable(false);
    }

    private static SplashDialog show(String tip) {
        // A dialog owned by an earlier activity instance, for example after the activity was
        // recreated, is dropped and a new one is built over the current one.
        if (dialog == null || dialog.getOwnerActivity() != Platform.activity) {
            dialog = new SplashDialog(Platform.activity);
            // The owner is recorded so the check above and onConfigurationChanged can compare
            // activities.
            dialog.setOwnerActivity(Platform.activity);
        }
        ((TextView) dialog.findViewById(R.id.tv_messiah_splash_tip)).setText(tip);
        dialog.show();
        return dialog;
    }

    public static void showPatcherHint(String tip, String progress) {
        SplashDialog shown = show(tip);
        TextView progressView = (TextView) shown.findViewById(R.id.tv_messiah_splash_progress);
        progressView.setText(progress);
        // Progress may have been hidden by an earlier repair screen, so it is made visible again.
        progressView.setVisibility(View.VISIBLE);
        shown.findViewById(R.id.btn_messiah_splash_repair).setVisibility(View.GONE);
    }

    public static void showPatcherRepair(String tip) {
        SplashDialog shown = show(tip);
        shown.findViewById(R.id.tv_messiah_splash_progress).setVisibility(View.GONE);
        shown.findViewById(R.id.btn_messiah_splash_repair).setVisibility(View.VISIBLE);
    }

    /** Lays the screen out again over the activity's new configuration. */
    public static void onConfigurationChanged(Activity activity) {
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            // Resets the window to fill the screen and asks for a fresh layout, so the content
            // follows the new orientation or size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getDecorView().requestLayout();
        }
    }
}
