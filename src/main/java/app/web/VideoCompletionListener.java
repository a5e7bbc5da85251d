/*
 * When the splash video plays to its end, calls the splash activity's onInitialCheck, the same
 * step VideoErrorListener takes after a playback error.
 */
package app.web;

import android.media.MediaPlayer;

import com.fenronix.webview.SplashActivity;

import kotlin.jvm.internal.Intrinsics;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final SplashActivity activity;

    public VideoCompletionListener(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        SplashActivity splashActivity = this.activity;
        Intrinsics.checkNotNullParameter(splashActivity, "this$0");
        // Completion is the normal way out of the video, after which the splash flow goes on.
        splashActivity.onInitialCheck();
    }
}
