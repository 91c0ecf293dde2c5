/*
 * Collects scores in a list created on first use and formats them for display, finding the
 * smallest score to pick a stronger overlay color for the matching graph entry. All formatting
 * uses Locale.US, so the decimal separator is always a dot.
 */
package com.brivotec.brivotec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Locale;

public class ScoreHistory {
    /**
     * Stays null until addScore or clearScores runs, so getScores can return null.
     */
    private ArrayList<Double> scores = null;    // history of shot scores
    private Activity activity = null;           // access to resources

    public ScoreHistory(Activity act) {
        activity = act;
    }

    private double findMinScore() {
        double minValue = 0.0;
        if (scores == null) {
            return minValue;
        }
        for (int i = 0; i < scores.size(); i++) {
            double val = scores.get(i);
            // A minimum of 0.0 counts as unset, so the next score replaces it; for [4.0, 2.5, 7.0]
            // the value goes 4.0, then 2.5, and 2.5 is returned. An empty or null list gives 0.0.
            if (minValue == 0.0 || minValue > val) {
                minValue = val;
            }   
        }
        return minValue;
    }

    @SuppressLint("DefaultLocale")
    public String formatMinScore() {
        double minValue = findMinScore();
        return String.format(Locale.US, "%.1f", minValue);
    }

    public int getScoreColor(int i) {
        double minValue = findMinScore();
        Resources resources;
        int colorId;
        // Compares the overlay graph value at index i, not this list, by exact equality with the
        // minimum.
        if (CameraBaseActivity.overlayController.getGraphValues().get(i) == minValue) {
            resources = activity.getResources();
            colorId = R.color.colorWhiteStrongOverlay;
        } else {
            resources = activity.getResources();
            colorId = R.color.colorWhiteOverlay;
        }
        return resources.getColor(colorId);
    }

    public ArrayList<Double> getScores() {
        return scores;
    }

    public void clearScores() {
        if (scores==null) {
            scores = new ArrayList<>();
        }
        else {
            scores.clear();
        }
    }

    public void addScore(double score) {     // queue a score
        if (scores==null) {
            scores = new ArrayList<>();
        }
        scores.add(score);
    }

    @SuppressLint("DefaultLocale")
    public String formatSeconds(long msec) {
        // Convert milliseconds to seconds
        double seconds = msec / 1000.0;
        // For 1534 ms this gives "1.5"; formatSecondsPrecise below gives "1.53".
        return String.format(Locale.US, "%.1f", seconds);
    }

    @SuppressLint("DefaultLocale")
    public String formatSecondsPrecise(long msec) {
        // Convert milliseconds to seconds with two decimal precision
        double seconds = msec / 1000.0;
        return String.format(Locale.US, "%.2f", seconds);
    }
}
