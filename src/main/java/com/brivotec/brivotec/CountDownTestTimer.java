/*
 * Runs a timed loudness test on the music stream: it raises the volume to the maximum, plays a
 * test tone on each tick, lowers the volume one step after repeated warnings, and settles once a
 * quiet stretch passes, then restores a volume no higher than the starting one and reports the
 * result. One shared instance holds a four-step state: markRun or resetTest marks a run, update()
 * starts the countdown, ticks feed checkVolume, and adjustVolume and checkSafeVolume share the
 * timestamp, warning count and polling flags. onHit and onSignalLost, called during a run, push
 * those flags toward a step down, and all intervals scale with timeFactor.
 */
package com.brivotec.brivotec;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

public class CountDownTestTimer {
    private TimerState state;
    private boolean safeVolumeReached;
    private boolean volumeDropped;
    private boolean hasFailed;
    private CountDownTimer countDownTimer;
    private int maxVolume;
    private int originalVolume;
    private int currentVolume;
    /**
     * Set by onHit, onSignalLost or a lapsed slow-poll interval; it makes the next running tick
     * count as a warning when the stream is above level 1.
     */
    private boolean needsRecheck;
    /**
     * When true, a settle check falls due after 3000 × timeFactor ms without a warning; when
     * false, isCheckDue never reports due and only raises needsRecheck every 5000 × timeFactor ms.
     */
    private boolean fastPolling;
    /**
     * Warnings still tolerated before the next step down; it is reset to timeFactor after each
     * drop, so with timeFactor 2 every third warning lowers the volume by one.
     */
    private int warningsLeft;
    /**
     * Milliseconds from now(); each warning resets it, so a settle needs an unbroken quiet
     * stretch.
     */
    private long lastCheckTime;
    private final Context context;
    /**
     * Scales the tick length, total run time, both poll intervals and the warning count; the value
     * 2 gives 2 s ticks.
     */
    static int timeFactor = 2;

    private static volatile CountDownTestTimer instance = null;

    /**
     * Idle, then Run (markRun), then Running (beginRunning inside startTest), then Set
     * (checkSafeVolume or an abort); update() takes a Set timer back to Idle.
     */
    private enum TimerState {
        CountDownTestTimerStateIdle,
        CountDownTestTimerStateRun,
        CountDownTestTimerStateRunning,
        CountDownTestTimerStateSet
    }

    private CountDownTestTimer(CameraBaseActivity currentActivity) {
        // The application context keeps the singleton from holding the activity; without an
        // activity init is skipped and state stays null until a run is marked.
        this.context = currentActivity != null ? currentActivity.getApplicationContext() : null;
        if (this.context != null) {
            init();
        }
    }

    /**
     * Returns -1 when the level can't be read; a null manager throws NullPointerException inside
     * the inner try, which aborts the test.
     */
    private int getMaxVolume() {
        int maxVolume = -1;
        try {
            AudioManager audioManager = getAudioManager();
            try {
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            } catch (RuntimeException e) {
                abortTest();
            }

        } catch (IllegalStateException e) {
            abortTest();
        }
        return maxVolume;
    }

    private void reportResult() {
        int volume = this.currentVolume;
        AppSettings settings = AppSettings.getInstanceOrThrow();
        settings.setStreamVolume(volume, this.volumeDropped, this.hasFailed);
        new LHReport().reportLevelStats(settings);
        new LHReport().reportSystemInfo(settings);
    }

    private boolean isCheckDue() {
        long interval = now() - this.lastCheckTime;
        // With timeFactor 2 a fast check falls due after more than 6000 ms without a warning; the
        // slow threshold is 10000 ms.
        boolean checkDue = this.fastPolling ? interval > 3000L * timeFactor : interval > 5000L * timeFactor;
        if (!this.fastPolling && checkDue) {
            // slow polling: only schedule a recheck, the check itself is not due yet
            this.needsRecheck = true;
            updateTimestamp();
            return false;
        }
        return checkDue;
    }

    /**
     * Each tick either settles and stops when a check is due, or reads the stream, runs the
     * warning logic and writes the new level only if it changed and lies within 0..max.
     */
    private void checkVolume(long millisUntilFinished) {
        if (checkSafeVolume()) {
            stopCountDown();
        } else try {
            Log.d("CountDownTestTimer", "CountDownTestTimer.countDownTestTimerStart.try.audioManager");
            AudioManager audioManager = getAudioManager();
            try {
                Log.d("CountDownTestTimer", "CountDownTestTimer.countDownTestTimerStart.try.streamVolume");
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int newVal = adjustVolume(streamVolume, maxVolume);
                Log.d("CountDownTestTimer", "CountDownTestTimer.countDownTestTimerStart.streamVolume:" + streamVolume + " newVal:" + newVal);
                AppSettings appSet = AppSettings.getInstanceOrThrow();
                appSet.setStreamVolumeMax(maxVolume);
                if (streamVolume != newVal && (newVal <= maxVolume && newVal >= 0)) {
                    try {
                        Log.d("CountDownTestTimer", "CountDownTestTimer.countDownTestTimerStart.setStreamVolume");
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVal, AudioManager.FLAG_SHOW_UI);
                    } catch (RuntimeException e) {
                        abortTest();
                    }
                }
            } catch (RuntimeException e) {
                abortTest();
            }
        } catch (IllegalStateException e) {
            abortTest();
        }
    }

    private void startTest() {
        // A test started again ends the countdown of the one before.
        stopCountDown();
        jSoundTestOn(true);
        this.maxVolume = getMaxVolume();
        this.originalVolume = getCurrentVolume();
        if (this.maxVolume < 0) {
            abortTest();
        } else {
            // beginRunning acts only on state Run, and adjustVolume and checkSafeVolume act only
            // while Running, so a start from another state sets the volume and timer but the ticks
            // change nothing.
            beginRunning();
            setVolume(this.maxVolume);

            // Runs maxVolume × timeFactor × 10 s, ticking every timeFactor s; for max 15 and
            // factor 2 that is 300000 ms and 150 ticks.
            this.countDownTimer = new CountDownTimer(this.maxVolume * timeFactor * 10000L, 1000L * timeFactor) {
                @Override
                public void onTick(long millisUntilFinished) {
                    checkVolume(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    // Reaching the end neither settles nor reports; it only stops the timer and
                    // the native sound flag.
                    stopCountDown();
                }
            };

            this.countDownTimer.start();
        }
    }

    private void setState(TimerState newState) {
        this.state = newState;
    }

    /**
     * Callable when no timer exists; the native sound flag is turned off in every case.
     */
    private void stopCountDown() {
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        jSoundTestOn(false);
    }

    // Milliseconds since the last volume check.
    protected long getTimeSinceCheck() {
        return now() - this.lastCheckTime;
    }

    private void updateTimestamp() {
        this.lastCheckTime = now();
    }

    private long now() {
        // nanoTime is monotonic, so wall-clock changes do not distort the intervals.
        return System.nanoTime() / 1000000;
    }

    /**
     * Double-checked locking on the volatile field; the activity passed on later calls is ignored.
     */
    public static CountDownTestTimer getInstance(CameraBaseActivity currentActivity) {
        if (instance == null) {
            synchronized (CountDownTestTimer.class) {
                if (instance == null) {
                    instance = new CountDownTestTimer(currentActivity);
                }
            }
        }
        return instance;
    }

    private AudioManager getAudioManager() {
        if (this.context != null) {
            return (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        } else {
            return null;
        }
    }

    /**
     * Ends in state Set without reporting, so the next update() treats it like a settled test and
     * returns to Idle.
     */
    private void abortTest() {
        Log.d("CountDownTestTimer", "CountDownTestTimer.countDownTimerTestAbort");
        stopCountDown();
        setTestFinished();
    }

    private void setVolume(int currentVolume) {
        try {
            AudioManager audioManager = getAudioManager();
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            } catch (RuntimeException e) {
                abortTest();
            }
        } catch (IllegalStateException e) {
            abortTest();
        }
    }

    private void setTestFinished() {
        setState(TimerState.CountDownTestTimerStateSet);
        SoundEffects.getInstance().pauseSounds();
        jSoundTestOn(false);
    }

    private void init() {
        setState(TimerState.CountDownTestTimerStateIdle);
        this.needsRecheck = false;
        this.fastPolling = true;
        this.warningsLeft = timeFactor;
        this.safeVolumeReached = false;
        int curVol = AppSettings.getInstanceOrThrow().getStreamVolume();
        setCurrentVolume(curVol);
        updateTimestamp();
    }

    private boolean isVolumeAbove(int volume) {
        return volume > this.currentVolume;
    }

    /**
     * At 15 of 15 with timeFactor 2, three ticks go 2→1, 1→0, then volume 14 with the count back
     * at 2; each warning restarts the quiet stretch. Below the maximum only a pending recheck
     * counts, and at level 1 or 0 it is ignored.
     */
    private int adjustVolume(int volume, int maxVolume) {
        if (this.state == TimerState.CountDownTestTimerStateRunning) {
            if ((this.needsRecheck && volume > 1) || volume == maxVolume) {
                // Clamping keeps the count within 0..timeFactor even if timeFactor changed after
                // it was set.
                if (this.warningsLeft < 0) {
                    this.warningsLeft = 0;
                }
                if (this.warningsLeft > timeFactor) {
                    this.warningsLeft = timeFactor;
                }
                if (this.warningsLeft > 0) {
                    this.warningsLeft--;
                } else {
                    this.warningsLeft = timeFactor;
                    volume--;

                    showToast(String.format(Locale.US, "Volume down to %d of %d", volume, maxVolume));
                }
                updateTimestamp();
            }
            // Every running tick clears the recheck, restores fast polling, records the level and
            // replays the tone, with or without a warning.
            this.needsRecheck = false;
            this.fastPolling = true;
            setCurrentVolume(volume);
            playTestTone();
        }
        return volume;
    }

    private void playTestTone() {
        if (this.state == TimerState.CountDownTestTimerStateRunning) {
            SoundEffects.getInstance().pauseSounds();
            SoundEffects.getInstance().playTestTone();
        }
    }

    private void restart() {
        onVolumeReset(getCurrentVolume());
    }

    /**
     * A negative reading also pauses sounds and turns the native flag off, but the state ends Idle
     * either way, ready for the next markRun.
     */
    private void onVolumeReset(int currentVolume) {
        if (currentVolume < 0) {
            setTestFinished();
        }
        setState(TimerState.CountDownTestTimerStateIdle);
        this.needsRecheck = false;
        this.fastPolling = true;
        updateTimestamp();
    }

    /**
     * Only a marked run is started; clearing the flags keeps a previous run's failure from
     * carrying over.
     */
    private void beginRunning() {
        if (this.state == TimerState.CountDownTestTimerStateRun) {
            setState(TimerState.CountDownTestTimerStateRunning);
            this.hasFailed = false;
            this.volumeDropped = false;
            this.needsRecheck = false;
            this.fastPolling = true;
            this.safeVolumeReached = false;
            updateTimestamp();
        }
    }

    /**
     * For original 10 and max 15, a current level of 12 restores 10, 8 keeps 8, and with original
     * 15 at current 15 it sets 14. Returns true whenever the state is Set, including earlier
     * settles or aborts.
     */
    private boolean checkSafeVolume() {
        if (this.state == TimerState.CountDownTestTimerStateRunning && isCheckDue()) {
            setState(TimerState.CountDownTestTimerStateSet);
            SoundEffects.getInstance().pauseSounds();
            reportResult();
            this.safeVolumeReached = true;
            int volumeToSet = this.originalVolume;
            if (this.currentVolume < this.originalVolume) {
                volumeToSet = this.currentVolume;
            } else if (this.currentVolume == this.maxVolume) {
                volumeToSet = Math.min(this.originalVolume, this.maxVolume - 1);
            }

            setVolume(volumeToSet);

            // The message shows the last tested level, not the restored one.
            showToast(String.format(Locale.US, "Safe volume: %d of %d", this.currentVolume, this.maxVolume));
        }
        return this.state == TimerState.CountDownTestTimerStateSet;
    }

    private int getCurrentVolume() {
        int currentVolume = -1;
        try {
            AudioManager audioManager = getAudioManager();
            try {
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            } catch (RuntimeException e) {
                abortTest();
            }
        } catch (IllegalStateException e) {
            abortTest();
        }

        return currentVolume;
    }

    // Checks also run on the camera frame thread, which has no looper for a Toast.
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setCurrentVolume(int currentVolume) {
        this.currentVolume = currentVolume;
    }

    // A hit during the test means the tone still shakes the phone: step down at the next check.
    protected void onHit() {
        if (this.state == TimerState.CountDownTestTimerStateRunning) {
            this.needsRecheck = true;
        }
    }

    /**
     * volumeDropped marks the run as failed; the recheck makes the next tick count a warning, and
     * slow polling lasts only until that tick, since adjustVolume restores fast polling.
     */
    protected void onSignalLost() {
        if (this.state == TimerState.CountDownTestTimerStateRunning) {
            this.fastPolling = false;
            this.needsRecheck = true;
            this.volumeDropped = true;
        }
    }

    protected boolean isFailed() {
        return this.volumeDropped || this.hasFailed;
    }

    /**
     * Reports level 0 with the current flags, then marks a run for the next update() to start.
     */
    protected void resetTest() {
        this.currentVolume = 0;
        this.warningsLeft = CountDownTestTimer.timeFactor;
        reportResult();
        markRun();
    }

    /**
     * True when either reading fails, the stream is at its maximum or it exceeds the recorded
     * level; as a side effect a running test settles if a check is due.
     */
    protected boolean isVolumeSafe() {
        int volume = getCurrentVolume();
        int maxVolume = getMaxVolume();
        boolean belowMax = false;
        if (volume >= 0 && maxVolume >= 0 && volume < maxVolume) {
            belowMax = true;
        }
        boolean aboveRecorded = isVolumeAbove(volume);
        checkSafeVolume();
        return !belowMax || aboveRecorded;
    }

    protected native void jSoundTestOn(boolean isOn);

    protected boolean isVolumeUnset() {
        int volume = AppSettings.getInstanceOrThrow().getStreamVolume();
        return volume < 0;
    }

    /**
     * Null outside state Set; the fail text appears when volumeDropped or hasFailed is set.
     */
    protected String getStatusText() {
        return this.state == TimerState.CountDownTestTimerStateSet ? isFailed()
                ? this.context.getResources().getString(R.string.CountDownTestTimer_countDownTestResult_fail) :
                this.context.getResources().getString(R.string.CountDownTestTimer_countDownTestResult_completed)
                : null;
    }

    /**
     * checkSafeVolume runs before the branch, so a due settle also happens here; a marked run
     * starts the countdown, otherwise a Set timer, settled or aborted, stops and returns to Idle.
     */
    protected void update() {
        boolean isIdle = isIdle();
        boolean isRun = isRun();
        boolean isRunning = isRunning();
        boolean safeAchieved = checkSafeVolume();

        if (isRun) {
            startTest();
        } else if (safeAchieved) {
            stopCountDown();
            restart();
        }

    }

    protected void markRun() {
        setState(TimerState.CountDownTestTimerStateRun);
    }

    protected boolean isIdle() {
        return this.state == TimerState.CountDownTestTimerStateIdle;
    }

    protected boolean isRun() {
        return this.state == TimerState.CountDownTestTimerStateRun;
    }

    protected boolean isRunning() {
        return this.state == TimerState.CountDownTestTimerStateRunning;
    }

    protected boolean isSet() {
        return this.state == TimerState.CountDownTestTimerStateSet;
    }
}
