/*
 * Waits for the splash video's first rendered frame, then makes the splash root background
 * transparent and fades the logo out over 150 ms. It removes itself from the player afterwards, so
 * the reveal runs once for each registration.
 */
package app.web;

import android.graphics.Color;
import android.media.MediaPlayer;

import com.fenronix.webview.SplashActivity;

import kotlin.jvm.internal.Intrinsics;

public final class VideoInfoListener implements MediaPlayer.OnInfoListener {
    public final SplashActivity activity;
    public final MediaPlayer player;

    public VideoInfoListener(SplashActivity splashActivity, MediaPlayer mediaPlayer) {
        this.activity = splashActivity;
        this.player = mediaPlayer;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        SplashActivity splashActivity = this.activity;
        Intrinsics.checkNotNullParameter(splashActivity, "this$0");
        // Other info events are reported as unhandled by returning false.
        if (what != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            return false;
        }
        databinding.SplashBinding splashBinding = splashActivity.binding;
        if (splashBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // The root background is cleared only once the video shows a frame, so nothing behind it
        // is exposed before then.
        splashBinding.root.setBackgroundColor(Color.TRANSPARENT);
        databinding.SplashBinding splashBinding2 = splashActivity.binding;
        if (splashBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        splashBinding2.logoView.animate().alpha(0.0f).setDuration(150L).start();
        // Removing the listener stops any later rendering-start event from repeating the fade.
        this.player.setOnInfoListener(null);
        return true;
    }
}
