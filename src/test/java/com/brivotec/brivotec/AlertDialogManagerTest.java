/*
 * Drives the AlertDialogManager singleton on a bare activity through three dialogs: the site
 * dialog's positive button must start an ACTION_VIEW intent for the given address, the drill
 * settings dialog's must open the quick-hit settings screen, and dismissDialog must close the
 * dialog shown last.
 */
package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogManagerTest {

    @Test
    public void dialogsOpenTheSiteAndTheDrillSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialogManager dialogs = AlertDialogManager.getInstance();

        dialogs.showVisitSite(activity, "https://www.vendor.example/support");
        // ShadowAlertDialog keeps the most recently shown dialog, so this is the one showVisitSite
        // just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogs.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted to the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the started intents in order, so this is the one from the
        // click.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.vendor.example/support"), view.getData());

        // The practice mode picks the settings screen; quickHit leads to the quick-hit settings
        // activity checked below.
        dialogs.showTargetSettings(activity, AppSettings.TargetType.targetB27, AppSettings.PracticeMode.quickHit);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BrivoTecQuickHitSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // dismissDialog closes the dialog shown last
        dialogs.showSystemNotSet(activity);
        assertTrue(dialogs.isShowing());
        dialogs.dismissDialog();
        assertFalse(dialogs.isShowing());
    }
}
