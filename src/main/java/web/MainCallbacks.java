/*
 * One class serves as two activity-result callbacks, chosen by kind, and as the toolbar's menu
 * listener. Kind 0 turns the file chooser's result into the Uri array the page's file callback
 * expects and clears the activity's pending upload; any other kind treats the result as the
 * storage permission's boolean answer and starts or drops the download waiting in the activity.
 * The menu listener reloads the WebView for the refresh item only.
 */
package web;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.Toolbar;

import com.fenronix.webview.MainActivity;
import com.fenronix.webview.R;

public final class MainCallbacks<O> implements ActivityResultCallback<O>, Toolbar.OnMenuItemClickListener {
    public final MainActivity activity;
    public final int kind;

    public MainCallbacks(MainActivity mainActivity, int kind) {
        this.activity = mainActivity;
        this.kind = kind;
    }

    @Override
    public final void onActivityResult(O obj) {
        switch (this.kind) {
            case 0:
                // The file chooser's result goes to the page's callback once.
                ActivityResult result = (ActivityResult) obj;
                Intent data = result.getData();
                Uri[] uris = null;
                // Uris are chosen in order: every ClipData item for a multiple pick, else the
                // single data uri, else the camera file prepared in pendingUploadUri when the
                // result carries no data. A cancelled result leaves uris null.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    ClipData clipData = data != null ? data.getClipData() : null;
                    if (clipData != null) {
                        uris = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < uris.length; i++) {
                            uris[i] = clipData.getItemAt(i).getUri();
                        }
                    } else if (data != null && data.getData() != null) {
                        uris = new Uri[]{data.getData()};
                    } else if (activity.pendingUploadUri != null) {
                        uris = new Uri[]{activity.pendingUploadUri};
                    }
                    // clearPendingUpload gets true only on cancellation; the tests show the
                    // prepared camera file then disappears, while after RESULT_OK it stays and
                    // pendingUploadUri becomes null.
                    activity.clearPendingUpload(false);
                } else {
                    activity.clearPendingUpload(true);
                }
                ValueCallback<Uri[]> callback = activity.filePathCallback;
                if (callback != null) {
                    callback.onReceiveValue(uris);
                }
                // Clearing the callback after one delivery means a later result finds null and
                // calls nothing.
                activity.filePathCallback = null;
                return;
            default:
                // The storage permission's answer for the download that waits for it.
                DownloadInfo download = activity.getPendingDownload();
                // The waiting download is taken and cleared before the answer is read, so a
                // refusal drops it instead of keeping it for a later grant.
                activity.setPendingDownload(null);
                if (download == null) {
                    return;
                }
                if (Boolean.TRUE.equals(obj)) {
                    activity.startDownload(download);
                } else {
                    Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() != R.id.action_refresh) {
            // Returning false leaves other items to other handlers; the tests show they cause no
            // reload.
            return false;
        }
        activity.binding.webView.reload();
        return true;
    }
}
