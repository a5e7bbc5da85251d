/*
 * Handles download-complete broadcasts in two roles chosen by kind. Kind 0, which the no-argument
 * constructor sets up with no activity, re-sends the download id as a broadcast limited to this
 * package. Any other kind holds a MainActivity and asks it to check the stored download.
 */
package web;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenronix.webview.MainActivity;

public final class DownloadReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainActivity activity;

    /** The manifest's receiver of the system's DOWNLOAD_COMPLETE. */
    public DownloadReceiver() {
        this(0, null);
    }

    public DownloadReceiver(int kind, MainActivity mainActivity) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        switch (this.kind) {
            case 0:
                // Sends the system's broadcast on to this app alone, where MainActivity listens.
                Intent forward = new Intent("com.fenronix.webview.DOWNLOAD_COMPLETE");
                forward.setPackage(context.getPackageName());
                forward.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                context.sendBroadcast(forward);
                return;
            default:
                Long tracked = activity.getDownloadId();
                // The tracked id is a boxed Long, so null is ruled out before the comparison; an
                // id of another download, such as id + 1 in the tests, leaves the activity alone.
                if (tracked != null && tracked == id) {
                    activity.checkStoredDownload();
                }
                return;
        }
    }
}
