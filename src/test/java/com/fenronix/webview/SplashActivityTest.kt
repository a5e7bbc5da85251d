package com.fenronix.webview

import android.content.Context
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val home = "https://www.autoparts.example?source=android_app"

    private fun setOnline(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(online)
    }

    private fun start() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun clipEnds(splash: SplashActivity) =
        shadowOf(splash.binding.videoView).onCompletionListener.onCompletion(null)

    /** The preloaded page finishes, as the WebView reports it once it has the page in its history. */
    private fun pageFinishes(splash: SplashActivity) {
        val webView = splash.binding.webView
        shadowOf(webView).pushEntryToHistory(webView.url)
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
    }

    private fun prepared(splash: SplashActivity, durationMs: Int): MediaPlayer {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        val player = MediaPlayer().apply { setDataSource("clip"); shadowOf(this).setState(ShadowMediaPlayer.State.PREPARED) }
        shadowOf(splash.binding.videoView).onPreparedListener.onPrepared(player)
        return player
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun launcherStartsSplashWhichHandsHomeToMainOnce() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertEquals(home, splash.binding.webView.url)

        pageFinishes(splash)
        assertNull("no navigation before the initial check", shadowOf(splash).nextStartedActivity)
        clipEnds(splash)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        clipEnds(splash)
        pageFinishes(splash)
        assertNull(shadowOf(splash).nextStartedActivity)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(home, main.binding.webView.url)
        assertFalse(main.intent.hasExtra("extra_webview_state"))
    }

    @Test
    fun preparedClipPlaysFadesOverlayAndTimesOutAfterItsDuration() {
        val splash = start()
        val player = prepared(splash, 2000)
        assertTrue(splash.binding.videoView.isPlaying)
        assertTrue(splash.videoPrepared); println("DBG checked=${splash.connectionChecked} dur=${player.duration}")
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        println("DBG2 ${splash.connectionChecked}"); idleFor(10); println("DBG3 ${splash.connectionChecked} ${android.os.SystemClock.uptimeMillis()}")
        idleFor(1989)
        assertEquals(0f, splash.binding.logoView.alpha)
        assertFalse(splash.connectionChecked)
        pageFinishes(splash)
        idleFor(1)
        assertTrue(splash.connectionChecked)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.timeoutJob!!.isCancelled)
    }

    @Test
    fun clipOfUnknownLengthTimesOutAfterFourSeconds() {
        val splash = start()
        prepared(splash, 0)
        idleFor(3999)
        assertFalse(splash.connectionChecked)
        idleFor(1)
        assertTrue(splash.connectionChecked)
    }

    @Test
    fun offlineStartLoadsNothingAndShowsOfflineViewAfterCheck() {
        setOnline(false)
        val splash = start()
        assertNull(splash.binding.webView.url)
        assertEquals(View.GONE, splash.binding.offlineView.visibility)
        clipEnds(splash)
        assertEquals(View.VISIBLE, splash.binding.offlineView.visibility)
        assertTrue(splash.binding.retryButton.isEnabled)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun loadErrorShowsOfflineWithoutNetworkAndNavigatesWithIt() {
        val offline = start()
        setOnline(false)
        shadowOf(offline.binding.webView).webViewClient.onReceivedError(offline.binding.webView, null, null)
        clipEnds(offline)
        assertEquals(View.VISIBLE, offline.binding.offlineView.visibility)
        assertNull(shadowOf(offline).nextStartedActivity)

        setOnline(true)
        val online = start()
        shadowOf(online.binding.webView).webViewClient.onReceivedError(online.binding.webView, null, null)
        clipEnds(online)
        assertEquals(MainActivity::class.java.name, shadowOf(online).nextStartedActivity.component!!.className)
    }

    @Test
    fun retryReloadsOnceNetworkIsBackAndStaysOfflineOtherwise() {
        setOnline(false)
        val splash = start()
        clipEnds(splash)
        splash.binding.retryButton.performClick()
        assertEquals(View.VISIBLE, splash.binding.offlineView.visibility)
        assertTrue(splash.binding.retryButton.isEnabled)
        assertNull(splash.binding.webView.url)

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
