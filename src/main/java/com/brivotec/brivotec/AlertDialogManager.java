/*
 * Each public show method builds an AlertDialog.Builder on the given activity and hands it to
 * show, which closes the previous dialog of the same screen and keeps the new one. Plain notices
 * go through showMessage, whose single button only closes; the rest attach buttons that act on the
 * activity: finishing the camera screen, opening a link, playing a video, starting a settings
 * screen or marking the countdown test. isShowing and dismissDialog act only on the one kept
 * dialog, the last shown from any screen. The instance is made lazily under the class lock.
 */
package com.brivotec.brivotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The app's dialogs. One instance; it keeps the dialog it showed last so that it can be asked
 * whether it is still on screen and be dismissed.
 */
public class AlertDialogManager {

    private static AlertDialogManager instance;
    /**
     * The last dialog shown; a button or a back press may already have closed it while the
     * reference stays.
     */
    private AlertDialog dialog;

    /**
     * synchronized so two threads asking at once still share one instance.
     */
    public static synchronized AlertDialogManager getInstance() {
        if (instance == null) {
            instance = new AlertDialogManager();
        }
        return instance;
    }

    public boolean isShowing() {
        // False both when nothing was shown and when the kept dialog was closed by the user, since
        // the reference survives that close.
        return dialog != null && dialog.isShowing();
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Cleared after dismissing so a second call does nothing and isShowing answers false.
            dialog = null;
        }
    }

    // A dialog with a title, a message and one button that only closes it.
    private void showMessage(Activity activity, int iconId, int titleId, String message, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(iconId);
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        // A null listener still closes the dialog when pressed, as AlertDialog buttons dismiss by
        // default.
        builder.setPositiveButton(R.string.AlertDialogs_okButton, null);
        show(builder);
    }

    /**
     * The activity is recovered from the builder's context, so callers pass only the builder; the
     * cast relies on every builder here being made on an Activity.
     */
    private void show(AlertDialog.Builder builder) {
        // the builder wraps the activity in its dialog theme
        Activity activity = (Activity) ((ContextWrapper) builder.getContext()).getBaseContext();
        // another screen's dialog closes with its own screen
        if (dialog != null && dialog.getOwnerActivity() != activity) {
            // Dropping the reference without dismissing leaves another screen's dialog alone;
            // dismissDialog below then only closes a dialog owned by this activity.
            dialog = null;
        }
        dismissDialog();
        dialog = builder.create();
        // Records the owner so the next show can tell whether the kept dialog belongs to the same
        // screen.
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

    public void showGenericOnly(Activity activity, AppSettings settings, boolean cancelable) {
        // Here the caller chooses whether back closes the notice; the other plain notices always
        // pass true.
        showMessage(activity, R.drawable.dialog_icon_info, R.string.AlertDialogs_genericOnly_title,
                activity.getString(R.string.AlertDialogs_genericOnly_message), cancelable);
    }

    public void showPermissionDenied(Activity activity) {
        showMessage(activity, R.drawable.dialog_icon_alert, R.string.AlertDialogs_permissionDenied_title,
                activity.getString(R.string.AlertDialogs_permissionDenied_message), true);
    }

    public void showSystemNotSet(Activity activity) {
        showMessage(activity, R.drawable.dialog_icon_info, R.string.AlertDialogs_systemNotSet_title,
                activity.getString(R.string.AlertDialogs_systemNotSet_message), true);
    }

    public void showInternetOffline(Activity activity) {
        showMessage(activity, R.drawable.dialog_icon_alert, R.string.AlertDialogs_internetOffline_title,
                activity.getString(R.string.AlertDialogs_internetOffline_message), true);
    }

    public void showBillingUnavailable(Activity activity) {
        showMessage(activity, R.drawable.dialog_icon_alert, R.string.AlertDialogs_billingUnavailable_title,
                activity.getString(R.string.AlertDialogs_billingUnavailable_message), true);
    }

    public void showGhostHits(Activity activity) {
        showMessage(activity, R.drawable.dialog_icon_alert, R.string.AlertDialogs_alertDialogGhostHits_title,
                activity.getString(R.string.AlertDialogs_alertDialogGhostHits_message), true);
    }

    public void showGhostImgMatch(Activity activity) {
        showMessage(activity, R.drawable.dialog_icon_alert, R.string.AlertDialogs_alertDialogGhostImgMatch_title,
                activity.getString(R.string.AlertDialogs_alertDialogGhostImgMatch_message), true);
    }

    public void showPerformanceLow(Activity activity) {
        showMessage(activity, R.drawable.dialog_icon_alert, R.string.AlertDialogs_performanceLow_title,
                activity.getString(R.string.AlertDialogs_performanceLow_message), true);
    }

    public void showBrightness(Activity activity, CameraHdManager.BrightnessLevel level, boolean noise, double value) {
        int iconId;
        int messageId;
        // A noisy picture is reported before the level: the light is then too low for a clean frame.
        if (noise) {
            iconId = R.drawable.brightness_noise;
            messageId = R.string.AlertDialogs_brightness_noise;
        } else if (level == CameraHdManager.BrightnessLevel.Brightness_Low) {
            iconId = R.drawable.brightness_low;
            messageId = R.string.AlertDialogs_brightness_low;
        } else if (level == CameraHdManager.BrightnessLevel.Brightness_High) {
            iconId = R.drawable.brightness_high;
            messageId = R.string.AlertDialogs_brightness_high;
        } else {
            iconId = R.drawable.brightness_high;
            messageId = R.string.AlertDialogs_brightness_norm;
        }
        // E.g. level high, no noise, value 1.5: the high text, a line break, then the exposure
        // string formatted with 1.5 as its argument.
        String message = activity.getString(messageId) + "\n"
                + activity.getString(R.string.AlertDialogs_brightness_exposure, value);
        showMessage(activity, iconId, R.string.AlertDialogs_brightness_title, message, true);
    }

    /**
     * Returns the text showCountdownSetup shows, so the same instructions can be read without the
     * dialog.
     */
    public String getCountdownSetupInstructions(Activity activity) {
        return activity.getString(R.string.AlertDialogs_countdownSetup_message);
    }

    public void showCountdownSetup(final CameraBaseActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.dialog_icon_info);
        builder.setTitle(R.string.AlertDialogs_countdownSetup_title);
        builder.setMessage(getCountdownSetupInstructions(activity));
        // Back and outside touches do not close it; only the button, which marks the test, or
        // another dialog replacing it through show.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.AlertDialogs_countdownSetup_positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // the sound test starts with the next status update
                CountDownTestTimer.getInstance(activity).markRun();
            }
        });
        show(builder);
    }

    public void showCountdownRunning(Activity activity) {
        showMessage(activity, R.drawable.dialog_icon_info, R.string.AlertDialogs_countdownRunning_title,
                activity.getString(R.string.AlertDialogs_countdownRunning_message), true);
    }

    public void showBackButtonSnapshot(final CameraBaseActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.dialog_icon_info);
        builder.setTitle(R.string.AlertDialogs_backButtonSnapshot_title);
        builder.setMessage(R.string.AlertDialogs_backButtonSnapshot_message);
        builder.setPositiveButton(R.string.AlertDialogs_backButtonSnapshot_positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // Leaving closes the camera screen through finishWithoutConfirm; the negative
                // button keeps it open.
                activity.finishWithoutConfirm();
            }
        });
        // staying keeps the paused session and its snapshots on screen
        builder.setNegativeButton(R.string.AlertDialogs_backButtonSnapshot_negativeButton, null);
        show(builder);
    }

    public void showVisitSite(final Activity activity, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.dialog_icon_info);
        builder.setTitle(R.string.AlertDialogs_visitSite_title);
        // The url fills the message's format argument, so the user sees the address before the
        // positive button opens it with ACTION_VIEW.
        builder.setMessage(activity.getString(R.string.AlertDialogs_visitSite_message, url));
        builder.setPositiveButton(R.string.AlertDialogs_visitSite_positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        builder.setNegativeButton(R.string.AlertDialogs_cancelButton, null);
        show(builder);
    }

    public void showWhatIsNew(final MainActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.dialog_icon_info);
        builder.setTitle(R.string.AlertDialogs_whatIsNew_title);
        builder.setMessage(R.string.AlertDialogs_whatIsNew_message);
        builder.setPositiveButton(R.string.AlertDialogs_whatIsNew_positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // Playing is left to MainActivity; the negative button only closes.
                activity.playVideo();
            }
        });
        builder.setNegativeButton(R.string.AlertDialogs_whatIsNew_negativeButton, null);
        show(builder);
    }

    /**
     * Shows the chosen target and leads to the settings screen of the practice mode's drill.
     */
    public void showTargetSettings(final Activity activity, AppSettings.TargetType targetType,
                                   final AppSettings.PracticeMode mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.dialog_icon_info);
        builder.setTitle(R.string.AlertDialogs_targetSettings_title);
        // The type's name without "target" fills the message, e.g. targetB3 shows "B3" and
        // target25M shows "25M".
        builder.setMessage(activity.getString(R.string.AlertDialogs_targetSettings_message,
                targetType.name().replace("target", "")));
        builder.setPositiveButton(R.string.AlertDialogs_targetSettings_positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                Class<?> settingsActivity;
                // freeTarget and any mode not listed open the free-target settings screen.
                switch (mode) {
                    case blackSteel:
                        settingsActivity = BrivoTecBlackSteelSettingsActivity.class;
                        break;
                    case topScore:
                        settingsActivity = BrivoTecTopScoreSettingsActivity.class;
                        break;
                    case quickHit:
                        settingsActivity = BrivoTecQuickHitSettingsActivity.class;
                        break;
                    default:
                        settingsActivity = BrivoTecFreeTargetSettingsActivity.class;
                        break;
                }
                activity.startActivity(new Intent(activity, settingsActivity));
                // Called right after startActivity so the fade replaces the default transition
                // into the settings screen.
                activity.overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            }
        });
        builder.setNegativeButton(R.string.AlertDialogs_cancelButton, null);
        show(builder);
    }
}
