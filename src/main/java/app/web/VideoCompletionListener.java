package app.web;

import android.media.MediaPlayer;

import com.fenronix.webview.SplashActivity;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final SplashActivity activity;

    public VideoCompletionListener(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        int flag = SplashActivity.DEFAULT_FLAG;
        SplashActivity splashActivity = this.activity;
        I0.p_2.z(splashActivity, "this$0");
        splashActivity.onInitialCheck();
    }
}
