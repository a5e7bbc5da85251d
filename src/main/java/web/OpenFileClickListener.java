/*
 * Dialog button handler that opens a finished download in another app. A file uri is first turned
 * into a content uri from the app's FileProvider; the view intent then carries the type the
 * content resolver reports and a read grant, and a toast appears when no app can handle it.
 */
package web;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenronix.webview.MainActivity;
import com.fenronix.webview.R;

import java.io.File;

public final class OpenFileClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Uri uri;

    public OpenFileClickListener(MainActivity mainActivity, Uri uri) {
        this.activity = mainActivity;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Uri target = uri;
        // Other apps are refused file:// uris, so the file goes out through the app's FileProvider.
        if ("file".equals(uri.getScheme())) {
            // The authority is the package name plus .fileprovider; a file in the public Downloads
            // folder comes out under a downloads path in the tests.
            target = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(uri.getPath()));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(target, activity.getContentResolver().getType(target));
        // The grant lets the receiving app read the content uri it is handed.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.app_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
