/*
 * Starts the splash video once the player is prepared, sets up VideoInfoListener for the
 * first-frame reveal, sets videoPrepared and restarts the splash timeout. The timeout task runs in
 * the activity's lifecycle scope and is given the video length, replacing any timeout already
 * running.
 */
package app.web;

import android.media.MediaPlayer;
import android.widget.VideoView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.fenronix.webview.SplashActivity;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoView videoView;
    public final SplashActivity activity;

    public VideoPreparedListener(VideoView videoView, SplashActivity splashActivity) {
        this.videoView = videoView;
        this.activity = splashActivity;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        VideoView videoView = this.videoView;
        Intrinsics.checkNotNullParameter(videoView, "$videoView");
        SplashActivity splashActivity = this.activity;
        Intrinsics.checkNotNullParameter(splashActivity, "this$0");
        // Looping is turned off so that playback can complete and reach the completion listener.
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnInfoListener(new VideoInfoListener(splashActivity, mediaPlayer));
        videoView.start();
        splashActivity.videoPrepared = true;
        Job job = splashActivity.timeoutJob;
        if (job != null) {
            // Only one timeout job is kept: the earlier one is cancelled before the new one is
            // stored.
            job.cancel(null);
        }
        // getDuration can be zero or negative when the length is unknown, and then 4000 is passed
        // instead; a 6500 ms clip passes 6500.
        int duration = mediaPlayer.getDuration();
        splashActivity.timeoutJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(splashActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SplashTimeoutTask(duration > 0 ? duration : 4000L, splashActivity, null));
    }
}
