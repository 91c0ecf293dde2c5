/*
 * Shows a full-screen video overlay and a dialog to remove a cartridge, on top of
 * VoiceOverActivity. showVideo makes the base layout and VideoView visible, loads the URI and can
 * attach playback controls; once the video is prepared, it sizes the view to fit the base layout
 * and starts playback. Render start, completion and errors are reported to the optional
 * VideoListener, and hideVideo stops playback and hides both views. onCreate sets up the shared
 * singletons and caches colors, and onPause saves the settings.
 */
package com.brivotec.brivotec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity2 extends VoiceOverActivity {
    protected static String VIDEO_PLAYER_PATH_KEY = "kVideoPlayerPathKey";
    protected int accentColor;
    protected int greenColor;
    protected int yellowColor;
    protected int blackColor;
    protected int whiteColor;
    /**
     * Optional; every callback site checks it for null.
     */
    VideoListener listener;
    private VideoView videoView;
    private MediaController mediaController;
    private ConstraintLayout baseLayout;
    private boolean autoRestart;
    private boolean videoShown;
    protected String realtimeUrl;

    /**
     * Confirming marks the cartridge as unloaded in AppSettings and finishes the activity with a
     * fade, while the negative button only closes the dialog. The dialog is not cancelable, so the
     * back key cannot dismiss it. The message is the string array joined with single spaces.
     */
    public void showRemoveCartridgeDialog() {
        final String alertTitle = getResources().
                getString(R.string.AlertDialogs_removeCartridgeTitle);
        String[] ms = getResources().getStringArray(R.array.AlertDialogs_removeCartridgeMessage);
        final String alertMessage = TextUtils.join(" ", ms);
        final String positiveButtonTitle = getResources().
                getString(R.string.AlertDialogs_removeCartridgePositiveButton);
        final String negativeButtonTitle = getResources().
                getString(R.string.AlertDialogs_removeCartridgeNegativeButton);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.dialog_icon_info);
        builder.setTitle(alertTitle);
        builder.setMessage(alertMessage);
        builder.setCancelable(false);
        final VideoPlayerActivity2 activity = this;
        builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppSettings.getInstanceOrThrow().setCartridgeLoaded(false);
                activity.finish();
                // Called right after finish, so the exit uses the fade animators instead of the
                // default transition.
                overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            }
        });
        builder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }


    public void setListener(VideoListener listener) {
        this.listener = listener;
    }

    /**
     * Needs videoView to have been found, which onResume and showVideo do.
     */
    protected int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    /**
     * Stops playback only while a video is playing; the base layout and VideoView are then looked
     * up and hidden in any case, so both must exist in the layout.
     */
    protected void hideVideo() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        }
        findViewById(R.id.activity_video_player_base).setVisibility(View.GONE);
        videoView = findViewById(R.id.videoView);
        videoView.setVisibility(View.GONE);
        videoShown = false;
    }

    /**
     * restart is final because the completion listener reads it, and autoRestart keeps a copy on
     * the instance. If either view is missing, only videoShown changes.
     */
    protected void showVideo(String currentVideoFilePath, final boolean restart, boolean controls) {
        videoShown = true;
        baseLayout = findViewById(R.id.activity_video_player_base);
        videoView = findViewById(R.id.videoView);
        if (baseLayout != null && videoView != null) {
            baseLayout.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);

            Uri uri = Uri.parse(currentVideoFilePath);
            videoView.setVideoURI(uri);
            this.autoRestart = restart;
            // A new MediaController is created on each call that asks for controls; without
            // controls, a controller attached earlier to the same view stays attached.
            if (controls) {
                mediaController = new MediaController(this);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
            }

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    int w = mp.getVideoWidth();
                    int h = mp.getVideoHeight();

                    // The view fills the base layout until a video sizes it, so each video fits that.
                    int videoViewWidth = baseLayout.getWidth();
                    int videoViewHeight = baseLayout.getHeight();

                    // Aspect fit, where the smaller ratio wins: a 1280x720 video in a 640x480
                    // layout gives ratios 0.5 and 0.667, so the scale is 0.5 and the view becomes
                    // 640x360.
                    float widthRatio = (float) videoViewWidth / w;
                    float heightRatio = (float) videoViewHeight / h;

                    float scale = Math.min(widthRatio, heightRatio);

                    ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
                    layoutParams.width = (int) (w * scale);
                    layoutParams.height = (int) (h * scale);
                    videoView.setLayoutParams(layoutParams);

                    // Playback starts only once the video is prepared, after its size has been
                    // set.
                    videoView.start();

                }
            });

            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Only the first-frame event is forwarded; returning true marks every info
                    // event as handled.
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            if (listener != null) {
                                listener.onVideoStarted();
                            }
                            break;
                    }
                    return true;
                }
            });
            // Completion is reported as success even when the video restarts, so a looping video
            // reports once per pass.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onVideoFinished(true);
                    }
                    if (restart) {
                        videoView.start();
                    }
                }
            });

            // Hides the view and reports failure; returning true marks the error as handled, so
            // VideoView shows no error dialog and no completion callback follows.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int x, int y) {
                    videoView.setVisibility(View.INVISIBLE);
                    if (listener != null) {
                        listener.onVideoFinished(false);
                    }
                    return true;
                }
            });
        }
    }

    public void logTextViewOnClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);

        accentColor = getResources().getColor(R.color.colorAccent);
        greenColor = getResources().getColor(DisplayConstants.colorAccentGreenId);
        yellowColor = getResources().getColor(DisplayConstants.colorAccentYellowId);
        blackColor = getResources().getColor(DisplayConstants.colorBlackId);
        whiteColor = getResources().getColor(DisplayConstants.colorWhiteId);
    }

    @Override
    public void onPause() {
        // Saves before super.onPause; getInstanceOrThrow relies on the instance created in
        // onCreate.
        AppSettings.getInstanceOrThrow().save();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looks up the VideoView again so that getBufferPercentage and hideVideo have a reference
        // after a resume.
        videoView = findViewById(R.id.videoView);
    }

    public interface VideoListener {
        void onVideoFinished(boolean success);

        void onVideoStarted();
    }
}
