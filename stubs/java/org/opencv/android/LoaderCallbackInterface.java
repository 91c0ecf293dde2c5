package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader callback interface (org.opencv.android.LoaderCallbackInterface):
 * the statuses OpenCVLoader.initAsync reports.
 */
public interface LoaderCallbackInterface {
    /**
     * OpenCV defines more statuses than these two.
     */
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
