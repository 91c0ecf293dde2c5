/*
 * Base activity that adds spoken hints through Android TextToSpeech, plus an on-screen panel for
 * muting and for changing voice, pitch and speech rate. Subclasses schedule speech with
 * setNextText. The first text becomes pendingUtterance and is spoken after a one-second delay,
 * while text arriving in the meantime waits in queuedUtterance. The utterance listener's onDone
 * clears whichever slot finished and speaks the next one. The resumed flag gates all speech, and
 * onPause also clears both slots, so nothing is heard while the activity is paused. The engine is
 * created in onCreate, views are bound on every onResume, and voice, pitch, rate and the
 * per-practice-mode mute flag live in AppSettings.
 */
package com.brivotec.brivotec;

import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class VoiceOverActivity extends BaseActivity {
    private RelativeLayout voiceOverLayout;
    private ConstraintLayout voiceOverControls;
    private TextView voiceNameView;
    private ImageButton voiceOverButton, pitchDownButton, pitchUpButton;
    private ImageButton speechRateDownButton, speechRateUpButton;
    private ImageButton voicePreviousButton, voiceNextButton, voiceRestoreButton;

    /**
     * Supplies the host whose isVoiceOverOn() setNextText checks after the mute check. While the
     * host is null, that extra check is skipped.
     */
    protected void setSettings(BaseSettings host) {
        mHost = host;
    }
    private BaseSettings mHost;
    private TextToSpeech mTextToSpeech;
    private AppSettings settings;
    /**
     * True from onResume to onPause. speak, speakPending and the onDone continuation all do
     * nothing while it is false, including a delayed speak posted before the pause.
     */
    private boolean resumed;
    /**
     * pendingUtterance is the text being spoken or about to be spoken. queuedUtterance holds one
     * later text, and each newer setNextText call overwrites it, so only the latest waiting text
     * survives.
     */
    private String pendingUtterance, queuedUtterance;
    /**
     * Set by setNextTextPending and heard only when speakPending runs, which happens on unmuting
     * and after each control press.
     */
    private String mNextText; // copied to pendingUtterance by commitNextText()

    /**
     * Runs on every resume, re-finding the views and re-attaching listeners. If the layout lacks
     * the voice-over layout or its controls, it returns early and leaves the button fields null;
     * the setup and update methods then return early for null views. The panel starts invisible
     * until showControls(true).
     */
    private void bindViews() {
        voiceOverLayout = (RelativeLayout) findViewById(R.id.voice_over_layout);
        if (voiceOverLayout == null) {
            return;
        }
        voiceOverControls = (ConstraintLayout) voiceOverLayout.findViewById(R.id.voice_over_controls_layout);
        if (voiceOverControls == null) {
            return;
        }
        voiceOverControls.setVisibility(View.INVISIBLE);
        voiceNameView = (TextView) voiceOverControls.findViewById(R.id.voiceNameTextView);
        setupVoiceOverButton();
        setupPitchDownButton();
        setupPitchUpButton();
        setupSpeechRateDownButton();
        setupSpeechRateUpButton();
        setupVoicePreviousButton();
        setupVoiceNextButton();
        setupVoiceRestoreButton();
    }

    /**
     * Replaces the pending text with mNextText, even when mNextText is null.
     */
    private void commitNextText() {
        pendingUtterance = mNextText;
    }
    /**
     * Schedules text to be spoken. When isVoiceOverMuted() is true, or the text is null, any
     * current speech is stopped and both pending and queued text are cleared. This is why
     * cancelSpeech and clearPending pass null.
     */
    protected void setNextText(String text) {
        if (isVoiceOverMuted() || text == null || !canShowVoiceOver()) {
            stopSpeaking();
            return;
        }
        // Without a host settings object the mute flag alone decides.
        if (mHost != null && !mHost.isVoiceOverOn()) {
            return;
        }
        if (pendingUtterance != null && pendingUtterance.equals(text)) {
            return; // Already speaking this
        }
        // Only an idle state starts a delayed speak. Example: setNextText("A") then
        // setNextText("B") within a second leaves A pending, spoken after the delay, and B queued,
        // spoken from onDone once A finishes. The Handler posts to the looper of the thread that
        // calls this method.
        if (pendingUtterance == null) {
            pendingUtterance = text;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    speak(text);
                }
            }, 1000);
        } else {
            // A newer call replaces any text already queued, and the queued text is not spoken
            // here.
            queuedUtterance = text;
        }
    }

    /**
     * Does nothing before the engine exists or while paused. Empty text, or isVoiceOverMuted()
     * being true, stops speech instead of speaking.
     */
    private void speak(String text) {
        if (mTextToSpeech == null)
            return;

        if (!resumed)
            return;

        if (text == null || text.isEmpty() || isVoiceOverMuted()) {
            stopSpeaking();
            return;
        }

        // Speech volume follows the SoundEffects volume at the moment of speaking.
        Bundle ttsParams = new Bundle();
        ttsParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, SoundEffects.getInstance().getVolume());

        // Text longer than the engine's limit is cut to its first maxLength characters; for
        // example, 4100 characters against a 4000 limit speaks the first 4000. The speak call
        // below uses QUEUE_FLUSH, which interrupts anything the engine is currently saying.
        int maxLength = TextToSpeech.getMaxSpeechInputLength();
        String spokenText = text;
        if (text.length() > maxLength) {
            spokenText = text.substring(0, maxLength);
        }
        // The full text serves as utterance id so onDone can match it
        mTextToSpeech.speak(spokenText, TextToSpeech.QUEUE_FLUSH, ttsParams, text);
    }

    /**
     * Speaks mNextText at once as the new pending text, with no delay and no host check, so the
     * user hears the result of a settings change. When mNextText is null, speak stops speaking and
     * clears both slots instead.
     */
    private void speakPending() {
        if (!resumed)
            return;

        commitNextText();
        speak(pendingUtterance);
    }

    /**
     * Starts from the engine's default voice and switches to the first English voice whose name
     * contains "en-us" or "en-US", in the order getEnglishVoices returns them. The choice is saved
     * and applied only when settings exists. Without an engine, only the label is refreshed.
     */
    private void selectDefaultVoice() {
        if (mTextToSpeech != null) {
            Voice newVoice = mTextToSpeech.getDefaultVoice();
            ArrayList<Voice> enVoices = getEnglishVoices();
            if (!enVoices.isEmpty()) {
                for (Voice voice : enVoices) {
                    String name = voice.getName();
                    if (name != null && (name.contains("en-us") || name.contains("en-US"))) {
                        newVoice = voice;
                        break;
                    }
                }
            }

            if (settings != null) {
                String name = newVoice.getName();
                settings.setVoiceOverVoice(name);
                mTextToSpeech.setVoice(newVoice);
            }
        }
        updateVoiceName();
    }

    /**
     * Called from onInit once the engine is ready. With no English voices, it returns and the
     * engine keeps its current voice. It falls back to selectDefaultVoice when no name is saved,
     * or when the saved voice is not among the installed English voices.
     */
    private void restoreSavedVoice() {
        ArrayList<Voice> enVoices = getEnglishVoices();
        if (enVoices.isEmpty()) {
            return;
        }

        String savedVoice = settings.getVoiceOverVoice();
        int savedIndex = -1;

        if (savedVoice != null) {
            for (int i = 0; i < enVoices.size(); i++) {
                Voice voice = enVoices.get(i);
                if (savedVoice.equals(voice.getName())) {
                    mTextToSpeech.setVoice(voice);
                    savedIndex = i;
                    break;
                }
            }
        }

        if (savedIndex >= 0) {
            updateVoiceName();
        } else {
            selectDefaultVoice();
        }
    }

    /**
     * Moves one step from the engine's current voice within the English list, with no wrap-around
     * at either end. If the current voice is not in the list, nothing changes and the result is
     * false.
     */
    private boolean selectAdjacentVoice(boolean forward) {
        ArrayList<Voice> options = getEnglishVoices();
        if (options.isEmpty()) {
            updateVoiceName();
            return false;
        }
        Voice ttsVoice = mTextToSpeech.getVoice();
        String voiceName = ttsVoice != null ? ttsVoice.getName() : null;

        int foundIndex = -1;
        Voice foundVoice = null;
        int cur = 0;
        while (cur < options.size()) {
            Voice candidate = options.get(cur);
            String candidateName = null;
            if (candidate != null) {
                candidateName = candidate.getName();
            }
            // Stepping backward is refused at index 0 and stepping forward at the last index, so
            // foundVoice stays null at the ends.
            boolean matches = candidateName != null && candidateName.equals(voiceName);
            if (!forward && matches && cur > 0) {
                foundIndex = cur - 1;
                foundVoice = options.get(foundIndex);
                break;
            }
            if (forward && matches && cur < options.size() - 1) {
                foundIndex = cur + 1;
                foundVoice = options.get(foundIndex);
                break;
            }
            ++cur;
        } // end while

        if (foundVoice != null) {
            mTextToSpeech.setVoice(foundVoice);
            settings.setVoiceOverVoice(foundVoice.getName());
        }

        // Example with voices [A, B, C]. Backward from B selects A and returns false, because
        // foundIndex is 0, which disables the previous button. Forward from B selects C and
        // returns true. Only the next forward press, which finds no voice after C, returns false.
        boolean success = foundIndex > 0 && foundIndex < options.size();
        updateVoiceName();
        return success;
    }

    /**
     * Builds a label such as "Voice 3 of 5" followed by the current voice's locale display name.
     * The label is empty when there are no English voices. A current voice missing from the list
     * gives index -1, shown as "Voice 0 of n".
     */
    private void updateVoiceName() {
        if (voiceNameView == null) {
            return;
        }

        ArrayList<Voice> options = getEnglishVoices();
        String voiceText = "";

        if (!options.isEmpty()) {
            Voice ttsVoice = mTextToSpeech.getVoice();
            int index = options.indexOf(ttsVoice);
            String voiceName = ttsVoice.getLocale().getDisplayName();
            voiceText = String.format(Locale.US, "Voice %d of %d\n%s", index + 1, options.size(), voiceName);
        }

        voiceNameView.setText(voiceText);
    }

    /**
     * Clears both slots before stopping, so an onDone from the interrupted utterance finds nothing
     * to continue with.
     */
    private void stopSpeaking() {
        pendingUtterance = null;
        queuedUtterance = null;

        if (mTextToSpeech != null && mTextToSpeech.isSpeaking()) {
            mTextToSpeech.stop();
        }
    }

    protected boolean isSpeaking() {
        return mTextToSpeech != null && mTextToSpeech.isSpeaking();
    }

    protected void cancelSpeech() {
        setNextText(null);
    }

    /**
     * Stores text without speaking it. Nothing is heard until speakPending runs.
     */
    protected void setNextTextPending(String text) {
        mNextText = text;
    }

    protected boolean hasPendingText() {
        return pendingUtterance != null;
    }

    protected void clearPending() {
        setNextText(null);
    }

    /**
     * The stored flag is a mute flag kept per practice mode, so true means voice-over is silenced.
     * isVoiceOverMuted() therefore returns true when muted.
     */
    protected void setVoiceOverMuted(boolean muted) {
        settings.setSpeakHintsMute(settings.getPracticeMode(), muted);
    }

    private void unmuteVoiceOver() {
        setVoiceOverMuted(false);
        updateVoiceOverIcon();
    }

    protected boolean isVoiceOverMuted() {
        return settings.isSpeakHintsMuted(settings.getPracticeMode());
    }

    /**
     * Unmuting must come before speakPending, because speak stops instead of speaking while muted.
     * Unmuting also shows the controls. Muting stops speech and hides the panel.
     */
    private void toggleVoiceOver() {
        boolean showSettings;
        if (isVoiceOverMuted()) {
            unmuteVoiceOver();
            speakPending();
            showSettings = true;
        } else {
            muteVoiceOver();
            showSettings = false;
        }
        showControls(showSettings);
    }

    /**
     * Stops speech and clears both slots first, then stores the mute flag and swaps the icon.
     */
    private void muteVoiceOver() {
        clearPending();
        setVoiceOverMuted(true);
        updateVoiceOverIcon();
    }

    /**
     * Engine setup is asynchronous. Pitch, rate, the progress listener and the saved voice are
     * applied in onInit only when initialisation succeeds and settings exists. onInit reads the
     * mTextToSpeech field assigned by the constructor call at the end of this method.
     */
    private void initTextToSpeech() {
        TextToSpeech.OnInitListener listener =
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(final int status) {
                        if (status == TextToSpeech.SUCCESS && settings != null) {
                            mTextToSpeech.setLanguage(Locale.US);
                            mTextToSpeech.setPitch(settings.getVoiceOverPitch());
                            mTextToSpeech.setSpeechRate(settings.getVoiceOverSpeechRate());
                            mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String s) {
                                }
                                @Override
                                public void onDone(String s) {
                                    // The id is the full text that speak passed, so truncated
                                    // speech still matches its slot. Example: with A pending and B
                                    // queued, A finishing clears pending and speaks B; B finishing
                                    // clears queued and nothing follows.
                                    if (s.equals(pendingUtterance)) {
                                        pendingUtterance = null;
                                    }
                                    if (s.equals(queuedUtterance)) {
                                        queuedUtterance = null;
                                    }
                                    if (resumed) {
                                        if (pendingUtterance != null) {
                                            speak(pendingUtterance);
                                        } else if (queuedUtterance != null) {
                                            speak(queuedUtterance);
                                        }
                                    }
                                }
                                @Override
                                public void onError(String s) {
                                    // Drops only the pending text. A queued text stays until a
                                    // later onDone or stopSpeaking.
                                    pendingUtterance = null;
                                }
                            });
                            // Runs after setLanguage, so a saved or default voice overrides the
                            // voice that the language choice picked.
                            restoreSavedVoice();
                        }
                    }
                };
        mTextToSpeech = new TextToSpeech(getApplicationContext(), listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings must be set before initTextToSpeech, because onInit skips all configuration
        // while it is null.
        settings = AppSettings.getInstance(this);
        initTextToSpeech();
    }

    @Override
    public void onDestroy() {
        // Stops speech and clears the slots before shutdown releases the engine.
        stopSpeaking();
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cleared before stopping, so a delayed speak or an onDone arriving afterwards does not
        // start new speech.
        resumed = false;
        stopSpeaking();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views are re-bound before resumed is set, so control state reflects the current settings
        // on each return.
        bindViews();
        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private boolean canShowVoiceOver() {
        return true;
    }

    /**
     * Posts to the UI thread. While shown, the button is tinted white or black on a transparent
     * background.
     */
    protected void updateVoiceOverButtonVisibility(final boolean white) {
        if (voiceOverButton == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (canShowVoiceOver()) {
                    voiceOverButton.setVisibility(View.VISIBLE);
                    if (white) {
                        voiceOverButton.setColorFilter(getResources().getColor(R.color.colorWhite));
                    } else {
                        voiceOverButton.setColorFilter(getResources().getColor(R.color.colorBlack));
                    }
                    voiceOverButton.setBackgroundColor(getResources().getColor(R.color.transparent));
                } else {
                    voiceOverButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The icon update and the visibility update are each posted separately to the UI thread.
     */
    protected void refreshVoiceOverUi(final boolean white) {
        runOnUiThread(new Runnable() {
            public void run() {
                VoiceOverActivity.this.updateVoiceOverIcon();
            }
        });
        updateVoiceOverButtonVisibility(white);
    }


    private void updateVoiceOverIcon() {
        if (voiceOverButton == null) {
            return;
        }

        // Drawable resources for the muted and the active voice-over icon
        if (isVoiceOverMuted()) {
            voiceOverButton.setImageResource(R.drawable.voice_over_off);
        } else {
            voiceOverButton.setImageResource(R.drawable.voice_over_on);
        }
    }

    /**
     * Each press plays the dry-fire sound, then toggles mute.
     */
    private void setupVoiceOverButton() {
        if (voiceOverLayout == null) {
            return;
        }

        voiceOverButton = (ImageButton) voiceOverLayout.findViewById(R.id.voiceOverButton);
        voiceOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserAction();
                toggleVoiceOver();
            }
        });
        updateVoiceOverIcon();
    }

    /**
     * Hides the button and fades it back to full alpha over 100 ms after a 250 ms delay. Each call
     * restarts the fade from alpha 0.
     */
    private void animateButton(ImageButton button) {
        if (button == null) {
            return;
        }
        button.clearAnimation();
        button.setAlpha(0.0f);
        button.animate()
                .setStartDelay(250)
                .setDuration(100)
                .alpha(1.0f)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {}
                })
                .start();
    }

    private void setupVoiceNextButton() {
        if (voiceOverControls == null) {
            return;
        }
        voiceNextButton = (ImageButton) voiceOverControls.findViewById(R.id.voiceNextButton);

        // A forward step always leaves a voice behind it, so the previous button is re-enabled
        // first. The next button is disabled and dimmed to 0.2 alpha when selectAdjacentVoice
        // reports false. speakPending then lets the user hear the new voice.
        voiceNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserAction();
                showControls(true);
                voicePreviousButton.setEnabled(true);
                voicePreviousButton.setAlpha(1.0f);
                boolean selectedVoice = selectAdjacentVoice(true);
                if (!selectedVoice) {
                    voiceNextButton.setEnabled(false);
                    voiceNextButton.setAlpha(0.2f);
                } else {
                    animateButton(voiceNextButton);
                }
                speakPending();
            }
        });
    }

    private void setupVoicePreviousButton() {
        if (voiceOverControls == null) {
            return;
        }
        voicePreviousButton = (ImageButton) voiceOverControls.findViewById(R.id.voicePreviousButton);

        // Mirrors the next button: it re-enables next, steps backward, and disables itself when
        // selectAdjacentVoice returns false. Per the trace in selectAdjacentVoice, that includes
        // landing on the first voice.
        voicePreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserAction();
                showControls(true);
                voiceNextButton.setEnabled(true);
                voiceNextButton.setAlpha(1.0f);
                boolean selectedVoice = selectAdjacentVoice(false);
                if (!selectedVoice) {
                    voicePreviousButton.setEnabled(false);
                    voicePreviousButton.setAlpha(0.2f);
                } else {
                    animateButton(voicePreviousButton);
                }
                speakPending();
            }
        });
    }

    private void setupVoiceRestoreButton() {
        if (voiceOverControls == null) {
            return;
        }
        voiceRestoreButton = (ImageButton) voiceOverControls.findViewById(R.id.voiceRestoreButton);

        voiceRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserAction();
                showControls(true);
                animateButton(voiceRestoreButton);
                // Resets rate and pitch to 1.0 and hands the engine the values returned by the
                // settings setters. It then picks the default voice and speaks again.
                mTextToSpeech.setSpeechRate(settings.setVoiceOverSpeechRate(1.0f));
                mTextToSpeech.setPitch(settings.setVoiceOverPitch(1.0f));
                selectDefaultVoice();
                speakPending();

                float pitch = settings.getVoiceOverPitch();
                // Enabled states are recomputed by exact comparison with the 0.5 and 1.5 limits.
                // After the reset to 1.0, all four step buttons end up enabled, as do both voice
                // buttons.
                if (pitch == 0.5f) {
                    pitchDownButton.setEnabled(false);
                    pitchDownButton.setAlpha(0.2f);
                } else {
                    pitchDownButton.setEnabled(true);
                    pitchDownButton.setAlpha(1.0f);
                }
                if (pitch == 1.5f) {
                    pitchUpButton.setEnabled(false);
                    pitchUpButton.setAlpha(0.2f);
                } else {
                    pitchUpButton.setEnabled(true);
                    pitchUpButton.setAlpha(1.0f);
                }
                float speechRate = settings.getVoiceOverSpeechRate();
                if (speechRate == 0.5f) {
                    speechRateDownButton.setEnabled(false);
                    speechRateDownButton.setAlpha(0.2f);
                } else {
                    speechRateDownButton.setEnabled(true);
                    speechRateDownButton.setAlpha(1.0f);
                }
                if (speechRate == 1.5f) {
                    speechRateUpButton.setEnabled(false);
                    speechRateUpButton.setAlpha(0.2f);
                } else {
                    speechRateUpButton.setEnabled(true);
                    speechRateUpButton.setAlpha(1.0f);
                }
                voicePreviousButton.setEnabled(true);
                voiceNextButton.setEnabled(true);
                voicePreviousButton.setAlpha(1.0f);
                voiceNextButton.setAlpha(1.0f);
            }
        });
    }

    private void setupPitchUpButton() {
        if (voiceOverControls == null) {
            return;
        }
        pitchUpButton = (ImageButton) voiceOverControls.findViewById(R.id.pitchUpButton);

        // At setup, a stored pitch already at or above 1.5 disables the button without dimming it.
        float pitch = settings.getVoiceOverPitch();
        if (pitch >= 1.5f) {
            pitchUpButton.setEnabled(false);
        }
        pitchUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserAction();
                showControls(true);
                float pitch = settings.getVoiceOverPitch();
                pitchDownButton.setEnabled(true);
                pitchDownButton.setAlpha(1.0f);

                // Each press adds 0.1 to the stored pitch. The setter's returned value is applied
                // to the engine and checked against 1.5, where the button is disabled and dimmed.
                pitch = settings.setVoiceOverPitch(pitch + 0.1f);
                mTextToSpeech.setPitch(pitch);
                speakPending();

                if (pitch >= 1.5f) {
                    pitchUpButton.setEnabled(false);
                    pitchUpButton.setAlpha(0.2f);
                } else {
                    animateButton(pitchUpButton);
                }
            }
        });
    }

    private void setupPitchDownButton() {
        if (voiceOverControls == null) {
            return;
        }
        pitchDownButton = (ImageButton) voiceOverControls.findViewById(R.id.pitchDownButton);

        float pitch = settings.getVoiceOverPitch();
        if (pitch <= 0.5f) {
            pitchDownButton.setEnabled(false);
        }
        pitchDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserAction();
                showControls(true);
                float pitch = settings.getVoiceOverPitch();
                pitchUpButton.setEnabled(true);
                pitchUpButton.setAlpha(1.0f);

                // Each press subtracts 0.1. The setter's returned value goes to the engine and is
                // checked against the lower limit of 0.5.
                pitch = settings.setVoiceOverPitch(pitch - 0.1f);
                mTextToSpeech.setPitch(pitch);
                speakPending();

                if (pitch <= 0.5f) {
                    pitchDownButton.setEnabled(false);
                    pitchDownButton.setAlpha(0.1f);
                } else {
                    animateButton(pitchDownButton);
                }
            }
        });
    }

    private void setupSpeechRateUpButton() {
        if (voiceOverControls == null) {
            return;
        }
        speechRateUpButton = (ImageButton) voiceOverControls.findViewById(R.id.speechRateUpButton);

        float speechRate = settings.getVoiceOverSpeechRate();
        if (speechRate >= 1.5f) {
            speechRateUpButton.setEnabled(false);
        }
        speechRateUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserAction();
                showControls(true);
                float speechRate = settings.getVoiceOverSpeechRate();
                speechRateDownButton.setEnabled(true);
                speechRateDownButton.setAlpha(1.0f);

                // Same stepping as pitch: plus 0.1 per press, with the returned rate applied and
                // the button disabled at 1.5 or above.
                speechRate = settings.setVoiceOverSpeechRate(speechRate + 0.1f);
                mTextToSpeech.setSpeechRate(speechRate);
                speakPending();

                if (speechRate >= 1.5f) {
                    speechRateUpButton.setEnabled(false);
                    speechRateUpButton.setAlpha(0.2f);
                } else {
                    animateButton(speechRateUpButton);
                }
            }
        });
    }

    private void setupSpeechRateDownButton() {
        if (voiceOverControls == null) {
            return;
        }
        speechRateDownButton = (ImageButton) voiceOverControls.findViewById(R.id.speechRateDownButton);

        float speechRate = settings.getVoiceOverSpeechRate();
        if (speechRate <= 0.5f) {
            speechRateDownButton.setEnabled(false);
        }
        speechRateDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserAction();
                showControls(true);
                float speechRate = settings.getVoiceOverSpeechRate();
                speechRateUpButton.setEnabled(true);
                speechRateUpButton.setAlpha(1.0f);

                // Minus 0.1 per press, with the button disabled once the returned rate reaches 0.5
                // or below.
                speechRate = settings.setVoiceOverSpeechRate(speechRate - 0.1f);
                mTextToSpeech.setSpeechRate(speechRate);
                speakPending();

                if (speechRate <= 0.5f) {
                    speechRateDownButton.setEnabled(false);
                    speechRateDownButton.setAlpha(0.2f);
                } else {
                    animateButton(speechRateDownButton);
                }
            }
        });
    }
    /**
     * Builds a fresh list on every call from the engine's voices whose names contain "en-". Any
     * Throwable from getVoices yields an empty list. The list order follows the set's iteration
     * order, and that order drives both "Voice n of m" and previous/next stepping.
     */
    private ArrayList<Voice> getEnglishVoices() {
        ArrayList<Voice> en = new ArrayList<Voice>();
        if (mTextToSpeech == null) {
            return en;
        }

        Set<Voice> voicesSet = null;
        try {
            voicesSet = mTextToSpeech.getVoices();
        } catch (Throwable t) {
            return en;
        }

        if (voicesSet == null || voicesSet.isEmpty()) {
            return en;
        }

        for (Voice voice : voicesSet) {
            String name = voice.getName();
            if (name.contains("en-")) {
                en.add(voice);
            }
        }
        return en;
    }

    /**
     * Plays the dry-fire sound on every control press, going through SoundEffects.initialize with
     * this activity.
     */
    private void onUserAction() {
        SoundEffects.initialize(this).playDryFire();
    }

    protected void showControls(boolean visible) {
        if (voiceOverControls == null) {
            return;
        }

        // While muted, the panel is always hidden, whatever the caller asked for.
        if (isVoiceOverMuted()) {
            visible = false;
        }

        voiceOverControls.clearAnimation();
        if (visible) {
            voiceOverControls.setVisibility(View.VISIBLE);
            voiceOverControls.setAlpha(1.0f);
            // Shows the panel at full alpha, then fades it to 0 over one second after five
            // seconds. The panel stays VISIBLE at alpha 0, and each control press calls
            // showControls(true) again, which restores full alpha and restarts the timer.
            voiceOverControls.animate()
                    .setStartDelay(5000)
                    .setDuration(1000)
                    .alpha(0.0f)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                        }
                    })
                    .start();
        } else {
            voiceOverControls.setVisibility(View.INVISIBLE);
        }
    }

}
