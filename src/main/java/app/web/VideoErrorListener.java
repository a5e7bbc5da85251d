/*
 * Sends a splash video playback error to onInitialCheck, the same step a completed video takes, so
 * a broken video does not stall the splash flow.
 */
package app.web;

import android.media.MediaPlayer;

import com.fenronix.webview.SplashActivity;

import kotlin.jvm.internal.Intrinsics;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final SplashActivity activity;

    public VideoErrorListener(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        SplashActivity splashActivity = this.activity;
        Intrinsics.checkNotNullParameter(splashActivity, "this$0");
        splashActivity.onInitialCheck();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }
}
