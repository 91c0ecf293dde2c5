/*
 * Runs quick-hit practice as a variant of the Top Score screen: it reuses the parent's flow, shows
 * only the score and time rows, and announces each shot. After the parent handles a refresh in
 * commence firing or ceasefire, and whenever a state change lands in ceasefire, it sets the next
 * text to the last shot's getDiameter value in seconds with its ring and clock. It then sends the
 * quick-hit report.
 */
package com.brivotec.brivotec;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

public class BrivoTecQuickHitActivity extends BrivoTecTopScoreActivity {

	/**
	 * Does nothing without a last shot. A 10 X flag wins over ring 10, and ring 0 gives "0" with
	 * no clock. For example, value 1.234, ring 7, clock 3 and no range label give "1.23 second, 7,
	 * 3 o'clock.".
	 */
	private void announceTotals() {
		ShotRecord shot = super.getLastShot();
		if (shot == null) {
			return;
		}
		ShotRecord.HitFlags hitFlags = shot.getHitFlags();
		int ring = hitFlags.ring;
		boolean isTenX = hitFlags.tenX;
		int clock = hitFlags.clock;
		String hitText;
		if (isTenX) {
			hitText = "10 X";
		} else if (ring == 10) {
			hitText = "10";
		} else if (ring == 0) {
			hitText = "0";
		} else {
			hitText = String.format(Locale.US, "%d, %d %s", ring, clock, "o'clock");
		}
		double duration = shot.getDiameter();
		String announcement = String.format(Locale.US, "%.2f %s", duration, "second");
		announcement = String.format(Locale.US, "%s, %s.", announcement, hitText);
		String rangeText = super.getRangeLabel();
		if (rangeText != null) {
			announcement = String.format(Locale.US, "%s %s %s.", announcement, "Range", rangeText);
		}
		setNextText(announcement);
		LHReport report = new LHReport();
		report.reportQuickHit(this);
	}

	@SuppressLint("DefaultLocale")
	protected String formatScoreText() {
		ShotRecord shot = super.getLastShot();
		String durationText = "-1";
		if (shot != null) {
			double duration = shot.getDiameter();
			durationText = String.format(Locale.US, "%.2f", duration);
		}
		return durationText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.getInstance(this);
		SoundEffects.initialize(this);
		SetupProgress.getInstance(this);
		resourceLoader = SetupProgress.requireInstance();
		setCameraCallbacks(this);
		settings = AppSettings.getInstanceOrThrow();
		// The screen's own mode, so that Top Score's ceasefire summary and report stay silent here.
		shotType = AppSettings.PracticeMode.quickHit;
		super.setSettings(new QuickHitSettings(this));
		jPractice(3, baseSettings.rangeSetup.ordinal());
		scoreLayout.setVisibility(View.VISIBLE);
		timeLayout.setVisibility(View.VISIBLE);
		scoreTotalLayout.setVisibility(View.GONE);
		hitsLayout.setVisibility(View.GONE);
		groupLayout.setVisibility(View.GONE);
		initializeStateMachine();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppSettings.PracticeMode targetType = baseSettings.targetType;
		if (targetType == AppSettings.PracticeMode.quickHit) {
			new LHReport().reportShotInfo(this.settings, this.baseSettings);
			new LHReport().reportShotTimer(this.baseSettings);
		}
	}

	@Override
	public void refreshHits() {
		super.refreshHits();
		SessionState.ReadyState state = super.getReadyState();
		switch (state) {
		case ReadyStateCommenceFiring:
		case ReadyStateCeasefire: {
			this.announceTotals();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void setState(SessionState.ReadyState state) {
		super.setState(state);
		SessionState.ReadyState currentState = getReadyState();
		switch (currentState) {
		case ReadyStateCeasefire: {
			this.announceTotals();
			break;
		}
		default:
			break;
		}
	}

}
