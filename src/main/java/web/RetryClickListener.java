/*
 * Retry button handler for both screens, chosen by kind, with payload holding the matching
 * activity. Kind 0 clears MainActivity's loadFailed flag, which hides the error overlay, then
 * reloads or loads home; other kinds check the network on the splash and either keep it offline or
 * hide the offline view, show progress and load again.
 */
package web;

import android.view.View;
import android.webkit.WebView;

import com.fenronix.webview.MainActivity;
import com.fenronix.webview.SplashActivity;

public final class RetryClickListener implements View.OnClickListener {
    public final int kind;
    public final Object payload;

    public RetryClickListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) payload;
                mainActivity.getViewModel().loadFailed.setValue(Boolean.FALSE);
                WebView webView = mainActivity.binding.webView;
                // With no url, as after an empty saved state, there is nothing to reload, so home
                // is loaded.
                if (webView.getUrl() == null) {
                    mainActivity.loadHomePage();
                } else {
                    webView.reload();
                }
                return;
            default:
                SplashActivity splashActivity = (SplashActivity) payload;
                // While offline, the offline view and an enabled retry button stay as they are.
                if (!splashActivity.isNetworkAvailable()) {
                    splashActivity.showOffline();
                    return;
                }
                splashActivity.setOfflineShown(false);
                splashActivity.setOfflineProgressVisible(true);
                splashActivity.startWebLoad();
                return;
        }
    }
}
