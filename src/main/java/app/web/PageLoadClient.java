/*
 * Handles WebView page events for two screens, chosen by kind: 0 for MainActivity and any other
 * value for SplashActivity. For the main screen it clears back history after an internal page
 * finishes and resets the view model's failure flag on each page start. It also marks main-frame
 * errors and TLS errors as failures and routes links that are not plain web links to other apps.
 * For the splash screen, the first finished page or main-frame error ends loading: loadJob is
 * cancelled, and the flow moves to the main screen or shows the offline view. owner must be the
 * activity type that matches kind, because each branch casts to it.
 */
package app.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenronix.webview.MainActivity;
import com.fenronix.webview.R;
import com.fenronix.webview.SplashActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.Job;

import java.net.URISyntaxException;
import java.util.Locale;

import views.ActivityBinding;

public final class PageLoadClient extends WebViewClient {
    /**
     * 0 selects the main-activity behaviour; any other value selects the splash behaviour.
     */
    public final int kind;
    public final AppCompatActivity owner;

    public PageLoadClient(AppCompatActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        switch (kind) {
            case 0:
                super.onPageFinished(webView, url);
                MainActivity mainActivity = (MainActivity) owner;
                // Each internal URL that finishes loading clears the web view's back history.
                if (MainActivity.isInternalUrl(mainActivity, url)) {
                    ActivityBinding activityBinding = mainActivity.binding;
                    if (activityBinding != null) {
                        activityBinding.webView.clearHistory();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                return;
            default:
                SplashActivity splashActivity = (SplashActivity) owner;
                // pageLoaded makes this branch run once; any later finished page is ignored.
                if (splashActivity.pageLoaded) {
                    return;
                }
                splashActivity.pageLoaded = true;
                Job job = splashActivity.loadJob;
                if (job != null) {
                    // loadJob is cancelled so it does not keep running after the load outcome has
                    // been handled.
                    job.cancel(null);
                }
                Bundle bundle = new Bundle();
                databinding.SplashBinding splashBinding = splashActivity.binding;
                if (splashBinding != null) {
                    // The web view state is stored in savedWebState before navigateToMain is
                    // called.
                    splashBinding.webView.saveState(bundle);
                    splashActivity.savedWebState = bundle;
                    splashActivity.navigateToMain();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        switch (this.kind) {
            case 0:
                super.onPageStarted(webView, url, bitmap);
                MainActivity mainActivity = (MainActivity) this.owner;
                // Each new page start clears a failure flag left by an earlier page.
                mainActivity.getViewModel().loadFailed.setValue(Boolean.FALSE);
                return;
            default:
                super.onPageStarted(webView, url, bitmap);
                return;
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (kind) {
            case 0:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                // A null request counts as main-frame; failures of sub-resources do not mark the
                // load as failed.
                if (webResourceRequest == null || webResourceRequest.isForMainFrame()) {
                    MainActivity mainActivity = (MainActivity) owner;
                    MainActivity.markLoadFailed(mainActivity);
                    return;
                }
                return;
            default:
                // Same rule as the main screen: only main-frame or unknown requests end the splash
                // load.
                if (webResourceRequest != null && !webResourceRequest.isForMainFrame()) {
                    return;
                }
                SplashActivity splashActivity = (SplashActivity) owner;
                splashActivity.loadFailed = true;
                Job job = splashActivity.loadJob;
                if (job != null) {
                    job.cancel(null);
                }
                // With the network up, a main-frame error still moves on to the main screen; only
                // a lack of network shows the offline view.
                if (!splashActivity.isNetworkAvailable()) {
                    splashActivity.showOffline();
                    return;
                } else {
                    splashActivity.setOfflineProgressVisible(false);
                    splashActivity.navigateToMain();
                    return;
                }
        }
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        switch (this.kind) {
            case 0:
                if (sslErrorHandler != null) {
                    // The TLS error is cancelled whenever a handler is present, so the page does
                    // not load past a certificate problem, and the screen is marked failed.
                    sslErrorHandler.cancel();
                }
                MainActivity mainActivity = (MainActivity) this.owner;
                MainActivity.markLoadFailed(mainActivity);
                return;
            default:
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                return;
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.kind) {
            case 0:
                Uri url = webResourceRequest != null ? webResourceRequest.getUrl() : null;
                if (url == null) {
                    return false;
                }
                MainActivity mainActivity = (MainActivity) this.owner;
                String host = url.getHost();
                // Links to the named store host or any of its subdomains go first to that store's
                // package and then to any app that handles the URL; if neither exists, false lets
                // the web view load the link itself.
                if (host != null && (host.equalsIgnoreCase("cafebazaar.ir") || StringsKt.endsWith(host, ".cafebazaar.ir", true))) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", url);
                        intent.setPackage("com.farsitel.bazaar");
                        mainActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            mainActivity.startActivity(new Intent("android.intent.action.VIEW", url));
                        } catch (ActivityNotFoundException fallbackError) {
                            return false;
                        }
                    }
                    return true;
                }
                String link = url.toString();
                Intrinsics.checkNotNullExpressionValue(link, "toString(...)");
                if (link.startsWith("intent://")) {
                    try {
                        try {
                            Intent parsedIntent = Intent.parseUri(link, Intent.URI_INTENT_SCHEME);
                            parsedIntent.addCategory("android.intent.category.BROWSABLE");
                            // BROWSABLE is added and the component and selector are cleared, so
                            // the parsed intent reaches only activities that accept browsable
                            // links, not a component named in the link.
                            parsedIntent.setComponent(null);
                            parsedIntent.setSelector(null);
                            String packageName = parsedIntent.getPackage();
                            if (packageName != null && packageName.length() != 0) {
                                try {
                                    // getPackageInfo throws NameNotFoundException when the package
                                    // is absent, which falls through to the fallback handling.
                                    mainActivity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                                    mainActivity.startActivity(parsedIntent);
                                    return true;
                                } catch (PackageManager.NameNotFoundException e) {
                                    // not installed; use the fallback below
                                }
                            }
                            String fallbackUrl = parsedIntent.getStringExtra("browser_fallback_url");
                            // browser_fallback_url is loaded in place only when it is an http or
                            // https URL.
                            if (URLUtil.isNetworkUrl(fallbackUrl)) {
                                ActivityBinding activityBinding = mainActivity.binding;
                                if (activityBinding != null) {
                                    activityBinding.webView.loadUrl(fallbackUrl);
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                    throw null;
                                }
                            } else {
                                // With no usable fallback and no package, there is nothing to
                                // open, so the web view handles the URL.
                                if (packageName == null || packageName.length() == 0) {
                                    return false;
                                }
                                Intent marketIntent = new Intent("android.intent.action.VIEW");
                                // Otherwise a market details link for the package is opened, but
                                // only if some app resolves it.
                                marketIntent.setData(Uri.parse("market://details?id=".concat(packageName)));
                                if (marketIntent.resolveActivity(mainActivity.getPackageManager()) == null) {
                                    return false;
                                }
                                mainActivity.startActivity(marketIntent);
                            }
                        } catch (URISyntaxException e) {
                            return false;
                        }
                    } catch (ActivityNotFoundException e) {
                        return false;
                    }
                    // Reached after the fallback URL loads or the market link opens.
                    return true;
                }
                String scheme = url.getScheme();
                String lowerCase = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
                // Plain web schemes load inside the web view; lowercasing with Locale.ROOT makes
                // HTTPS match too.
                if (Intrinsics.areEqual(lowerCase, "http") || Intrinsics.areEqual(lowerCase, "https")) {
                    return false;
                }
                try {
                    // Any other scheme goes to an external app; true is still returned when none
                    // exists, after a toast is shown.
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", url));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mainActivity, R.string.app_not_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
        }
    }
}
