/*
 * Sends an explicit broadcast to AlarmReceiver under Robolectric and checks that handling it
 * creates a media player and leaves that player started.
 */
package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void alarmBroadcastPlaysTheShellsSound() {
        final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // Each data source reports a 200 ms duration and no preparation delay, so the created
        // player can prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        // Idling runs the delivered broadcast before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(created[0]);
        assertEquals(ShadowMediaPlayer.State.STARTED, created[0].getState());
    }
}
