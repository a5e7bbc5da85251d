package app.web;

import android.media.MediaPlayer;
import android.widget.VideoView;

import c1.Z_2;

import com.fenronix.webview.SplashActivity;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoView videoView;
    public final SplashActivity activity;

    public VideoPreparedListener(VideoView videoView, SplashActivity splashActivity) {
        this.videoView = videoView;
        this.activity = splashActivity;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        int flag = SplashActivity.DEFAULT_FLAG;
        VideoView videoView = this.videoView;
        I0.p_2.z(videoView, "$videoView");
        SplashActivity splashActivity = this.activity;
        I0.p_2.z(splashActivity, "this$0");
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnInfoListener(new VideoInfoListener(splashActivity, mediaPlayer));
        videoView.start();
        splashActivity.videoPrepared = true;
        Z_2 job = splashActivity.timeoutJob;
        if (job != null) {
            job.q(null);
        }
        int duration = mediaPlayer.getDuration();
        Integer durationValue = Integer.valueOf(duration);
        if (duration <= 0) {
            durationValue = null;
        }
        splashActivity.timeoutJob = c1.x_2.s(I0.p_2.f0(splashActivity), null, new SplashTimeoutTask(durationValue != null ? durationValue.intValue() : 4000L, splashActivity, null), 3);
    }
}
