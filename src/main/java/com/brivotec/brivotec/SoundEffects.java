/*
 * Keeps one process-wide SoundPool loaded with short effects and plays them by slot number through
 * named methods. initialize must run first, as the activities' onCreate does; calling getInstance
 * before that reports an error and throws. Every play goes through playSoundAtVolume, which skips
 * playback while muted and records the time, and the delayed variants post to a Handler on the
 * calling thread's looper. The pool and slot array are static, while volume and mute belong to the
 * instance.
 */
package com.brivotec.brivotec;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;

public class SoundEffects {

    // double-checked locking guards the single instance
    private static volatile SoundEffects instance;
    static SoundPool soundPool;
    /**
     * Maps slot numbers to the ids returned by SoundPool.load; play methods pass the slot number,
     * and all 19 slots are filled in the constructor.
     */
    static int[] soundIds;
    private Context context;
    private float volume;
    private boolean muted;
    /**
     * Monotonic millisecond time of the last play that was not muted.
     */
    private long lastPlayTime;

    /**
     * With a null activity neither the pool nor the slots are created. SoundPool loads samples
     * asynchronously, so a play right after construction can be silent until its sample has
     * loaded; at most 10 streams play at once.
     */
    private SoundEffects(Activity activity) {
        // without an activity there is no context and no sounds are loaded
        this.context = activity == null ? null : activity.getApplicationContext();
        if (this.context != null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(10)
                    .build();

            int priority = 1;

            // Every play method addresses a sample by slot number, so each sample must keep its
            // slot.
            soundIds = new int[19];
            soundIds[0] = soundPool.load(context, R.raw.hit1, priority);
            soundIds[1] = soundPool.load(context, R.raw.hit2, priority);
            soundIds[2] = soundPool.load(context, R.raw.hit3, priority);
            soundIds[3] = soundPool.load(context, R.raw.hit4, priority);
            soundIds[4] = soundPool.load(context, R.raw.hit5, priority);
            soundIds[5] = soundPool.load(context, R.raw.shell, priority);
            soundIds[6] = soundPool.load(context, R.raw.shells, priority);
            soundIds[7] = soundPool.load(context, R.raw.reload, priority);
            soundIds[8] = soundPool.load(context, R.raw.dryfire, priority);
            soundIds[9] = soundPool.load(context, R.raw.beep1_02sx2, priority);
            soundIds[11] = soundPool.load(context, R.raw.beep1_025s, priority);
            soundIds[12] = soundPool.load(context, R.raw.test_tone, priority);
            soundIds[13] = soundPool.load(context, R.raw.beep2_025s, priority);
            soundIds[10] = soundPool.load(context, R.raw.beep1_025s, priority);
            soundIds[14] = soundPool.load(context, R.raw.beep2_05s, priority);
            soundIds[15] = soundPool.load(context, R.raw.error, priority);
            soundIds[16] = soundPool.load(context, R.raw.passby, priority);
            soundIds[17] = soundPool.load(context, R.raw.cricets, priority);
            soundIds[18] = soundPool.load(context, R.raw.waterdrop, priority);
            this.volume = 1.0f;
        }
    }

    private void playSound(int soundId) {
        float volume = getVolume();
        playSoundAtVolume(soundId, volume);
    }

    /**
     * Loop 0 plays once and rate 1 is normal speed; both channels get the same volume, in the
     * range 0 to 1.
     */
    private void playSoundAtVolume(int soundId, float volume) {
        if (!muted) {
            int id = soundIds[soundId];
            int loops = 0, rate = 1;
            soundPool.play(id, volume, volume, 1, loops, rate);
            lastPlayTime = currentTimeMillis();
        }
    }

    private long currentTimeMillis() {
        // nanoTime is monotonic rather than wall-clock time, and dividing by 1,000,000 turns
        // nanoseconds into milliseconds.
        long mills = System.nanoTime() / 1000000;
        return mills;
    }

    /**
     * Never creates the instance; until initialize has run, it reports a runtime error and throws.
     */
    protected static SoundEffects getInstance() {
        if (instance == null) {
            new LHReport().reportRuntimeError(2, 1, null);

            throw new RuntimeException("Must run getInstance(Activity activity) before an instance can be obtained");
        }
        return instance;
    }

    /**
     * If an instance exists it will be returned otherwise a new instance will be created
     *
     * @param activity Activity whose application context is used when the instance is created
     * @return Current or newly created instance of sound class
     */
    protected static SoundEffects initialize(Activity activity) {
        if (instance == null) {
            // create a new instance but lock up class to prevent another instance
            // creation at the same time
            synchronized (AppSettings.class) {
                if (instance == null) { // check again because of lock
                    instance = new SoundEffects(activity);
                }
            }
        }
        // The first caller's activity decides the context; later calls return the existing
        // instance and ignore their argument.
        return instance;
    }

    /**
     * Plays hit slot 0 now and the shells slot 1000 ms later.
     */
    protected void playHit1WithDelay() {
        playSound(0);
        playShellsDelayed(1000);
    }

    protected void playHit2WithDelay() {
        playSound(1);
        playShellsDelayed(1000);
    }

    protected void playHit3WithDelay() {
        playSound(2);
        playShellsDelayed(1000);
    }

    protected void playHit4WithDelay() {
        playSound(3);
        playShellsDelayed(1000);
    }

    protected void playReload() {
        playSound(7);
    }

    protected void playDryFire() {
        playSound(8);
    }

    /**
     * new Handler() binds to the calling thread's looper, so this has to be called from a thread
     * that has one, normally the UI thread.
     */
    protected void playShellsDelayed(long millis) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                playSound(6);
            }
        }, millis);
    }

    protected void pauseSounds() {
        // autoPause pauses every active stream in the pool.
        soundPool.autoPause();
    }

    protected float getVolume() {
        return volume;
    }

    protected void setMuted(boolean value) {
        muted = value;
    }

    protected void playBeep1() {
        playSound(9);
    }

    protected void playBeep2With05s() {
        playSound(14);
    }

    protected void playBeep1With025s() {
        playSound(11); // 0.25 s
    }

    protected void playBeep2With025s() {
        playSound(13); // 0.25 s
    }

    protected void playTestTone() {
        playSound(12);
    }

    protected void playError() {
        playSound(15);
    }

    protected void playPassby() { playSound(16); }

    /**
     * Plays at a tenth of the current volume, so 0.1 at the default 1.0; unlike playSound, it
     * reads the field directly.
     */
    protected void playCrickets() { playSoundAtVolume(17, volume / 10.0f); }

    protected void playTap() {
        playSound(18);
    }

    protected void playBeep() {
        playSound(11);
    }

    protected void playLockBeep() {
        playSound(10);
    }

    protected void playCommenceFiring() {
        playSound(9);
    }

    protected void playCeasefire() {
        playSound(14);
    }

    protected void playShot() {
        playSound(4);
    }

    protected void playConfirm() {
        playSound(13);
    }

    protected void playCancel() {
        playSound(16);
    }

    protected void playWarning() {
        playSound(15);
    }

    protected void playPerformanceWarning() {
        playCrickets();
    }

    protected void playNotice() {
        playSound(5);
    }

    /**
     * Posts the same way as playShellsDelayed, playing the notice slot after millis.
     */
    protected void playNotice(long millis) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                playNotice();
            }
        }, millis);
    }
}
