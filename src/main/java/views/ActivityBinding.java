/*
 * Holder of the main screen's views, set once in the constructor. The error overlay comes as its
 * own ErrorBinding; the tests read toolbar for the page title and refresh item, progressBar for
 * load progress, and webView as the page every callback acts on.
 */
package views;

import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;

/** The views of activity_main that MainActivity binds. */
public final class ActivityBinding {
    public final CoordinatorLayout root;
    public final ErrorBinding errorLayout;
    public final ProgressBar progressBar;
    public final SwipeRefreshLayout swipeRefresh;
    public final MaterialToolbar toolbar;
    public final WebView webView;

    public ActivityBinding(CoordinatorLayout root, ErrorBinding errorLayout, ProgressBar progressBar,
                           SwipeRefreshLayout swipeRefresh, MaterialToolbar toolbar, WebView webView) {
        this.root = root;
        this.errorLayout = errorLayout;
        this.progressBar = progressBar;
        this.swipeRefresh = swipeRefresh;
        this.toolbar = toolbar;
        this.webView = webView;
    }
}
