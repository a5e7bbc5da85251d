/*
 * Shows a splash video while a hidden WebView preloads the home page, then starts MainActivity.
 * Navigation only happens once the connection check has run and the page has either loaded or
 * failed, with the network still up and no offline state recorded. A failed check instead reveals
 * an offline panel with a retry button. Any captured WebView state travels to MainActivity as an
 * intent extra. Flags shared with the client and listener classes hold the progress, and
 * navigateToMain re-checks them on each call.
 */
package com.fenronix.webview

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import databinding.SplashBinding
import app.web.HomeUrlSupplier
import app.web.PageLoadClient
import web.RetryClickListener
import app.web.VideoCompletionListener
import app.web.VideoErrorListener
import app.web.VideoPreparedListener

class SplashActivity : AppCompatActivity() {

    lateinit var binding: SplashBinding
    @JvmField
    var timeoutJob: Job? = null
    @JvmField
    var loadJob: Job? = null
    @JvmField
    var videoPrepared = false
    /**
     * Set by onInitialCheck; until then the offline panel stays hidden and navigation is refused.
     */
    var connectionChecked = false
    @JvmField
    var pageLoaded = false
    @JvmField
    var loadFailed = false
    /**
     * Latches after the first successful navigation, so repeated triggers never start MainActivity
     * twice.
     */
    var navigating = false
    /**
     * Cleared at each load start; when set, it is handed to MainActivity as extra_webview_state.
     */
    @JvmField
    var savedWebState: Bundle? = null
    var offlineShown = false
    @JvmField
    var offlineProgressVisible = false
    /**
     * The home URL is resolved on first use, in startWebLoad.
     */
    private val urlProvider = lazy(HomeUrlSupplier.INSTANCE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bind the layout; a missing view is reported by its resource name.
        val root = layoutInflater.inflate(R.layout.activity_splash, null, false)
        // This view and the version text are only checked for presence; their references are not
        // kept.
        ViewBindings.findChildViewById<TextView>(root, R.id.offline_message)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.offline_message))
        val progress = ViewBindings.findChildViewById<ProgressBar>(root, R.id.offline_progress)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.offline_progress))
        val retry = ViewBindings.findChildViewById<MaterialButton>(root, R.id.offline_retry)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.offline_retry))
        val offlineContainer = ViewBindings.findChildViewById<LinearLayout>(root, R.id.offline_view)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.offline_view))
        val preloadWebView = ViewBindings.findChildViewById<WebView>(root, R.id.preload_web_view)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.preload_web_view))
        ViewBindings.findChildViewById<TextView>(root, R.id.version_text)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.version_text))
        val overlay = ViewBindings.findChildViewById<ImageView>(root, R.id.video_overlay)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.video_overlay))
        val splashVideo = ViewBindings.findChildViewById<VideoView>(root, R.id.video_view)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.video_view))
        binding = SplashBinding(root as FrameLayout, progress, retry, offlineContainer, preloadWebView, overlay, splashVideo)
        setContentView(binding.root)

        binding.retryButton.setOnClickListener(RetryClickListener(1, this))

        val videoView = binding.videoView
        videoView.setBackgroundColor(Color.WHITE)
        // The video is addressed as a raw resource through an android.resource URI built from the
        // package name.
        val videoUri = "android.resource://$packageName/${R.raw.splash_video}".toUri()
        videoView.setVideoURI(videoUri)
        binding.logoView.alpha = 1f

        videoView.setOnPreparedListener(VideoPreparedListener(videoView, this))
        videoView.setOnCompletionListener(VideoCompletionListener(this))
        videoView.setOnErrorListener(VideoErrorListener(this))

        // With no network, only the flag is set here; the panel appears once onInitialCheck or
        // showOffline runs with connectionChecked true.
        if (isNetworkAvailable()) {
            startWebLoad()
        } else {
            offlineShown = true
        }
    }

    override fun onDestroy() {
        with(binding.webView) { stopLoading(); destroy() }
        timeoutJob?.cancel()
        loadJob?.cancel()
        super.onDestroy()
    }

    /**
     * Needs an active network whose capabilities report both internet access and system
     * validation; a network without a validated route counts as offline.
     */
    fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // Only a network with internet access that the system has validated counts as available.
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        return false
    }

    /**
     * Records the offline state and stops the pending load job. The panel is revealed only after
     * the connection check; before that, onInitialCheck shows it later because offlineShown stays
     * true.
     */
    fun showOffline() {
        offlineShown = true
        loadFailed = true
        loadJob?.cancel()
        if (connectionChecked) {
            binding.offlineView.visibility = View.VISIBLE
            setOfflineProgressVisible(false)
        }
    }

    /**
     * Marks the check as done. It then shows the offline panel if offline was already recorded or
     * the network is gone, and otherwise tries navigateToMain.
     */
    fun onInitialCheck() {
        connectionChecked = true
        if (offlineShown || !isNetworkAvailable()) {
            offlineShown = true
            binding.offlineView.visibility = View.VISIBLE
            setOfflineProgressVisible(false)
        } else {
            navigateToMain()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun startWebLoad() {
        pageLoaded = false
        loadFailed = false
        savedWebState = null
        with(binding.webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            val currentAgent = userAgentString?.trim() ?: ""
            userAgentString = if (currentAgent.endsWith(" DieselAppAndroid/62")) {
                currentAgent
            } else if (currentAgent.isEmpty()) {
                " DieselAppAndroid/62".trim()
            } else {
                currentAgent + " DieselAppAndroid/62"
            }
        }
        binding.webView.webViewClient = PageLoadClient(this, 1)
        binding.webView.loadUrl(urlProvider.value)
        loadJob = lifecycleScope.launch { navigateToMain() }
    }

    fun setOfflineProgressVisible(visible: Boolean) {
        offlineProgressVisible = visible
        binding.offlineProgress.visibility = if (visible) View.VISIBLE else View.GONE
        // Retry is disabled while the progress indicator is visible, so a retry cannot be started
        // twice.
        binding.retryButton.isEnabled = !visible
    }

    /**
     * Guards in order: already navigating, network lost (which switches to offline), or offline
     * recorded. Navigation also needs connectionChecked plus either pageLoaded or loadFailed. For
     * example, a check done with the page still loading returns without action, and the next call
     * after the page finishes proceeds.
     */
    fun navigateToMain() {
        if (navigating) return
        if (!isNetworkAvailable()) { showOffline(); return }
        if (offlineShown) return
        val allowed = connectionChecked && (pageLoaded || loadFailed)
        if (!allowed || isFinishing || navigating) return
        // The flag is set before the jobs are cancelled and the activity started, so re-entrant
        // calls stop at the first guard.
        navigating = true
        timeoutJob?.cancel()
        loadJob?.cancel()
        binding.offlineView.visibility = View.GONE
        setOfflineProgressVisible(false)
        val intent = Intent(this, MainActivity::class.java).apply {
            savedWebState?.let { putExtra("extra_webview_state", it) }
        }
        startActivity(intent)
        finish()
    }

    override fun onPause() { binding.videoView.pause(); super.onPause() }

    override fun onResume() {
        super.onResume()
        // Playback resumes only after the prepared listener has flagged the video ready, because
        // start() before preparation would not play.
        if (videoPrepared && !binding.videoView.isPlaying) binding.videoView.start()
    }
}
