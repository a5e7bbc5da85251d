/*
 * Robolectric tests of uploads and downloads in MainActivity: the file chooser with its camera
 * option, the DownloadManager request and its remembered id, the storage-permission path,
 * completion broadcasts and the dialog that offers to open a finished file. Downloads are checked
 * through the shadow DownloadManager and the id kept in preferences. choose opens the chooser
 * through the chrome client, answers it with a given result and checks that the page callback
 * fired exactly once and was cleared, returning the received uris and the chooser intent.
 */
package com.fenronix.webview

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import web.DownloadInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TransfersTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One download shared by the tests; its user agent must reach the request as a header.
     */
    private val manual = DownloadInfo("https://www.autoparts.example/manual.pdf", "Parts/1", "attachment; filename=\"manual.pdf\"", "application/pdf")

    /** FileProvider caches its roots for the process, while Robolectric gives every test new folders. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun downloads(main: MainActivity) = shadowOf(main.getSystemService(DownloadManager::class.java))

    /**
     * The file and key under which the activity keeps the last download id across restarts.
     */
    private fun prefs() = app.getSharedPreferences("downloads_prefs", Context.MODE_PRIVATE)

    /** Opens the page's file chooser, with a camera app installed, and answers it with this result. */
    private fun choose(main: MainActivity, resultCode: Int, data: Intent?): Pair<Array<Uri>?, Intent> {
        // With a camera app registered, the chooser gains a capture intent whose output file the
        // tests inspect.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.camera"; name = "Capture" } })
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*", "")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        val received = mutableListOf<Array<Uri>?>()
        val webView = main.binding.webView
        // onShowFileChooser must accept the request (true) and start a chooser for result.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { received += it }, params))
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        // receiveResult routes the answer to the activity's registered result callback.
        shadowOf(main).receiveResult(chooser, resultCode, data)
        assertEquals(1, received.size)
        assertNull(main.filePathCallback)
        return received[0] to chooser
    }

    private fun photoFile(main: MainActivity, chooser: Intent): File {
        // The camera intent is the first of the chooser's initial intents; its output uri must
        // come from the app's FileProvider.
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        @Suppress("DEPRECATION")
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.fenronix.webview.fileprovider", photo.authority)
        // The uri's last segment names the file inside the app's external Pictures folder.
        return File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.lastPathSegment!!)
    }

    @Test
    fun uploadOffersPickerAndCameraAndHandsTheCameraFileOn() {
        val main = launchMain()
        // A camera result carries no data, so the page receives the prepared photo uri; the file
        // exists and the pending uri is cleared.
        val (received, chooser) = choose(main, Activity.RESULT_OK, null)
        @Suppress("DEPRECATION")
        val content = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("image/*", content.type)
        assertArrayEquals(arrayOf("image/*"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val photo = photoFile(main, chooser)
        assertEquals(photo.name, received!!.single().lastPathSegment)
        assertTrue(photo.exists())
        assertNull(main.pendingUploadUri)
    }

    @Test
    fun uploadResultsGiveThePickedUrisOrNullWhenCancelled() {
        val picked = Uri.parse("content://media/external/images/1")
        val second = Uri.parse("content://media/external/images/2")
        // A single data uri comes back alone, and a ClipData of two items comes back in order.
        assertArrayEquals(arrayOf(picked), choose(launchMain(), Activity.RESULT_OK, Intent().setData(picked)).first)
        val both = Intent().apply { clipData = ClipData.newRawUri(null, picked).apply { addItem(ClipData.Item(second)) } }
        assertArrayEquals(arrayOf(picked, second), choose(launchMain(), Activity.RESULT_OK, both).first)

        val main = launchMain()
        // Cancelling hands null to the page and removes the prepared photo file.
        val (received, chooser) = choose(main, Activity.RESULT_CANCELED, null)
        assertNull(received)
        assertFalse(photoFile(main, chooser).exists())
    }

    @Test
    fun downloadStartGoesToDownloadManagerAndIsRemembered() {
        val main = launchMain()
        // The request reaches DownloadManager with its url and User-Agent header, its id is kept
        // on the activity and in preferences, and a toast confirms the start.
        shadowOf(main.binding.webView).downloadListener
            .onDownloadStart(manual.url, manual.userAgent, manual.contentDisposition, manual.mimeType, 10)
        val id = main.downloadId!!
        val request = shadowOf(downloads(main).getRequest(id))
        assertEquals(Uri.parse(manual.url), request.uri)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "Parts/1" })
        assertEquals(id, prefs().getLong("last_download_id", -1))
        assertEquals(main.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun waitingDownloadStartsWhenPermittedAndIsDroppedWhenRefused() {
        val main = launchMain()
        main.pendingDownload = manual
        // A denial drops the waiting download with a toast and no request.
        main.permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val asked = shadowOf(main).lastRequestedPermission
        // The launcher's permission request is answered by hand with a denial.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(main.pendingDownload)
        assertEquals(0, downloads(main).requestCount)
        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())

        // Once granted, the launch answers after the looper runs and starts exactly one request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.pendingDownload = manual
        main.permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        idle()
        assertNull(main.pendingDownload)
        assertEquals(1, downloads(main).requestCount)
    }

    @Test
    fun completionBroadcastOffersTheTrackedDownloadOnceItSucceeded() {
        val main = launchMain()
        main.startDownload(manual)
        val id = main.downloadId!!
        val request = shadowOf(downloads(main).getRequest(id))
        // complete sends the system broadcast, which is forwarded inside the app, and idles so the
        // forwarded copy reaches the activity.
        val complete = { n: Long -> app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, n)); idle() }

        // Nothing is offered while the download is pending, after it failed, or for another id,
        // and the tracked id is kept.
        complete(id)
        request.status = DownloadManager.STATUS_FAILED
        complete(id)
        request.status = DownloadManager.STATUS_SUCCESSFUL
        complete(id + 1)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(id, main.downloadId)

        // Only a successful completion of the tracked id shows the dialog, after which the id is
        // gone from memory and preferences.
        complete(id)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.last().`package`)
        assertNull(main.downloadId)
        assertFalse(prefs().contains("last_download_id"))
    }

    @Test
    fun downloadFinishedWhileAwayIsOfferedAtNextStartAndUnknownIdsAreKept() {
        // A stored id of an unknown download is loaded at start, offers nothing and stays tracked.
        prefs().edit().putLong("last_download_id", 777).apply()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals(777L, main.downloadId)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // A new download that succeeds while the activity is stopped is offered when it starts
        // again.
        main.startDownload(manual)
        controller.pause().stop()
        shadowOf(downloads(main).getRequest(main.downloadId!!)).status = DownloadManager.STATUS_SUCCESSFUL
        controller.start()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertFalse(prefs().contains("last_download_id"))
    }

    @Test
    fun openFileViewsItThroughTheFileProviderOrSaysNoApp() {
        val main = launchMain()
        // A file in the public Downloads folder goes out as a content uri under the provider's
        // downloads path, with the pdf type and a read grant.
        val dir = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val file = File(dir, "manual.pdf").apply { writeText("%PDF") }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        main.showDownloadDialog(Uri.fromFile(file))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("content://com.fenronix.webview.fileprovider/downloads/manual.pdf"), view.data)
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // With activities checked and none able to view it, the app_not_found toast appears.
        shadowOf(app).checkActivities(true)
        main.showDownloadDialog(Uri.fromFile(file))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(main.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast())

        // A null uri gives a dialog whose open button is hidden, leaving only close.
        main.showDownloadDialog(null)
        val closeOnly = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(View.GONE, closeOnly.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        assertEquals(View.VISIBLE, closeOnly.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }
}
