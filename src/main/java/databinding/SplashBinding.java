/*
 * Holder of the splash screen's views, set once in the constructor. The tests use webView for the
 * preloaded home page, videoView for the clip's prepared and completion listeners, logoView as the
 * overlay that fades to alpha 0, and offlineView, retryButton and offlineProgress for the offline
 * state and its retry.
 */
package databinding;

import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.google.android.material.button.MaterialButton;

/** The views of activity_splash that SplashActivity binds. */
public final class SplashBinding {
    public final FrameLayout root;
    public final ProgressBar offlineProgress;
    public final MaterialButton retryButton;
    public final LinearLayout offlineView;
    public final WebView webView;
    public final ImageView logoView;
    public final VideoView videoView;

    public SplashBinding(FrameLayout root, ProgressBar offlineProgress, MaterialButton retryButton,
                         LinearLayout offlineView, WebView webView, ImageView logoView, VideoView videoView) {
        this.root = root;
        this.offlineProgress = offlineProgress;
        this.retryButton = retryButton;
        this.offlineView = offlineView;
        this.webView = webView;
        this.logoView = logoView;
        this.videoView = videoView;
    }
}
