/*
 * Presents the free-target practice screen on top of ResultsActivity2. It answers the camera
 * screen's callbacks with per-state hint text, setup images, titles and timeout dialog strings
 * taken from resources. Each refresh first updates the base results. While firing, it then sets
 * the next text for the last shot and reports the shot as scoring or non-scoring; in ceasefire, it
 * builds a summary of time, vital or overlap hits, group and range, and sends a report. A score
 * history created in onCreate holds one value per cleared shot and backs the graph and best-time
 * callbacks, while setHitRect keeps the toolbar and target area sized to the hit box.
 */
package com.brivotec.brivotec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * onCreate passes this object to setCameraCallbacks, so the base camera screen calls back into
 * this class for each state's texts, images and graph data.
 */
public class BrivoTecFreeTargetActivity extends ResultsActivity2 implements CameraBaseActivity.CameraOverlayController {

	/**
	 * Per-shot history behind the graph and best time: clearHitBuffer adds the last shot's
	 * getDiameter value, and resetGraph empties it. It is created in onCreate, so it is null until
	 * then.
	 */
	private ScoreHistory scoreTracker;
	private long elapsedTime;

	/**
	 * Returns null when there is no last shot. It also returns null when the virtual spotter flag
	 * is off and the shot is not off screen. With the flag on, the text is "Vital hit." only when
	 * vital zone tracking is on and the shot is vital; otherwise it is the base class's hit label.
	 */
	private String buildHitMessage() {
		boolean hasHit = super.getLastShot() != null;
		boolean isVitalHit = super.isVitalHit();
		String hitText = null;
		if (hasHit) {
			if (baseSettings.isVirtualSpotterModeOn()) {
				boolean isVitalZone = super.isVitalZoneTracking();
				if (isVitalZone && isVitalHit) {
					hitText = "Vital hit.";
				} else {
					hitText = super.getHitLabel();
				}
			}
			// The off-screen part is added only for a positive distance, and %.0f rounds it, so
			// 12.6 gives "Hit off screen by 13" followed by the unit name.
			float offDistance = super.getOffScreenDistance();
			if (offDistance > 0) {
				String units = super.unitName();
				String offScreenText = String.format(Locale.US, "Hit off screen by %.0f %s.", offDistance, units);
				// With the flag off there is no hit text yet, so the message is the off-screen part
				// alone.
				hitText = (hitText == null) ? offScreenText : String.format(Locale.US, "%s. %s", hitText, offScreenText);
			}
		}
		return hitText;
	}

	/**
	 * Resets the next text to null before building, so a shot with no message never leaves the
	 * previous shot's text in place; only a non-empty message is set.
	 */
	private void updateHitMessage() {
		setNextText(null);
		String hitText = this.buildHitMessage();
		if ((hitText != null) && !hitText.isEmpty()) {
			setNextText(hitText);
		}
	}

	/**
	 * Sets the ceasefire summary as the next text and sends the free-target report. It does
	 * nothing unless a last shot exists, the state is ceasefire and the shot count is above zero.
	 * It is called from refreshHits in ceasefire and from clearHitBuffer.
	 */
	private void sendCeasefireReport() {
		if (super.getLastShot() == null) {
			return;
		}
		if (super.getReadyState() != SessionState.ReadyState.ReadyStateCeasefire) {
			return;
		}
		int shotCount = super.shotCount();
		if (shotCount == 0) {
			return;
		}
		int overlapCount = super.getOverlapCount();
		boolean groupFlag = baseSettings.groupOn;
		String groupText = super.getGroupText();
		String unitText = super.unitName();
		String rangeText = super.getRangeLabel();
		String summary = "";
		// elapsedMinutes and elapsedSeconds come from the base class; when both are null, the time
		// part stays empty.
		if ((elapsedMinutes != null) || (elapsedSeconds != null)) {
			// "Total time 2 minutes, 5.0 seconds.", "Total time 5.0 seconds." or "Total time 2
			// minutes."
			if (elapsedMinutes != null) {
				summary = String.format(Locale.US, "%s %s %s", "Total time", elapsedMinutes, "minutes");
			} else {
				summary = "Total time";
			}
			if (elapsedSeconds != null) {
				summary = String.format(Locale.US, "%s%s %s %s.", summary, (elapsedMinutes != null) ? "," : "", elapsedSeconds, "seconds");
			} else {
				summary = summary + ".";
			}
		}
		// Vital hits take precedence, and overlap hits are reported only when the vital count is
		// zero. For example, 3 vital hits out of 5 shots appends "Vital hits 3 out of 5.".
		int vitalCount = super.countVitalHits();
		if (vitalCount > 0) {
			summary = String.format(Locale.US, "%s %s %d %s %d.", summary, "Vital hits", vitalCount, "out of", shotCount);
		} else if (overlapCount > 0) {
			summary = String.format(Locale.US, "%s %s %d %s %d.", summary, "Overlap Hits", overlapCount, "out of", shotCount);
		}
		// The group part needs the group setting on and both the group and unit texts; a null
		// range label drops the range part.
		if (groupFlag && (groupText != null) && (unitText != null)) {
			summary = String.format(Locale.US, "%s %s %s %s.", summary, "Group", groupText, unitText);
		}
		if (rangeText != null) {
			summary = String.format(Locale.US, "%s %s %s.", summary, "Range", rangeText);
		}
		setNextText(summary);
		// The report goes out right after the summary is set, on every call that passes the three
		// guards.
		LHReport report = new LHReport();
		report.reportFreeTarget(this);
	}

	/**
	 * Scores the shot when it is vital and vital zone tracking is on, or when it is not vital but
	 * overlaps. A vital hit with tracking off is non-scoring even when it overlaps, because the
	 * second test requires a non-vital hit.
	 */
	private void handleFiringEnd() {
		boolean isOverlapHit = super.isOverlapHit();
		boolean isVitalZone = super.isVitalZoneTracking();
		boolean isVitalHit = super.isVitalHit();
		if ((isVitalHit && isVitalZone) || (!isVitalHit && isOverlapHit)) {
			super.onScoringHit();
		} else {
			super.onNonScoringHit();
		}
	}

	@Override
	public String getStateText(SessionState.ReadyState state) {
		boolean skipHints = baseSettings.isSkipHintsEnabled();
		AppSettings.RangeSetupMode rangeSetup = baseSettings.rangeSetup;
		String[] messages = null;
		switch (state) {
		case ReadyStateSetupReload:
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateSetupReload_setupHintsVoiceOver);
			break;
		case ReadyStateSetupReloadWarning:
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateSetupReloadWarning_setupHintsVoiceOver);
			break;
		case ReadyStateSetupTarget:
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateSetupTarget_setupHintsVoiceOver);
			break;
		case ReadyStateSetupTargetWarning:
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateSetupTargetWarning_setupHintsVoiceOver);
			break;
		case ReadyStateCheckLight:
			if (skipHints && (rangeSetup == AppSettings.RangeSetupMode.rangeSetupBasic)) {
				messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateCheckLight_setupHintsVoiceOver_skipHints_basic);
			} else if (skipHints && (rangeSetup == AppSettings.RangeSetupMode.rangeSetupAdvanced)) {
				messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateCheckLight_setupHintsVoiceOver_skipHints_adv);
			} else {
				messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateCheckLight_setupHintsVoiceOver);
			}
			break;
		case ReadyStateCheckLightWarning:
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateCheckLightWarning_setupHintsVoiceOver);
			break;
		case ReadyStateGetReady:
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateGetReady_setupHintsVoiceOver);
			break;
		case ReadyStateFineTune:
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateFineTune_setupHintsVoiceOver);
			break;
		case ReadyStateCountdown:
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateCountdown_setupHintsVoiceOver);
			break;
		case ReadyStateHitReload:
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateHitReload_setupHintsVoiceOver);
			break;
		default:
			break;
		}
		return (messages != null) ? TextUtils.join("\n", messages) : null;
	}

	@Override
	public void setElapsedTime(long newTime) {
		// Stored only; nothing in this class reads elapsedTime back.
		this.elapsedTime = newTime;
	}

	@Override
	public Bitmap getStateImage(SessionState.ReadyState state) {
		// drawable resource ids of the setup images
		Bitmap imgBmp = null;
		if (state == SessionState.ReadyState.ReadyStateSetupTargetWarning) {
			imgBmp = BitmapFactory.decodeResource(getResources(), R.drawable.setup_target_warning);
		} else if (state == SessionState.ReadyState.ReadyStateSetupReloadWarning) {
			imgBmp = BitmapFactory.decodeResource(getResources(), R.drawable.setup_reload_warning);
		} else if (state == SessionState.ReadyState.ReadyStateCheckLightWarning) {
			imgBmp = BitmapFactory.decodeResource(getResources(), R.drawable.setup_check_light_warning);
		} else if (state == SessionState.ReadyState.ReadyStateGetReady) {
			imgBmp = BitmapFactory.decodeResource(getResources(), R.drawable.setup_get_ready);
		}
		return imgBmp;
	}

	@Override
	public void setHitCount(int hitCount) {
	}

	@Override
	public void setOverlayVisible(boolean on) {
		if (this.freeTargetLayout != null) {
			this.freeTargetLayout.setVisibility(on ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * The graph values, the per-index color and the clearing in resetGraph all read and change the
	 * same scoreTracker history.
	 */
	@Override
	public ArrayList<Double> getGraphValues() {
		return scoreTracker.getScores();
	}

	@Override
	public String getSetupTitle(SessionState.ReadyState state) {
		String titleText = null;
		if (state == SessionState.ReadyState.ReadyStateSetupTargetWarning) {
			titleText = getResources().getString(R.string.BrivoTecFreeTargetActivity_ReadyStateSetupTargetWarning_setupTitle);
		} else if (state == SessionState.ReadyState.ReadyStateSetupReloadWarning) {
			AppSettings.RangeSetupMode rangeSetup = baseSettings.rangeSetup;
			if (rangeSetup == AppSettings.RangeSetupMode.rangeSetupBasic) {
				titleText = getResources().getString(R.string.BrivoTecFreeTargetActivity_ReadyStateSetupReloadAreaWarning_setupTitle);
			} else {
				titleText = getResources().getString(R.string.BrivoTecFreeTargetActivity_ReadyStateSetupReloadWarning_setupTitle);
			}
		} else if (state == SessionState.ReadyState.ReadyStateCheckLightWarning) {
			titleText = getResources().getString(R.string.BrivoTecFreeTargetActivity_ReadyStateCheckLightWarning_setupTitle);
		} else if (state == SessionState.ReadyState.ReadyStateGetReady) {
			titleText = getResources().getString(R.string.BrivoTecFreeTargetActivity_ReadyStateGetReady_setupTitle);
		}
		return titleText;
	}

	@Override
	public int getGraphColor(int index) {
		return scoreTracker.getScoreColor(index);
	}

	@Override
	public void resetGraph() {
		scoreTracker.clearScores();
	}

	@Override
	public void setShotCount(int shotCount) {
	}

	@Override
	public void setHitRect(Rect rect) {
		super.setHitRect(rect);
		int boxWidth = rect.right - rect.left;
		int boxHeight = rect.bottom - rect.top;
		reloadLayout.invalidate();
		ImageView imageView = (ImageView) findViewById(R.id.logo_image_view);
		imageView.invalidate();
		toolbarLayout.getLayoutParams().width = boxWidth;
		toolbarTitleView.invalidate();
		toolbarSubtitleView.invalidate();
		int toolbarHeight = toolbarLayout.getLayoutParams().height;
		int mainWidth = reloadLayout.getLayoutParams().width;
		Rect hitRegion = new Rect();
		hitRegion.bottom = rect.bottom;
		hitRegion.left = rect.left;
		hitRegion.top = rect.top + toolbarHeight;
		hitRegion.right = rect.right - mainWidth;
		super.setTargetRect(hitRegion);
		toolbarControlsLayout.getLayoutParams().width = boxWidth;
		super.invalidateViews();
		targetHighlightLayout.getLayoutParams().height = boxHeight - toolbarHeight;
	}

	@Override
	public String getBestTime() {
		return scoreTracker.formatMinScore();
	}

	@Override
	public String getDialogButtonText(SessionState.ReadyState state) {
		return getResources().getString(R.string.BrivoTecFreeTargetActivity_AlertDialogTimeout_positiveButton);
	}

	@Override
	public void refresh() {
	}

	@Override
	public void clearHitBuffer() {
		ShotRecord shot = super.getLastShot();
		if (shot != null) {
			double duration = shot.getDiameter();
			scoreTracker.addScore(duration);
		}
		this.sendCeasefireReport();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.getInstance(this);
		SoundEffects.initialize(this);
		SetupProgress.getInstance(this);
		settings = AppSettings.getInstanceOrThrow();
		shotType = AppSettings.PracticeMode.freeTarget;
		resourceLoader = SetupProgress.requireInstance();
		setCameraCallbacks(this);
		super.setSettings(new FreeTargetSettings(this));
		jPractice(0, baseSettings.rangeSetup.ordinal());
		// The graph callbacks of the first state change read scoreTracker, so it is created first.
		this.scoreTracker = new ScoreHistory(this);
		initializeStateMachine();
		updateSetupPractice();
	}

	@Override
	public void onResume() {
		super.onResume();
		new LHReport().reportShotInfo(this.settings, this.baseSettings);
		new LHReport().reportShotStatus(this.baseSettings);
	}

	@Override
	public void refreshHits() {
		super.updateResults();
		SessionState.ReadyState state = super.getReadyState();
		if (state == SessionState.ReadyState.ReadyStateCommenceFiring) {
			this.updateHitMessage();
			this.handleFiringEnd();
		} else if (state == SessionState.ReadyState.ReadyStateCeasefire) {
			this.sendCeasefireReport();
		}
	}

	@Override
	public String getDialogMessage(SessionState.ReadyState state) {
		String[] messages = null;
		if (state == SessionState.ReadyState.ReadyStateCalibrating) {
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_AlertDialogTimeout_message_ReadyStateCalibrating);
		}
		if (state == SessionState.ReadyState.ReadyStateCheckLight) {
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_AlertDialogTimeout_message_ReadyStateCheckLight);
		}
		if (state == SessionState.ReadyState.ReadyStateFineTune) {
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_AlertDialogTimeout_message_ReadyStateFineTune);
		}
		if (state == SessionState.ReadyState.ReadyStateHitReload) {
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_AlertDialogTimeout_message_ReadyStateHitReload);
		}
		return (messages != null) ? TextUtils.join("\n", messages) : null;
	}

	@Override
	public String getSetupSubtitle(SessionState.ReadyState state) {
		String[] messages = null;
		if (state == SessionState.ReadyState.ReadyStateSetupTargetWarning) {
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateSetupTargetWarning_setupSubtitle);
		} else if (state == SessionState.ReadyState.ReadyStateSetupReloadWarning) {
			AppSettings.RangeSetupMode rangeSetup = baseSettings.rangeSetup;
			if (rangeSetup == AppSettings.RangeSetupMode.rangeSetupBasic) {
				messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateSetupReloadAreaWarning_setupSubtitle);
			} else {
				messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateSetupReloadWarning_setupSubtitle);
			}
		} else if (state == SessionState.ReadyState.ReadyStateCheckLightWarning) {
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateCheckLightWarning_setupSubtitle);
		} else if (state == SessionState.ReadyState.ReadyStateGetReady) {
			messages = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_ReadyStateGetReady_setupSubtitle);
		}
		return (messages != null) ? TextUtils.join("\n", messages) : null;
	}

	@Override
	public String getDialogTitle(SessionState.ReadyState state) {
		String titleText = null;
		if (state == SessionState.ReadyState.ReadyStateCalibrating) {
			titleText = getResources().getString(R.string.BrivoTecFreeTargetActivity_AlertDialogTimeout_Title);
		}
		if (state == SessionState.ReadyState.ReadyStateCheckLight) {
			titleText = getResources().getString(R.string.BrivoTecFreeTargetActivity_AlertDialogTimeout_Title);
		}
		if (state == SessionState.ReadyState.ReadyStateFineTune) {
			titleText = getResources().getString(R.string.BrivoTecFreeTargetActivity_AlertDialogTimeout_Title);
		}
		if (state == SessionState.ReadyState.ReadyStateHitReload) {
			titleText = getResources().getString(R.string.BrivoTecFreeTargetActivity_AlertDialogTimeout_Title);
		}
		return titleText;
	}

	@Override
	public void setState(SessionState.ReadyState state) {
		super.setState(state);
	}

}
