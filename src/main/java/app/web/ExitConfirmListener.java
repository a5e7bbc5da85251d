/*
 * Dialog button handler that finishes the held MainActivity whatever button index it gets; only
 * the button it is attached to closes the activity.
 */
package app.web;

import android.content.DialogInterface;

import com.fenronix.webview.MainActivity;

public final class ExitConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExitConfirmListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.finish();
    }
}
