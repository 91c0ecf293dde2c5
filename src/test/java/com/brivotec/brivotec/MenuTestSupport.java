/*
 * Each subclass test starts with the shared AppSettings preferences emptied. The static helpers
 * only read Robolectric shadows of an activity or dialog. confirmDialog also runs the main looper,
 * so work the positive button posts has finished before the test checks.
 */
package com.brivotec.brivotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * For the screen tests: fresh settings for each test, and a look at what a screen started or
 * which dialog it shows.
 */
abstract class MenuTestSupport {

    AppSettings settings;

    @Before
    public void freshSettings() {
        // A bare activity serves only as the Context for the settings singleton.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        settings = AppSettings.getInstance(activity);
        // commit writes synchronously, so the store is empty before the test body runs.
        settings.getPreferences().edit().clear().commit();
    }

    static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Takes the intent off the shadow's queue, so a second call returns the next start, or
        // null if there is none.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null both when no dialog was ever shown and when the latest one has been dismissed.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
    }

    static void confirmDialog() {
        // Needs a dialog already shown, or this throws a NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
