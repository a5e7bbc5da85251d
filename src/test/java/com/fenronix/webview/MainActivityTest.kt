/*
 * Robolectric tests of MainActivity's browsing: the home load with the app's user-agent suffix,
 * title and progress, the error overlay and its retry, the toolbar refresh, routing of links to
 * other apps, and back navigation. Each test launches a fresh activity, drives the WebView's
 * shadow clients directly and idles the main looper so posted updates reach the views before
 * asserting. request fakes a WebResourceRequest with a dynamic proxy, and visit rebuilds the
 * shadow history so back has pages to go to.
 */
package com.fenronix.webview

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The start url with its query string, the same one SplashActivityTest expects.
     */
    private val home = "https://www.autoparts.example?source=android_app"
    /**
     * A getter, so each use reads the application of the running test instead of one captured when
     * the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun launchMain(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The proxy answers only getUrl and isForMainFrame; every other method returns null.
     */
    private fun request(url: String, mainFrame: Boolean = true) =
        Proxy.newProxyInstance(WebResourceRequest::class.java.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            when (method.name) { "getUrl" -> Uri.parse(url); "isForMainFrame" -> mainFrame; else -> null }
        } as WebResourceRequest

    /**
     * A host-lookup failure, which the overlay reports with the check_connection message.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /** Puts these pages in the WebView's history, the last one current. */
    private fun visit(activity: MainActivity, vararg urls: String) {
        // Clearing first makes the given urls the whole history, so back presses walk only through
        // them.
        activity.binding.webView.clearHistory()
        urls.forEach { activity.binding.webView.loadUrl(it); shadowOf(activity.binding.webView).pushEntryToHistory(it) }
    }

    @Test
    fun browsesHomeAndShowsTitleAndProgress() {
        val main = launchMain()
        val webView = main.binding.webView
        assertEquals(home, webView.url)
        // The suffix must end the user agent and occur once: split gives one more piece than there
        // are matches, so a second append would make the count 2.
        assertTrue(webView.settings.userAgentString.endsWith(" DieselAppAndroid/62"))
        assertEquals(1, webView.settings.userAgentString.split("DieselAppAndroid/62").size - 1)

        val chrome = shadowOf(webView).webChromeClient
        chrome.onReceivedTitle(webView, "Brake pads")
        chrome.onProgressChanged(webView, 40)
        // Idling lets the posted title and progress updates reach the toolbar and bar.
        idle()
        assertEquals("Brake pads", main.binding.toolbar.title)
        assertEquals(40, main.binding.progressBar.progress)
        assertEquals(View.VISIBLE, main.binding.progressBar.visibility)
        // Progress 100 counts as finished and hides the bar.
        chrome.onProgressChanged(webView, 100)
        idle()
        assertEquals(View.GONE, main.binding.progressBar.visibility)
    }

    @Test
    fun mainFrameAndSslErrorsShowOverlayThatRetryClears() {
        val main = launchMain()
        val webView = main.binding.webView
        val client = shadowOf(webView).webViewClient
        val overlay = main.binding.errorLayout.root
        // A subresource error, here with a null error, leaves the overlay hidden; only main-frame
        // errors show it.
        client.onReceivedError(webView, request("$home/img.png", mainFrame = false), null)
        idle()
        assertEquals(View.GONE, overlay.visibility)
        client.onReceivedError(webView, request(home), offline)
        idle()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(main.getString(R.string.check_connection), main.binding.errorLayout.errorText.text.toString())
        // A new page start hides the overlay again, and an SSL error with null handler and error
        // shows it.
        client.onPageStarted(webView, home, null)
        idle()
        assertEquals(View.GONE, overlay.visibility)
        client.onReceivedSslError(webView, null, null)
        idle()
        assertEquals(View.VISIBLE, overlay.visibility)

        // With a url already loaded, retry hides the overlay and reloads exactly once instead of
        // loading home.
        main.binding.errorLayout.retryButton.performClick()
        idle()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun retryWithNothingLoadedLoadsHome() {
        // An empty saved-state bundle in the intent leaves the WebView with no url, the case where
        // retry loads home.
        val intent = Intent(app, MainActivity::class.java).putExtra("extra_webview_state", Bundle())
        val main = launchMain(intent)
        assertNull(main.binding.webView.url)
        main.binding.errorLayout.retryButton.performClick()
        assertEquals(home, main.binding.webView.url)
    }

    @Test
    fun toolbarRefreshReloadsAndOtherItemsAreLeft() {
        val main = launchMain()
        val menu = main.binding.toolbar.menu
        // performIdentifierAction returns the listener's result: true and one reload for refresh.
        assertTrue(menu.performIdentifierAction(R.id.action_refresh, 0))
        assertEquals(1, shadowOf(main.binding.webView).reloadInvocations)
        // An unknown item id gets false and leaves the reload count at one.
        menu.add(0, 42, 0, "other")
        assertFalse(menu.performIdentifierAction(42, 0))
        assertEquals(1, shadowOf(main.binding.webView).reloadInvocations)
    }

    @Test
    fun linksGoToTheirTargets() {
        val main = launchMain()
        val webView = main.binding.webView
        val client = shadowOf(webView).webViewClient
        val started = shadowOf(main)
        val packages = shadowOf(app.packageManager)

        // Pages of the site stay in the WebView (false) and start no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.autoparts.example/brakes")))
        assertNull(started.nextStartedActivity)

        // Links on the app store's host open its package; a host that only ends with the same text
        // is not treated as it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://cafebazaar.ir/app/x.y")))
        assertEquals("com.farsitel.bazaar", started.nextStartedActivity.`package`)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://notcafebazaar.ir/app/x.y")))

        // intent: links go to their package once it is installed.
        packages.installPackage(PackageInfo().apply { packageName = "com.parts.scanner" })
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=parts;package=com.parts.scanner;end")))
        assertEquals("com.parts.scanner", started.nextStartedActivity.`package`)

        val fallback = "https://www.autoparts.example/scanner"
        // When the package is missing, a web browser_fallback_url is loaded in the WebView
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=parts;package=com.other.app;S.browser_fallback_url=$fallback;end")))
        assertEquals(fallback, webView.url)

        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.other.app"))
        packages.addResolveInfoForIntent(market, ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "market"; name = "Store" } })
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=parts;package=com.other.app;end")))
        assertEquals(market.data, started.nextStartedActivity.data)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=parts;package=com.other.app;S.browser_fallback_url=parts://home;end")))
        assertEquals(market.data, started.nextStartedActivity.data)
        assertEquals(fallback, webView.url)

        // tel: and mailto: go out as view intents; checkActivities(true) makes an unresolvable
        // start fail, which must turn into the app_not_found toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+15550100")))
        assertEquals("tel", started.nextStartedActivity.data!!.scheme)
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:parts@autoparts.example")))
        assertEquals(main.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backSkipsProductPagesAndFallsBackToHome() {
        // Product pages are skipped going back: from product/2, back lands on brakes, then on the
        // site root.
        val main = launchMain()
        val site = "https://www.autoparts.example"
        visit(main, site, "$site/brakes", "$site/product/1", "$site/product/2")
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals("$site/brakes", main.binding.webView.url)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(site, main.binding.webView.url)

        // When every earlier entry is a product page, back loads the home url instead.
        visit(main, "$site/product/1", "$site/product/2")
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(home, main.binding.webView.url)
    }

    @Test
    fun backWithoutHistoryAsksToExitOnHomeAndClosesElsewhere() {
        val main = launchMain()
        // On the home page with no history, back asks before exiting; the negative button keeps
        // the activity, the positive one finishes it.
        main.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(main.isFinishing)

        // Off the home page with no history, back finishes without asking.
        val other = launchMain()
        other.binding.webView.loadUrl("https://www.autoparts.example/brakes")
        other.onBackPressedDispatcher.onBackPressed()
        assertTrue(other.isFinishing)

        // A different host is not home even though its name contains the site's, so it also closes
        // at once.
        val lookalike = launchMain()
        lookalike.binding.webView.loadUrl("https://notautoparts.example")
        lookalike.onBackPressedDispatcher.onBackPressed()
        assertTrue(lookalike.isFinishing)
    }
}
