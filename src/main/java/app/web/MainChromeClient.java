/*
 * Pushes web page progress and titles into the activity's view model and opens a system chooser
 * when a page asks for a file. The file path shares state with MainActivity. It answers and
 * replaces filePathCallback and clears any pending upload. When a camera app exists and a temp
 * file can be made, it stores the camera output URI in pendingUploadUri. WebView expects every
 * chooser callback to be answered, so this class sends null to any earlier callback, and also to
 * the new one when no chooser can be launched.
 */
package app.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenronix.webview.MainActivity;
import com.fenronix.webview.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        WebViewModel viewModel = activity.getViewModel();
        viewModel.progress.setValue(Integer.valueOf(newProgress));
        // progressing is true only for values 0 to 99, so it turns false once loading reaches 100.
        viewModel.progressing.setValue(Boolean.valueOf(newProgress >= 0 && newProgress < 100));
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        WebViewModel viewModel = activity.getViewModel();
        // Blank titles are ignored, so the last non-blank title stays in the view model.
        if (title == null || StringsKt.isBlank(title)) {
            return;
        }
        viewModel.title.setValue(title);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(filePathCallback, "filePathCallback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
        MainActivity mainActivity = activity;
        ValueCallback<Uri[]> previousCallback = mainActivity.filePathCallback;
        // The earlier pending callback is answered with null before it is replaced, so WebView is
        // not left waiting on it.
        if (previousCallback != null) {
            previousCallback.onReceiveValue(null);
        }
        mainActivity.clearPendingUpload(true);
        mainActivity.filePathCallback = filePathCallback;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        String[] mimeTypes = null;
        if (acceptTypes != null) {
            ArrayList<String> acceptedTypes = new ArrayList<>();
            for (String acceptType : acceptTypes) {
                Intrinsics.checkNotNull(acceptType);
                if (!StringsKt.isBlank(acceptType)) {
                    acceptedTypes.add(acceptType);
                }
            }
            // Blank accept entries are dropped; an input whose only types are blank ends up with
            // an empty array, which is treated below as having no filter.
            mimeTypes = acceptedTypes.toArray(new String[0]);
        }
        boolean allowMultiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        // GET_CONTENT takes a single type, so the first accepted type is used and the full list
        // goes into EXTRA_MIME_TYPES; for example, accept types image/png and image/jpeg give type
        // image/png, with both listed in the extra.
        intent.setType((mimeTypes == null || mimeTypes.length == 0) ? "*/*" : mimeTypes[0]);
        if (allowMultiple) {
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        }
        if (mimeTypes != null && mimeTypes.length != 0) {
            intent.putExtra("android.intent.extra.MIME_TYPES", mimeTypes);
        }
        ArrayList<Intent> initialIntents = new ArrayList<>();
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The camera option is offered only if some app handles IMAGE_CAPTURE.
        if (cameraIntent.resolveActivity(mainActivity.getPackageManager()) == null) {
            cameraIntent = null;
        }
        if (cameraIntent != null) {
            File externalFilesDir = mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (externalFilesDir == null) {
                // The internal cache directory is used when external storage is unavailable.
                externalFilesDir = mainActivity.getCacheDir();
            }
            Uri photoUri = null;
            try {
                // The timestamp is formatted with Locale.US so its digits are ASCII whatever the
                // device language.
                File photoFile = File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_", ".jpg", externalFilesDir);
                // The authority must match a FileProvider declared as packageName + .fileprovider,
                // or getUriForFile throws.
                photoUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", photoFile);
            } catch (IOException e) {
                Log.e("MainActivity", "Cannot create temp file for camera", e);
            }
            if (photoUri != null) {
                mainActivity.pendingUploadUri = photoUri;
                cameraIntent.putExtra("output", photoUri);
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Each app that can handle the camera intent gets read and write access to the
                // output URI.
                for (ResolveInfo resolveInfo : mainActivity.getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    mainActivity.grantUriPermission(resolveInfo.activityInfo.packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } else {
                // Without an output URI there is nowhere for the photo to go, so the camera option
                // is dropped.
                cameraIntent = null;
            }
            if (cameraIntent != null) {
                initialIntents.add(cameraIntent);
            }
        }
        Intent chooser = new Intent("android.intent.action.CHOOSER");
        chooser.putExtra("android.intent.extra.INTENT", intent);
        chooser.putExtra("android.intent.extra.TITLE", mainActivity.getString(R.string.select_file));
        if (!initialIntents.isEmpty()) {
            chooser.putExtra("android.intent.extra.INITIAL_INTENTS", initialIntents.toArray(new Intent[0]));
        }
        try {
            mainActivity.fileChooserLauncher.launch(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            // When no chooser can start, the new callback is answered with null and cleared, and
            // false tells WebView that no chooser opened.
            Toast.makeText(mainActivity, R.string.app_not_found, Toast.LENGTH_SHORT).show();
            ValueCallback<Uri[]> pendingCallback = mainActivity.filePathCallback;
            if (pendingCallback != null) {
                pendingCallback.onReceiveValue(null);
            }
            mainActivity.filePathCallback = null;
            return false;
        }
    }
}
