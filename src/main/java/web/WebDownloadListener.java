/*
 * Passes the WebView's download requests to MainActivity as a DownloadInfo. On SDK 28 and below
 * without the storage permission the download is parked as pending and the permission is
 * requested, and MainCallbacks starts or drops it on the answer; otherwise it starts at once.
 */
package web;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.DownloadListener;

import androidx.core.content.ContextCompat;

import com.fenronix.webview.MainActivity;

public final class WebDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public WebDownloadListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        DownloadInfo download = new DownloadInfo(url, userAgent, contentDisposition, mimeType);
        // Up to SDK 28, writing to the public Downloads folder needs the storage permission.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The download is stored before the request is launched so the permission answer can
            // find it.
            activity.setPendingDownload(download);
            activity.getPermissionLauncher().launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            activity.startDownload(download);
        }
    }
}
