/*
 * Plays the video path passed in the intent under VIDEO_PLAYER_PATH_KEY in full screen, using the
 * inherited showVideo and hideVideo. Each onResume starts playback and shows a buffer bar and a
 * spinner. It also runs a five-minute timer that polls the buffer every 300 ms, and onPause
 * cancels that timer. The screen closes when the video reports it has finished, when the back
 * button is tapped, or when the timer runs out.
 */
package com.brivotec.brivotec;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;

public class VideoPlayerActivity extends VideoPlayerActivity2 implements VideoPlayerActivity2.VideoListener {
    private ImageButton helpButton;
    private ProgressBar videoProgressBar;
    private ProgressBar spinnerProgressBar;
    private String videoUrl;
    private CountDownTimer progressTimer;
    ConstraintLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings.getInstance(this);

        SoundEffects.initialize(this);

        SetupProgress.getInstance(this);

        setContentView(R.layout.activity_video_player);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // This can be null. In that case onResume skips playback, and only the back button does
        // anything.
        videoUrl = getIntent().getStringExtra(VIDEO_PLAYER_PATH_KEY);

            rootLayout = findViewById(R.id.activity_video_player);
            helpButton = rootLayout.findViewById(R.id.helpButton);
            videoProgressBar = rootLayout.findViewById(R.id.progressBarVideoView);
            spinnerProgressBar = rootLayout.findViewById(R.id.progressBarVideoViewSpinner);

        // Both bars stay hidden until onResume has a path to play.
        videoProgressBar.setVisibility(View.GONE);
        spinnerProgressBar.setVisibility(View.GONE);

        // The help button is reused as a back button with a back image.
        helpButton.setImageResource(R.drawable.menu_back_2);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffects.getInstance().playDryFire();
                // Playback is stopped through hideVideo before the activity finishes with a fade.
                hideVideo();
                finish();
                overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            }
        });
    }

    @Override
    public void onPause() {
        SoundEffects.getInstance().pauseSounds();
        // onResume starts a new timer, so the one of this visit stops here
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (videoUrl != null) {
            videoProgressBar.setVisibility(View.VISIBLE);
            // Starts at 1 rather than 0; the first timer tick replaces this value with the real
            // buffer level.
            videoProgressBar.setProgress(1);
            spinnerProgressBar.setVisibility(View.VISIBLE);

            // The listener is registered before playback starts, so onVideoStarted and
            // onVideoFinished reach this activity.
            setListener(this);
            showVideo(videoUrl, false, true);

            // Runs for 300000 ms with one tick every 300 ms, about 1000 polls over five minutes.
            // If nothing cancels it first, onFinish closes the screen even while the video is
            // still playing.
            progressTimer = new CountDownTimer(300000L, 300L) {
                @Override
                public void onFinish() {
                    VideoPlayerActivity.this.hideVideo();
                    finish();
                }

                @Override
                public void onTick(long l) {
                    int progress = getBufferPercentage();
                    videoProgressBar.setProgress(progress);
                    // Suppose the ticks read 35, then 80, then 100. At 100 the bar hides and the
                    // timer is cancelled, so onFinish and its five-minute close no longer happen.
                    if (progress >= 100) {
                        videoProgressBar.setVisibility(View.GONE);
                        progressTimer.cancel();
                    }
                }
            }.start();
        }
    }

    @Override
    public void onVideoFinished(boolean reachedEnd) {
        SoundEffects.getInstance().playDryFire();
        hideVideo();
        finish();
    }

    @Override
    public void onVideoStarted() {
        // Only the spinner goes away when playback starts; the buffer bar stays until buffering
        // reaches 100.
        spinnerProgressBar.setVisibility(View.GONE);
    }
}
