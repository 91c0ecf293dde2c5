/*
 * Drives the voice-over screen against two voices registered with the TextToSpeech shadow. Mute,
 * voice, pitch, speech-rate and restore clicks are checked through the values they save in the
 * AppSettings singleton. The shadow's last spoken text shows when a pending hint is spoken again.
 * onInit is fired by hand after resume, and the voice checks only begin after that call.
 */
package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VoiceOverActivityTest {

    private static final String HINT = "Check the light on the target";

    @Test
    public void voiceOverControlsChangeAndSaveTheVoice() {
        // The voices are registered before the activity exists, so the engine it creates lists
        // both.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-one", Locale.US, 400, 200, false, null));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-two", Locale.UK, 400, 200, false, null));
        ActivityController<VoiceOverActivity> controller = Robolectric.buildActivity(VoiceOverActivity.class).create();
        VoiceOverActivity activity = controller.get();
        activity.setContentView(R.layout.voice_over_layout);
        // the settings singleton outlives a test: start from the defaults
        AppSettings settings = AppSettings.getInstanceOrThrow();
        AppSettings.PracticeMode mode = settings.getPracticeMode();
        settings.setVoiceOverVoice(null);
        settings.setVoiceOverPitch(1.0f);
        settings.setVoiceOverSpeechRate(1.0f);
        // Mute is stored per practice mode, so the test reads the current mode and unmutes that
        // one.
        settings.setSpeakHintsMute(mode, false);
        controller.start().resume();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting SUCCESS lets the activity pick a voice and show the voice name.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TextView voiceName = activity.findViewById(R.id.voiceNameTextView);
        // Whichever voice the activity picked at init is kept as the reference for the
        // previous-button and restore checks.
        String firstVoice = settings.getVoiceOverVoice();
        assertTrue(voiceName.getText().toString().startsWith("Voice 1 of 2"));
        activity.setNextTextPending(HINT);

        // mute, then unmute: the pending hint is spoken again
        activity.findViewById(R.id.voiceOverButton).performClick();
        assertTrue(settings.isSpeakHintsMuted(mode));
        activity.findViewById(R.id.voiceOverButton).performClick();
        assertFalse(settings.isSpeakHintsMuted(mode));
        // Unmuting speaks the pending hint again.
        assertEquals(HINT, shadowOf(tts).getLastSpokenText());

        activity.findViewById(R.id.voiceNextButton).performClick();
        assertTrue(voiceName.getText().toString().startsWith("Voice 2 of 2"));
        assertFalse(firstVoice.equals(settings.getVoiceOverVoice()));
        activity.findViewById(R.id.voicePreviousButton).performClick();
        assertEquals(firstVoice, settings.getVoiceOverVoice());

        // pitch and rate move in steps of 0.1 and stop at 1.5 and 0.5
        activity.findViewById(R.id.pitchUpButton).performClick();
        assertEquals(1.1f, settings.getVoiceOverPitch(), 1e-6);
        // Ten steps down from 1.0 would reach 0.0, but the rate stops after five at 0.5 and the
        // button turns disabled.
        for (int i = 0; i < 10; i++) {
            activity.findViewById(R.id.speechRateDownButton).performClick();
        }
        assertEquals(0.5f, settings.getVoiceOverSpeechRate(), 1e-6);
        assertFalse(activity.findViewById(R.id.speechRateDownButton).isEnabled());
        activity.findViewById(R.id.pitchDownButton).performClick();
        // Pitch goes from 1.1 down to 1.0, and the rate goes from 0.5 up to 0.6.
        activity.findViewById(R.id.speechRateUpButton).performClick();
        assertEquals(1.0f, settings.getVoiceOverPitch(), 1e-6);
        assertEquals(0.6f, settings.getVoiceOverSpeechRate(), 1e-6);

        activity.findViewById(R.id.voiceNextButton).performClick();
        // Restore follows a voice change, so getting firstVoice back shows that it resets the
        // voice as well as the rate.
        activity.findViewById(R.id.voiceRestoreButton).performClick();
        assertEquals(1.0f, settings.getVoiceOverSpeechRate(), 1e-6);
        assertEquals(firstVoice, settings.getVoiceOverVoice());
        assertTrue(activity.findViewById(R.id.speechRateDownButton).isEnabled());
        assertEquals(HINT, shadowOf(tts).getLastSpokenText());
    }
}
