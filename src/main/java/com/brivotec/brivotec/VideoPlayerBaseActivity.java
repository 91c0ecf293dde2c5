/*
 * Plays a video inside a container layout, reports playback events to one optional
 * PlaybackListener, and offers a dialog that ends the session and closes the screen. playVideo
 * finds the container and VideoView, attaches prepare, info, completion and error callbacks, then
 * sets the URI, which starts preparation; the prepared callback sizes the view and starts
 * playback. stopVideo hides both views and clears the started flag. onPause stops activity
 * tracking and saves the session each time the screen pauses.
 */
package com.brivotec.brivotec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerBaseActivity extends AppCompatActivity {

    /**
     * onPlaybackFinished receives true on normal completion and false after a playback error;
     * onVideoRenderingStarted fires when the first video frame is rendered.
     */
    public interface PlaybackListener {
        void onPlaybackFinished(boolean completed);
        void onVideoRenderingStarted();
    }

    private VideoView videoView;
    private MediaController mediaController;
    protected static String videoPathKey = "kVideoPlayerPathKey";
    PlaybackListener listener;
    private ConstraintLayout container;
    /**
     * Set true at the start of playVideo, even when the layout lacks the container or the view,
     * and cleared by stopVideo.
     */
    private boolean videoStarted;

    public void showRemoveCartridgeDialog()
    {
        final String dialogTitle = getResources().getString(R.string.AlertDialogs_removeCartridgeTitle);
        final String dialogMessage = TextUtils.join(" ", getResources().getStringArray(R.array.AlertDialogs_removeCartridgeMessage));
        final String positiveButton = getResources().getString(R.string.AlertDialogs_removeCartridgePositiveButton);
        final String negativeButton = getResources().getString(R.string.AlertDialogs_removeCartridgeNegativeButton);

        AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerBaseActivity.this);
        builder.setIcon(R.drawable.dialog_icon_alert);
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);

        // Because the dialog is not cancelable, back or an outside tap cannot dismiss it; only the
        // two buttons close it.
        builder.setCancelable(false);

        final VideoPlayerBaseActivity activity = this;

        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The positive choice ends the session with false, finishes this activity and
                // fades out; the negative button only closes the dialog.
                SessionHelper session = new SessionHelper(activity);
                session.endSession(false);
                activity.finish();
                overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            }
        });

        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    protected boolean isVideoStarted() {return videoStarted;}

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    protected int getBufferPercentage() {  return videoView.getBufferPercentage(); }

    protected void stopVideo() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        ((ConstraintLayout) findViewById(R.id.activity_video_player_base)).setVisibility(View.GONE);
        // Looked up again here so the view is hidden even when the field was still null and the
        // playing check above was skipped.
        videoView = (VideoView)findViewById(R.id.videoView);
        videoView.setVisibility(View.GONE);
        videoStarted = false;
    }

    protected void playVideo(String filepath, boolean loop, boolean showMediaController) {

        videoStarted = true;

        container = (ConstraintLayout) findViewById(R.id.activity_video_player_base);
        videoView = (VideoView)findViewById(R.id.videoView);

        // Without both views nothing is played, but videoStarted has already been set true above.
        if ((container != null) && (videoView != null)) {
            container.setVisibility(View.VISIBLE);

            if (showMediaController) {
                mediaController = new MediaController(this);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
            }

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    // Adjust the size of the video so it fits in the container the view fills,
                    // not in the view as the video before sized it
                    int videoWidth = mediaPlayer.getVideoWidth();
                    int videoHeight = mediaPlayer.getVideoHeight();
                    int screenWidth = container.getWidth();
                    int screenHeight = container.getHeight();
                    ViewGroup.LayoutParams lp = videoView.getLayoutParams();

                    // Fits the video inside the container while keeping its aspect ratio, and the
                    // smaller ratio wins. For example, a 1920x1080 video in a 1080x1920 container
                    // gives min(0.5625, 1.78) = 0.5625, so the view becomes 1080x607.
                    float scale = Math.min(screenWidth / (float)videoWidth, screenHeight / (float)videoHeight);
                    lp.width = (int)(scale * videoWidth);
                    lp.height = (int)(scale * videoHeight);

                    videoView.setLayoutParams(lp);
                    videoView.start();
                }

            });

            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener()
            {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {

                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        // The listener field is read when the event fires, so a listener set by
                        // setListener after playVideo still receives it.
                        if (listener != null) {
                            listener.onVideoRenderingStarted();
                        }
                    }
                    // Returning true marks every info event as handled, not only the rendering
                    // start.
                    return true;
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {

                    if (listener != null) {
                        listener.onPlaybackFinished(true);
                    }
                    // A looping video restarts here after the listener is told the clip finished,
                    // so it reports true once per pass.
                    if (loop) {
                        videoView.start();
                    }
                }

            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                public boolean onError(MediaPlayer mp, int what, int extra) {
                    videoView.setVisibility(View.INVISIBLE);
                    if (listener != null) {
                        listener.onPlaybackFinished(false);
                    }
                    // Returning true marks the error as handled, so the completion callback is not
                    // invoked for this failure and onPlaybackFinished is reported once, with
                    // false.
                    return true;
                }
            });

            videoView.setVisibility(View.VISIBLE);

            Uri path = Uri.parse(filepath);

            videoView.setVideoURI(path);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        ActivityTracker.getInstance(this).stopTracking();

        SessionHelper session = new SessionHelper(this);
        session.saveSession();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the field from the layout; getBufferPercentage and the playing check in
        // stopVideo both use this field.
        videoView = (VideoView)findViewById(R.id.videoView);
    }
}
