/*
 * Drives the video screen through its VideoView shadow by firing the prepared and completion
 * listeners by hand. The checks cover the URL from the intent, playback starting once prepared,
 * and the view's size fitting a new video. They also cover the timed close being held off while
 * the screen is paused.
 */
package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /**
     * An anonymous MediaPlayer that overrides only the two size getters, so onPrepared sees the
     * chosen dimensions.
     */
    private static MediaPlayer sized(int width, int height) {
        return new MediaPlayer() {
            @Override public int getVideoWidth() { return width; }
            @Override public int getVideoHeight() { return height; }
        };
    }

    @Test
    public void videoScreenPlaysTheGivenUrlAndClosesWhenItEnds() {
        String url = "http://localhost:8000/video.mp4";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        // The key constant comes from VideoPlayerActivity2, but the intent launches
        // VideoPlayerActivity.
        intent.putExtra(VideoPlayerActivity2.VIDEO_PLAYER_PATH_KEY, url);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity activity = controller.get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        assertEquals(url, video.getVideoURIString());

        // A plain MediaPlayer is enough to show that preparing starts playback.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // a video of another shape fits the whole player again, not the frame of the one before
        video.getOnPreparedListener().onPrepared(sized(1920, 1080));
        // Runs posted work so the wide video's layout is applied before the square one arrives.
        shadowOf(Looper.getMainLooper()).idle();
        video.getOnPreparedListener().onPrepared(sized(1000, 1000));
        View player = activity.findViewById(R.id.activity_video_player_base);
        // For a 1000 by 1000 video, the height must match the shorter side of the whole player,
        // not the shorter side of the 1920 by 1080 frame.
        assertEquals(Math.min(player.getWidth(), player.getHeight()), activity.findViewById(R.id.videoView).getLayoutParams().height);

        // the 5-minute close stops with the screen's pause: nothing closes a paused screen
        controller.pause();
        // Six minutes passes the five-minute mark while the screen is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertFalse(activity.isFinishing());
        controller.resume();
        // Completion with a null player still finishes the screen.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }
}
