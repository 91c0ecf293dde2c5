package org.opencv.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for OpenCV's Android org.opencv.android.BaseLoaderCallback: on a failed load it tells
 * the user and closes the activity, as OpenCV's own callback does.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context AppContext) {
        mAppContext = AppContext;
    }

    @Override
    public void onManagerConnected(int status) {
        // Any status other than SUCCESS gets this one shut-down dialog, whereas OpenCV's own
        // callback handles some failure statuses separately.
        if (status == SUCCESS) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(mAppContext).create();
        dialog.setTitle("OpenCV error");
        dialog.setMessage("OpenCV was not initialised correctly. Application will be shut down");
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                ((Activity) mAppContext).finish();
            }
        });
        dialog.show();
    }
}
