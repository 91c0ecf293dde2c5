/*
 * Plays the raw sound resource shells whenever a broadcast reaches this receiver, and logs each
 * call.
 */
package com.brivotec.brivotec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlarmReceiver", "AlarmReceiver.onReceive");
        // MediaPlayer.create gives one new player per broadcast; it is released once played.
        MediaPlayer mp = MediaPlayer.create(context, R.raw.shells);
        // Release happens only in this completion callback, so the player's resources stay held
        // until playback reaches its end.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }
}
