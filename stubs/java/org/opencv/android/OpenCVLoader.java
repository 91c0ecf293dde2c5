package org.opencv.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader). Its natives are Android
 * builds; here OpenCV's desktop natives from org.openpnp:opencv are loaded instead.
 */
public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "OpenCV natives could not be loaded", e);
            return false;
        }
    }

    /**
     * There is no OpenCV Manager to bind to: the natives are loaded in this process and the
     * callback is told the outcome at once.
     */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        // version is ignored: any string loads the same natives.
        boolean loaded = initDebug();
        callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
