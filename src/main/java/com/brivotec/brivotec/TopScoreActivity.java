/*
 * Drives the score panel laid over the camera view for a top-score drill. setState and
 * refreshScreen post their work to the UI thread. When firing starts, the panel and the score
 * flash appear, and refreshAll redraws every column from the base class's last shot, shot count,
 * total, X count, overlap count and group text. Each update shows its value and hides the view
 * when the value is null or not positive. onCreate must run first, because it installs
 * TopScoreSettings and binds every view field the update methods use.
 */
package com.brivotec.brivotec;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class TopScoreActivity extends CameraActivity {

    private ConstraintLayout scoreFlashLayout;
    private TextView scoreFlashTextView;
    private TextView targetSizeTextView;
    /**
     * Set only by showTargetSize. While it is null, updateTopScoreFlash never shows the big score
     * flash.
     */
    private String targetSizeText;
    /**
     * Container for all score columns and the flash. updateReadyState shows it or hides it.
     */
    protected ConstraintLayout topScoreLayout;
    protected ConstraintLayout hitsLayout;
    protected ConstraintLayout scoreLayout;
    protected ConstraintLayout timeLayout;
    protected ConstraintLayout scoreTotalLayout;
    protected ConstraintLayout groupLayout;
    protected TextView hitsValueTextView;
    protected TextView hitsSubValueTextView;
    protected TextView scoreValueTextView;
    protected TextView scoreSubValueTextView;
    private ImageView scoreValueImageView;
    protected TextView timeValueTextView;
    protected TextView timeSubValueTextView;
    protected TextView totalValueTextView;
    private TextView totalSubValueTextView;
    protected TextView groupValueTextView;
    protected TextView groupSubtitleTextView;

    /**
     * Shows the overlap count as a "+N" sub-value under hits; two overlapping shots give "+2", and
     * zero hides it.
     */
    @SuppressLint("DefaultLocale")
    private void updateBonusView() {
        int bonus = getOverlapCount();
        if (bonus > 0) {
            hitsSubValueTextView.setVisibility(View.VISIBLE);
            hitsSubValueTextView.setText(String.format(Locale.US, "+%d", bonus));
        } else {
            hitsSubValueTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The group column shows only when grouping is on in settings and at least two shots exist.
     * Otherwise it is set INVISIBLE, so it keeps its space, unlike the other columns, which go
     * GONE.
     */
    private void updateGroupView() {
        int hits = super.shotCount();
        boolean hiddenGroupColumn = !baseSettings.isGroupOn()
                || hits < 2;
        if (!hiddenGroupColumn) {
            groupLayout.setVisibility(View.VISIBLE);
            String value = super.getGroupText();
            groupValueTextView.setVisibility(View.VISIBLE);
            groupValueTextView.setText(value);
            String subtitle = super.unitLabel();
            groupSubtitleTextView.setVisibility(View.VISIBLE);
            groupSubtitleTextView.setText(subtitle);
        } else {
            groupLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void updateHitsView() {
        int hits = shotCount();
        if (hits > 0) {
            hitsValueTextView.setVisibility(View.VISIBLE);
            hitsValueTextView.setText(String.valueOf(hits));
        } else {
            hitsValueTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The direction arrow appears only for rings 1 to 9; ring 10, ring 0 and no shot at all hide
     * it.
     */
    private void updateTargetIndicator() {
        boolean showDirection = false;
        float imageRotation = 0.0f;
        ShotRecord shotInfo = getLastShot();
        if (shotInfo != null) {
            int shotValue = shotInfo.getHitFlags().ring;
            int clock = shotInfo.getHitFlags().clock;
            if (shotValue < 10 && shotValue > 0) {
                showDirection = true;
                // 30 degrees per clock position, starting at 12 o'clock
                imageRotation = clock * 30 - 90.0f;
            }
        }
        if (showDirection) {
            scoreValueImageView.setRotation(imageRotation);
        }
        // INVISIBLE keeps the arrow's last rotation until a new shot sets it again.
        scoreValueImageView.setVisibility(showDirection ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Switches on the current ready state. Commence-firing shows the panel and flash and redraws.
     * Countdown, ceasefire and reloading hide only the flash and leave the panel as it is. Any
     * other state hides the whole panel, flash included, since the flash sits inside it.
     */
    private void updateReadyState(SessionState.ReadyState state) {
        switch (getReadyState()) {
            case ReadyStateCommenceFiring:
                topScoreLayout.setVisibility(View.VISIBLE);
                scoreFlashLayout.setVisibility(View.VISIBLE);
                refreshScreen();
                break;
            case ReadyStateCountdown:
            case ReadyStateCeasefire:
            case ReadyStateReloading:
                scoreFlashLayout.setVisibility(View.INVISIBLE);
                break;
            default:
                topScoreLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Touches views, so it must run on the UI thread; refreshScreen posts it there.
     */
    private void refreshAll() {
        updateTopScoreFlash();
        updateScoreView();
        updateTargetIndicator();
        updateScoreSubValueView();
        updateTotalView();
        updateXCountView();
        updateHitsView();
        updateBonusView();
        updateTimeView();
        updateGroupView();
    }

    /**
     * Flashes the last shot's value in large type, but only after a target size text has been set.
     */
    private void updateTopScoreFlash() {
        String topScore = null;
        if (targetSizeText != null) {
            topScore = formatTopScoreText();
        }
        if (topScore != null) {
            // The default is 220 sp. Text longer than one character on a camera layout narrower
            // than 1000 px drops to 125 sp, so "10" on a 720 px wide layout uses 125 sp.
            float fontSize = 220.0f;
            if (topScore.length() > 1
                    && cameraLayout.getWidth() < 1000) {
                fontSize = 125.0f;
            }
            scoreFlashTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            scoreFlashTextView.setText(topScore);
            // Alpha is reset to 1 before animate() so that each shot restarts the fade. The flash
            // stays opaque for 1000 ms, then fades to 0 over 500 ms.
            scoreFlashLayout.setAlpha(1.0f);
            scoreFlashLayout.animate().alpha(0.0f).setStartDelay(1000L).setDuration(500L).withEndAction(new Runnable() {
                @Override
                public void run() {
                }
            }).start();
        }
    }

    private void updateScoreView() {
        String score = formatScoreValue();
        if (score != null) {
            scoreValueTextView.setVisibility(View.VISIBLE);
            scoreValueTextView.setText(score);
        } else {
            scoreValueTextView.setVisibility(View.GONE);
        }
    }

    private void updateScoreSubValueView() {
        String scoreSubValue = formatScoreSubValue();
        if (scoreSubValue != null) {
            scoreSubValueTextView.setVisibility(View.VISIBLE);
            scoreSubValueTextView.setText(scoreSubValue);
        } else {
            scoreSubValueTextView.setVisibility(View.GONE);
        }
    }

    private void updateTotalView() {
        int total = getTotalScore();
        if (total > 0) {
            totalValueTextView.setVisibility(View.VISIBLE);
            totalValueTextView.setText(String.valueOf(total));
        } else {
            totalValueTextView.setVisibility(View.GONE);
        }
    }

    private void updateXCountView() {
        String value = null;
        int xCount = getXCount();
        // X counts of 0 or below hide the sub-value. An X count of 3 shows as "+3X".
        if (xCount > 0) {
            value = String.format(Locale.US, "+%dX", xCount);
        }
        if (value != null) {
            totalSubValueTextView.setVisibility(View.VISIBLE);
            totalSubValueTextView.setText(value);
        } else {
            totalSubValueTextView.setVisibility(View.GONE);
        }
    }

    /**
     * X takes priority over the ring number. A negative ring without X yields null, so no flash
     * appears.
     */
    @SuppressLint("DefaultLocale")
    private String formatTopScoreText() {
        String topScore = null;
        ShotRecord shotInfo = super.getLastShot();
        if (shotInfo != null) {
            int shotValue = shotInfo.getHitFlags().ring;
            if (shotInfo.getHitFlags().tenX) {
                topScore = "X";
            } else if (shotValue >= 0) {
                topScore = String.format(Locale.US, "%d", shotValue);
            }
        }
        return topScore;
    }

    /**
     * Gives the ring number even for an X hit; the X appears separately through
     * formatScoreSubValue, so ring 10 with tenX shows "10" with sub-value "X".
     */
    @SuppressLint("DefaultLocale")
    private String formatScoreValue() {
        String score = null;
        ShotRecord shotInfo = super.getLastShot();
        if (shotInfo != null) {
            int shotValue = shotInfo.getHitFlags().ring;
            if (shotValue >= 0) {
                score = String.format(Locale.US, "%d", shotValue);
            }
        }
        return score;
    }

    private String formatScoreSubValue() {
        String scoreSubValue = null;
        ShotRecord shotInfo = super.getLastShot();
        if (shotInfo != null
                && shotInfo.getHitFlags().tenX) {
            scoreSubValue = "X";
        }
        return scoreSubValue;
    }

    /**
     * Formats the shot's getDiameter value to two decimals; 1.5 gives "1.50", and a negative value
     * or a null shot gives null.
     */
    @SuppressLint("DefaultLocale")
    private String formatDecimal(ShotRecord shotInfo) {
        String decimalText = null;
        if (shotInfo != null) {
            double value = shotInfo.getDiameter();
            if (value >= 0.0) {
                decimalText = String.format(Locale.US, "%.2f", value);
            }
        }
        return decimalText;
    }

    /**
     * Feeds the time column with the last shot's diameter, formatted by formatDecimal.
     */
    private String formatTimeText() {
        return formatDecimal(super.getLastShot());
    }

    /**
     * A non-null text both shows the label and enables the score flash. Null hides the label with
     * INVISIBLE and disables the flash.
     */
    private void showTargetSize(String sizeText) {
        targetSizeText = sizeText;
        if (targetSizeText != null) {
            targetSizeTextView.setText(sizeText);
            targetSizeTextView.setVisibility(View.VISIBLE);
        } else {
            targetSizeTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTimeView() {
        String time = formatTimeText();
        if (time != null) {
            timeValueTextView.setVisibility(View.VISIBLE);
            timeValueTextView.setText(time);
        } else {
            timeValueTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Can be called from any thread; the redraw is posted to the UI thread.
     */
    protected void refreshScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAll();
            }
        });
    }

    /**
     * Can be called from any thread; the field and the label are updated together on the UI
     * thread.
     */
    protected void setTargetSizeText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTargetSize(text);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These three calls are made only for their side effects; their return values are
        // discarded.
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);

        // Installs the top-score keys, defaults and limits for this activity's session.
        super.setSettings(new TopScoreSettings(this));

        topScoreLayout = (ConstraintLayout) findViewById(R.id.layout_top_score);
        topScoreLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        // The panel starts hidden and appears only when firing starts.
        topScoreLayout.setVisibility(View.GONE);
        elapsedTimeView = (TextView) topScoreLayout.findViewById(R.id.elapsedTimeCounterTextView);
        hitsLayout = (ConstraintLayout) topScoreLayout.findViewById(R.id.hits_layout);
        hitsLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        ((TextView) hitsLayout.findViewById(R.id.titleTextView)).setText(R.string.BrivoTecTopScoreActivity_hitsTitleTextView);
        ((TextView) hitsLayout.findViewById(R.id.subtitleTextView)).setText(R.string.BrivoTecTopScoreActivity_hitsSubtitleTextView);
        // The hits column uses only its text value and bonus sub-value, so its icon is hidden.
        hitsLayout.findViewById(R.id.valueImageView).setVisibility(View.INVISIBLE);
        hitsLayout.findViewById(R.id.subValueTextView).setVisibility(View.INVISIBLE);
        hitsValueTextView = (TextView) hitsLayout.findViewById(R.id.valueTextView);
        hitsSubValueTextView = (TextView) hitsLayout.findViewById(R.id.subValueTextView);
        scoreLayout = (ConstraintLayout) topScoreLayout.findViewById(R.id.score_layout);
        scoreLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        ((TextView) scoreLayout.findViewById(R.id.titleTextView)).setText(R.string.BrivoTecTopScoreActivity_scoreTitleTextView);
        ((TextView) scoreLayout.findViewById(R.id.subtitleTextView)).setText(R.string.BrivoTecTopScoreActivity_scoreSubtitleTextView);
        scoreValueTextView = (TextView) scoreLayout.findViewById(R.id.valueTextView);
        scoreValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_large_title_text_size));
        scoreSubValueTextView = (TextView) scoreLayout.findViewById(R.id.subValueTextView);
        // The score column's icon view is the direction arrow that updateTargetIndicator rotates.
        scoreValueImageView = (ImageView) scoreLayout.findViewById(R.id.valueImageView);
        scoreLayout.findViewById(R.id.subValueTextView).setVisibility(View.INVISIBLE);
        timeLayout = (ConstraintLayout) topScoreLayout.findViewById(R.id.time_layout);
        timeLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        timeLayout.findViewById(R.id.valueImageView).setVisibility(View.INVISIBLE);
        ((TextView) timeLayout.findViewById(R.id.titleTextView)).setText(R.string.BrivoTecTopScoreActivity_timingTitleTextView);
        ((TextView) timeLayout.findViewById(R.id.subtitleTextView)).setText(R.string.BrivoTecTopScoreActivity_timingSubtitleTextView);
        timeValueTextView = (TextView) timeLayout.findViewById(R.id.valueTextView);
        // The time value holds a placeholder string until updateTimeView replaces it or hides it.
        timeValueTextView.setText(R.string.BrivoTecTopScoreActivity_timeLastHitTextView);
        timeValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_large_title_text_size));
        timeSubValueTextView = (TextView) timeLayout.findViewById(R.id.subValueTextView);
        timeSubValueTextView.setVisibility(View.GONE);
        // The whole time column starts GONE; updateTimeView changes only its value text.
        timeLayout.setVisibility(View.GONE);
        scoreTotalLayout = (ConstraintLayout) topScoreLayout.findViewById(R.id.score_total_layout);
        scoreTotalLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        ((TextView) scoreTotalLayout.findViewById(R.id.titleTextView)).setText(R.string.BrivoTecTopScoreActivity_scoreTotalTitleTextView);
        ((TextView) scoreTotalLayout.findViewById(R.id.subtitleTextView)).setText(R.string.BrivoTecTopScoreActivity_scoreTotalSubtitleTextView);
        totalValueTextView = (TextView) scoreTotalLayout.findViewById(R.id.valueTextView);
        scoreTotalLayout.findViewById(R.id.valueImageView).setVisibility(View.INVISIBLE);
        totalSubValueTextView = (TextView) scoreTotalLayout.findViewById(R.id.subValueTextView);
        // Starts hidden; updateXCountView shows it once an X count is above zero.
        totalSubValueTextView.setVisibility(View.INVISIBLE);
        groupLayout = (ConstraintLayout) topScoreLayout.findViewById(R.id.group_layout);
        groupLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        ((TextView) groupLayout.findViewById(R.id.titleTextView)).setText(R.string.BrivoTecTopScoreActivity_groupingTitleTextView);
        groupValueTextView = (TextView) groupLayout.findViewById(R.id.valueTextView);
        groupValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_text_size));
        groupSubtitleTextView = (TextView) groupLayout.findViewById(R.id.subtitleTextView);
        groupLayout.findViewById(R.id.valueImageView).setVisibility(View.INVISIBLE);
        groupLayout.findViewById(R.id.subValueTextView).setVisibility(View.INVISIBLE);
        // Hidden until setTargetSizeText provides text.
        targetSizeTextView = (TextView) findViewById(R.id.targetSizeTextView);
        targetSizeTextView.setVisibility(View.GONE);
        scoreFlashLayout = (ConstraintLayout) topScoreLayout.findViewById(R.id.score_flash_layout);
        scoreFlashTextView = (TextView) scoreFlashLayout.findViewById(R.id.scoreFlashTextView);
        // Fully transparent at start, so the flash stays unseen until the first shot triggers
        // updateTopScoreFlash.
        scoreFlashLayout.setAlpha(0.0f);
    }

    protected void setState(final SessionState.ReadyState state) {
        // The drill's overlay setState calls this, so that state changes from any thread update the
        // panel on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateReadyState(state);
            }
        });
    }
}
