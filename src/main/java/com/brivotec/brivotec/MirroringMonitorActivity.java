/*
 * Polls the media router once a second and shows an indicator icon while the selected route is a
 * remote display or, on Android N and later, a speaker or Bluetooth device. Each poll compares the
 * fresh route flags with the cached mirroringOn and speakerExtOn and writes a MirroringMode to
 * settings only when one of them changed. The poll timer starts in onResume and after every
 * ready-state change and is cancelled in onPause and onDestroy. startTimer stops any earlier timer
 * first, so at most one timer runs.
 */
package com.brivotec.brivotec;

import android.content.Context;
import android.media.MediaRouter;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;

public class MirroringMonitorActivity extends ScreenshotSessionActivity {

    /**
     * The running poll timer, or null when none runs; only startTimer and stopTimer assign it.
     */
    private CountDownTimer mirroringTimer;
    /**
     * Flags from the last poll. Both start false, so the first poll that finds an active route
     * writes the mode to settings.
     */
    private boolean mirroringOn;
    private boolean speakerExtOn;

    /**
     * Does nothing when no timer is running, so the lifecycle callbacks may call it any number of
     * times.
     */
    private void stopTimer() {
        if (mirroringTimer != null) {
            mirroringTimer.cancel();
            mirroringTimer = null;
        }
    }

    private void updateMirroringIndicator() {
        ImageView imageView = findViewById(R.id.mirroring_image_view);
        if (imageView != null) {
            boolean isMirroringActive = isMirroringRouteActive();
            boolean isSpeakerExtActive = isSpeakerExtRouteActive();
            // Settings are written only when either flag differs from the last poll, so the
            // once-a-second ticks don't rewrite an unchanged mode.
            if (mirroringOn != isMirroringActive
                    || speakerExtOn !=  isSpeakerExtActive) {
                // Mirroring wins when both routes are active; a remote display together with
                // Bluetooth audio gives mirroringOn.
                AppSettings.MirroringMode mirroringMode = isMirroringActive
                        ? AppSettings.MirroringMode.mirroringOn
                        : isSpeakerExtActive
                        ? AppSettings.MirroringMode.speakerExt
                        : AppSettings.MirroringMode.mirroringOff;
                settings.setMirroringMode(mirroringMode);
            }
            mirroringOn = isMirroringActive;
            speakerExtOn = isSpeakerExtActive;
            int visibility;
            if (isMirroringActive || isSpeakerExtActive) {
                int imageResource = isMirroringActive
                        ? R.drawable.mirroring
                        : R.drawable.speaker_ext_r;
                imageView.setImageResource(imageResource);
                visibility = View.VISIBLE;
            } else {
                // GONE removes the icon from the layout, not just from sight.
                visibility = View.GONE;
            }
            imageView.setVisibility(visibility);
        }
    }

    private boolean isMirroringRouteActive() {
        boolean isMirroringRouteActive = false;
        MediaRouter mediaRouter = (MediaRouter)getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (mediaRouter != null) {
            // route type 4 is the remote display route type
            MediaRouter.RouteInfo info = mediaRouter.getSelectedRoute(4);
            // A missing route counts as local playback, so no mirroring is reported.
            int playbackType =  info != null
                    ? info.getPlaybackType()
                    : MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL;
            isMirroringRouteActive = playbackType != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL;
        }
        return isMirroringRouteActive;
    }

    /**
     * Before Android N this always returns false, because getDeviceType is only called on N and
     * later.
     */
    private boolean isSpeakerExtRouteActive() {
        boolean isSpeakerExtRouteActive = false;
        MediaRouter mediaRouter = (MediaRouter)getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (mediaRouter != null) {
            MediaRouter.RouteInfo info = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // A null route is given device type 0 and so goes through the same comparison.
                int deviceType = info != null
                        ? info.getDeviceType()
                        : 0;
                isSpeakerExtRouteActive = deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER
                        || deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH;
            }
        }
        return isSpeakerExtRouteActive;
    }

    private void startTimer() {
        // Cancelling first keeps repeated onResume or setReadyState calls from stacking timers.
        stopTimer();
        // 10 * 60 * 1000 = 600000 ms, so with 1000 ms ticks the indicator is polled about 600
        // times. onFinish does nothing, so polling stops after ten minutes until onResume or
        // setReadyState starts a new timer.
        long duration = 10 * 60 * 1000;
        long interval = 1000;
        mirroringTimer = new CountDownTimer(duration, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateMirroringIndicator();
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Reads the flags cached by the last tick, not a fresh router query; both are false before the
     * first tick.
     */
    protected boolean isMirroringOrSpeakerExt() {
        return mirroringOn || speakerExtOn;
    }

    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();
        finish();
    }

    @Override
    public void onPause() {
        // The timer is stopped before the activity goes to the background, so no ticks touch views
        // while it is paused.
        stopTimer();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    protected void setReadyState(SessionState.ReadyState state) {
        super.setReadyState(state);
        // Every ready-state change restarts the ten-minute polling window.
        startTimer();
    }
}
