/*
 * Hosts the app's full-screen WebView. It binds the layout by hand, configures the WebView and its
 * clients, and mirrors the view model's load-failure, title and progress flows into the error
 * panel, toolbar and progress bar. File downloads go through DownloadManager, and the enqueued id
 * is saved in shared preferences. The id is checked again in onCreate and onStart, so a download
 * that finished while the activity was gone still produces the completion dialog once. Page state
 * comes from the saved instance bundle or from an extra on the launching intent; failing both, the
 * home page is loaded.
 */
package com.fenronix.webview

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBindings
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.launch
import views.ActivityBinding
import views.ErrorBinding
import app.web.BackPressHandler
import web.DownloadInfo
import web.DownloadReceiver
import web.MainCallbacks
import app.web.MainChromeClient
import web.OpenFileClickListener
import app.web.PageLoadClient
import web.RetryClickListener
import web.WebDownloadListener
import app.web.WebViewModel

class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityBinding
    @get:JvmName("viewModelLazy")
    private val viewModel: WebViewModel by viewModels()
    var pendingDownload: DownloadInfo? = null
    /**
     * Id of the last enqueued download, or null. It is mirrored in shared preferences under
     * last_download_id and cleared once its success has been shown.
     */
    var downloadId: Long? = null
    @JvmField
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    @JvmField
    var pendingUploadUri: Uri? = null
    @JvmField
    var activeDialog: AlertDialog? = null

    /**
     * Result launchers are registered in field initializers, which run before onCreate, because
     * the Activity Result API only accepts registration before the activity reaches STARTED.
     */
    @JvmField
    val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        MainCallbacks(this, 0)
    )

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private val downloadReceiver = DownloadReceiver(1, this)

    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        MainCallbacks(this, 1)
    )

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebView.setWebContentsDebuggingEnabled(false)

        // Bind the layout; a missing view is reported by its resource name.
        val root = layoutInflater.inflate(R.layout.activity_main, null, false)
        val errorRoot = ViewBindings.findChildViewById<View>(root, R.id.error_view)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.error_view))
        val errorText = ViewBindings.findChildViewById<MaterialTextView>(errorRoot, R.id.error_message)
            ?: throw NullPointerException("Missing required view with ID: " + errorRoot.resources.getResourceName(R.id.error_message))
        val retryButton = ViewBindings.findChildViewById<MaterialButton>(errorRoot, R.id.retry_button)
            ?: throw NullPointerException("Missing required view with ID: " + errorRoot.resources.getResourceName(R.id.retry_button))
        val errorBinding = ErrorBinding(errorRoot as FrameLayout, errorText, retryButton)
        val progressBar = ViewBindings.findChildViewById<ProgressBar>(root, R.id.progress_bar)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.progress_bar))
        val swipeRefresh = ViewBindings.findChildViewById<SwipeRefreshLayout>(root, R.id.swipe_refresh)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.swipe_refresh))
        val toolbar = ViewBindings.findChildViewById<MaterialToolbar>(root, R.id.toolbar)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.toolbar))
        val webView = ViewBindings.findChildViewById<WebView>(root, R.id.web_view)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.web_view))
        binding = ActivityBinding(root as CoordinatorLayout, errorBinding, progressBar, swipeRefresh, toolbar, webView)
        setContentView(binding.root)

        binding.toolbar.setOnMenuItemClickListener(MainCallbacks<Unit>(this, 2))
        binding.errorLayout.retryButton.setOnClickListener(RetryClickListener(0, this))
        // Pull-to-refresh is switched off from the start, so the layout's SwipeRefreshLayout only
        // wraps the page.
        binding.swipeRefresh.isEnabled = false

        with(binding.webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = false
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // The app tag is appended only when missing, so reapplying settings never duplicates
            // it. A stock agent "X" becomes "X" plus the tag, an already tagged agent stays as is,
            // and an empty agent becomes the trimmed tag alone.
            val currentAgent = userAgentString?.trim() ?: ""
            userAgentString = if (currentAgent.endsWith(" DieselAppAndroid/62")) {
                currentAgent
            } else if (currentAgent.isEmpty()) {
                " DieselAppAndroid/62".trim()
            } else {
                currentAgent + " DieselAppAndroid/62"
            }
        }


        binding.webView.webChromeClient = MainChromeClient(this)
        binding.webView.webViewClient = PageLoadClient(this, 0)
        binding.webView.setDownloadListener(WebDownloadListener(this))

        // Each flow gets its own coroutine, since collect suspends forever; lifecycleScope cancels
        // all four when the activity is destroyed.
        lifecycleScope.launch {
            viewModel.loadFailed.collect { failed ->
                binding.errorLayout.root.visibility = if (failed) View.VISIBLE else View.GONE
            }
        }
        lifecycleScope.launch {
            viewModel.titleData.collect { title -> binding.toolbar.title = title }
        }
        lifecycleScope.launch {
            viewModel.progressData.collect { progress -> binding.progressBar.progress = progress }
        }
        lifecycleScope.launch {
            viewModel.progressing.collect { progressing ->
                binding.progressBar.visibility = if (progressing) View.VISIBLE else View.GONE
            }
        }
        // The stored default is -1, and takeIf turns -1 or 0 into null, so only a real
        // DownloadManager id is restored.
        downloadId = getSharedPreferences("downloads_prefs", MODE_PRIVATE)
            .getLong("last_download_id", -1L)
            .takeIf { it > 0 }
        downloadId?.let { restored ->
            Log.d("MainActivity", "Restored persisted download id=$restored")
        }
        val downloadFilter = IntentFilter("com.fenronix.webview.DOWNLOAD_COMPLETE")
        // From Android 13 a runtime receiver must declare its export flag; NOT_EXPORTED keeps
        // other apps' broadcasts from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, downloadFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(downloadReceiver, downloadFilter)
        }

        checkStoredDownload()

        // Restore priority: the saved instance bundle wins (recreation), then the intent extra,
        // and only if neither exists is the home page loaded fresh.
        val extraState = intent.getBundleExtra("extra_webview_state")
        if (savedInstanceState != null) {
            binding.webView.restoreState(savedInstanceState)
        } else if (extraState != null) {
            binding.webView.restoreState(extraState)
            // The extra is removed after use, so the intent carries it only once.
            intent.removeExtra("extra_webview_state")
        } else {
            loadHomePage()
        }

        onBackPressedDispatcher.addCallback(this, true, BackPressHandler(0, this))
    }


    /**
     * Looks up the persisted download and, only if DownloadManager reports it successful, shows
     * the completion dialog and forgets the id in memory and in preferences. Pending, failed or
     * missing downloads keep the id, so the next onStart checks again. Because onCreate and
     * onStart both call this, clearing the id first makes the second call a no-op.
     */
    fun checkStoredDownload() {
        downloadId?.let { id ->
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
                if (c.moveToFirst()) {
                    val s = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    if (s != -1 && c.getInt(s) == DownloadManager.STATUS_SUCCESSFUL) {
                        Log.d("MainActivity", "Stored download already successful id=$id")
                        showDownloadDialog(getDownloadedFileUri(dm, id))
                        downloadId = null
                        getSharedPreferences("downloads_prefs", MODE_PRIVATE).edit().remove("last_download_id").apply()
                    }
                }
            }
        }
    }

    fun clearPendingUpload(delete: Boolean) {
        pendingUploadUri?.let { uri ->
            if (delete) {
                // Deletion failures are swallowed, so the permission revoke and the reset below
                // still run.
                try { contentResolver.delete(uri, null, null) } catch (_: Exception) {}
            }
            revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // Reset even when no URI was pending, so callers can call this unconditionally.
        pendingUploadUri = null
    }


    /**
     * Builds a DownloadManager request that carries the page's user agent and MIME type and saves
     * into the public Downloads folder. Its id is stored in memory and in preferences, so
     * checkStoredDownload can find it after a restart.
     */
    fun startDownload(download: DownloadInfo) {
        val request = DownloadManager.Request(download.url.toUri()).apply {
            addRequestHeader("User-Agent", download.userAgent)
            setMimeType(download.mimeType)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file name is derived from the URL, the Content-Disposition header and the MIME
            // type together.
            val name = URLUtil.guessFileName(download.url, download.contentDisposition, download.mimeType)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        }
        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadId = dm.enqueue(request)
        // The non-null assertion holds because enqueue has just returned a plain Long into
        // downloadId.
        getSharedPreferences("downloads_prefs", MODE_PRIVATE).edit().putLong("last_download_id", downloadId!!).apply()
        Log.d("MainActivity", "Download enqueued id=$downloadId url=${download.url}")
        Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
    }

    fun getViewModel() = viewModel

    fun loadHomePage() {
        // The home URI gets a source=android_app query parameter on every load.
        binding.webView.loadUrl(
            HOME_URI.buildUpon()
                .appendQueryParameter("source", "android_app")
                .build()
                .toString()
        )
    }

    /**
     * Shows the completion dialog unless the activity is finishing. A null URI still gives a
     * dialog, titled with the generic string and with only a Close button, because Open needs a
     * file to open.
     */
    fun showDownloadDialog(uri: Uri?) {
        if (isFinishing) return
        val name = uri?.lastPathSegment ?: getString(R.string.download_complete)
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.download_complete)
            .setMessage(name)
            .setNegativeButton(R.string.close, null)
        uri?.let {
            dlg.setPositiveButton(R.string.open_file, OpenFileClickListener(this, it))
        }
        activeDialog = dlg.show()
    }

    companion object {
        @JvmField
        val HOME_URI: Uri = "https://www.autoparts.example".toUri()

        @JvmStatic
        fun isInternalUrl(activity: MainActivity, url: String?): Boolean {
            if (url.isNullOrBlank()) return false
            val uri = url.toUri()
            val h = uri.host ?: return false
            if (!h.equals("autoparts.example", true) && !h.endsWith(".autoparts.example", true)) return false
            val path = uri.path.orEmpty()
            return path.isEmpty() || path == "/"
        }

        @JvmStatic
        fun markLoadFailed(activity: MainActivity) {
            // Setting the flow to true makes the collector in onCreate show the error panel; the
            // message text is set alongside it.
            activity.getViewModel().loadFailed.value = true
            activity.binding.errorLayout.errorText.text =
                activity.getString(R.string.check_connection)
        }

        /**
         * Starts from DownloadManager's own URI for the file. If the row reports success and has a
         * non-empty local URI column, that local URI replaces it. The result is null only when
         * both sources yield nothing.
         */
        fun getDownloadedFileUri(dm: DownloadManager, id: Long): Uri? {
            var uri: Uri? = dm.getUriForDownloadedFile(id)
            dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
                if (c.moveToFirst()) {
                    val s = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    if (s != -1 && c.getInt(s) == DownloadManager.STATUS_SUCCESSFUL) {
                        val i = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                        if (i != -1) {
                            val v = c.getString(i)
                            if (!v.isNullOrEmpty()) {
                                uri = v.toUri()
                            }
                        }
                    }
                }
            }
            return uri
        }
    }

    override fun onDestroy() {
        // Loading is stopped and the clients are detached before destroy(), so no callbacks reach
        // the dying activity; a plain WebViewClient stands in because the property expects one.
        with(binding.webView) {
            stopLoading()
            webChromeClient = null
            webViewClient = WebViewClient()
            destroy()
        }
        activeDialog?.dismiss()
        activeDialog = null
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Writes the WebView history into the same bundle that onCreate passes to restoreState.
        binding.webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the foreground, so a download that completed in the background
        // is reported when the user comes back.
        checkStoredDownload()
    }
}
