/*
 * Robolectric tests of SplashActivity, which plays an intro clip while preloading the home page
 * and, after an initial check run by the clip's end or a timeout, hands over to MainActivity or
 * shows an offline view. Helpers fake the connectivity state, end the clip through the VideoView's
 * completion listener, report the page finished and prepare a clip of a given length so the
 * timeout can be timed on the looper clock. Tests cover the launcher entry, a single handoff,
 * timeout lengths, offline and unvalidated networks, load errors and retry.
 */
package com.fenronix.webview

import android.content.Context
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.View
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val home = "https://www.autoparts.example?source=android_app"

    /** Online is a network with internet access, validated unless told otherwise. */
    @Before
    fun startOnline() = setOnline(true)

    /**
     * A network counts as online in these tests only with both INTERNET and VALIDATED; validated =
     * false makes the splash treat it as offline.
     */
    private fun setOnline(online: Boolean, validated: Boolean = true) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(online)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The safe call skips the capabilities when no network is active.
        cm.activeNetwork?.let { shadowOf(cm).setNetworkCapabilities(it, caps) }
    }

    private fun launchSplash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Ending the clip runs the initial check at once, without waiting for the timeout.
     */
    private fun clipEnds(splash: SplashActivity) =
        shadowOf(splash.binding.videoView).onCompletionListener.onCompletion(null)

    /** The preloaded page finishes, as the WebView reports it once it has the page in its history. */
    private fun pageFinishes(splash: SplashActivity) {
        val webView = splash.binding.webView
        shadowOf(webView).pushEntryToHistory(webView.url)
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
    }

    /** Prepares the clip at the current time, which it returns as the start of the timeout. */
    private fun prepared(splash: SplashActivity, durationMs: Int): Pair<MediaPlayer, Long> {
        // A duration of 0 gives a clip of unknown length, which the four-second test relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        val player = MediaPlayer().apply { setDataSource("clip"); shadowOf(this).setState(ShadowMediaPlayer.State.PREPARED) }
        // The start is read just before onPrepared, where the timeout begins counting.
        val start = SystemClock.uptimeMillis()
        shadowOf(splash.binding.videoView).onPreparedListener.onPrepared(player)
        return player to start
    }

    /**
     * idleFor gets the gap to an absolute uptime, so checks can sit one millisecond either side of
     * a deadline.
     */
    private fun idleUntil(time: Long) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - SystemClock.uptimeMillis()))

    @Test
    fun launcherStartsSplashWhichHandsHomeToMainOnce() {
        val app = RuntimeEnvironment.getApplication()
        // The app's launch intent must target the splash.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertEquals(home, splash.binding.webView.url)

        pageFinishes(splash)
        assertNull("no navigation before the initial check", shadowOf(splash).nextStartedActivity)
        // With the page finished, the clip's end starts MainActivity and finishes the splash;
        // later clip ends and page finishes start nothing more.
        clipEnds(splash)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        clipEnds(splash)
        pageFinishes(splash)
        assertNull(shadowOf(splash).nextStartedActivity)

        // MainActivity started from the splash's intent loads home itself and gets no saved
        // WebView state.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(home, main.binding.webView.url)
        assertFalse(main.intent.hasExtra("extra_webview_state"))
    }

    @Test
    fun preparedClipPlaysFadesOverlayAndTimesOutAfterItsDuration() {
        val splash = launchSplash()
        val (player, start) = prepared(splash, 2000)
        assertTrue(splash.binding.videoView.isPlaying)
        assertTrue(splash.videoPrepared)
        // Rendering start fades the logo overlay to alpha 0.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        // For a 2000 ms clip the check has not run at 1999 ms; at 2000 ms it runs, navigates since
        // the page has finished, and the timeout job ends cancelled.
        idleUntil(start + 1999)
        assertEquals(0f, splash.binding.logoView.alpha)
        assertFalse(splash.connectionChecked)
        pageFinishes(splash)
        idleUntil(start + 2000)
        assertTrue(splash.connectionChecked)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.timeoutJob!!.isCancelled)
    }

    @Test
    fun clipOfUnknownLengthTimesOutAfterFourSeconds() {
        val splash = launchSplash()
        val start = prepared(splash, 0).second
        idleUntil(start + 3999)
        assertFalse(splash.connectionChecked)
        idleUntil(start + 4000)
        assertTrue(splash.connectionChecked)
    }

    @Test
    fun offlineStartLoadsNothingAndShowsOfflineViewAfterCheck() {
        // Offline at launch nothing is loaded, and the offline view appears only after the clip
        // ends, with retry enabled and no navigation.
        setOnline(false)
        val splash = launchSplash()
        assertNull(splash.binding.webView.url)
        assertEquals(View.GONE, splash.binding.offlineView.visibility)
        clipEnds(splash)
        assertEquals(View.VISIBLE, splash.binding.offlineView.visibility)
        assertTrue(splash.binding.retryButton.isEnabled)
        assertNull(shadowOf(splash).nextStartedActivity)

        // A network with internet but without validation is treated the same way.
        setOnline(true, validated = false)
        val portal = launchSplash()
        assertNull(portal.binding.webView.url)
        clipEnds(portal)
        assertEquals(View.VISIBLE, portal.binding.offlineView.visibility)
    }

    @Test
    fun loadErrorShowsOfflineWithoutNetworkAndNavigatesWithIt() {
        // Going offline after launch and then a load error leads to the offline view at the check.
        val offline = launchSplash()
        setOnline(false)
        shadowOf(offline.binding.webView).webViewClient.onReceivedError(offline.binding.webView, null, null)
        clipEnds(offline)
        assertEquals(View.VISIBLE, offline.binding.offlineView.visibility)
        assertNull(shadowOf(offline).nextStartedActivity)

        // Online, the same load error still leads to MainActivity.
        setOnline(true)
        val online = launchSplash()
        shadowOf(online.binding.webView).webViewClient.onReceivedError(online.binding.webView, null, null)
        clipEnds(online)
        assertEquals(MainActivity::class.java.name, shadowOf(online).nextStartedActivity.component!!.className)
    }

    @Test
    fun retryReloadsOnceNetworkIsBackAndStaysOfflineOtherwise() {
        // Retry while still offline leaves the offline view, an enabled button and no url.
        setOnline(false)
        val splash = launchSplash()
        clipEnds(splash)
        splash.binding.retryButton.performClick()
        assertEquals(View.VISIBLE, splash.binding.offlineView.visibility)
        assertTrue(splash.binding.retryButton.isEnabled)
        assertNull(splash.binding.webView.url)

        // Once online, retry hides the offline view, shows progress, disables retry, loads home
        // and navigates when the page finishes.
        setOnline(true)
        splash.binding.retryButton.performClick()
        assertFalse(splash.offlineShown)
        assertEquals(View.VISIBLE, splash.binding.offlineProgress.visibility)
        assertFalse(splash.binding.retryButton.isEnabled)
        assertEquals(home, splash.binding.webView.url)
        pageFinishes(splash)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
