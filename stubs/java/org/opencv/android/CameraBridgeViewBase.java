package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV's Android camera view (org.opencv.android.CameraBridgeViewBase). A camera is
 * a device this machine lacks: this is a plain view that keeps what it is told and never starts a
 * camera, so it delivers no frames by itself. Frames reach the listener only from whoever calls
 * onCameraFrame with a CvCameraViewFrame.
 */
public class CameraBridgeViewBase extends View {

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    /**
     * OpenCV's frame also offers gray(); this one has only rgba().
     */
    public interface CvCameraViewFrame {
        Mat rgba();
    }

    protected CvCameraViewListener2 mListener;
    protected boolean mEnabled;
    protected boolean mCameraPermissionGranted;
    protected int mMaxWidth;
    protected int mMaxHeight;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    // no frame rate is drawn: the view shows no frames
    public void disableFpsMeter() {
    }

    public void enableView() {
        mEnabled = true;
    }

    public void disableView() {
        mEnabled = false;
    }

    public void setCameraPermissionGranted() {
        mCameraPermissionGranted = true;
    }
}
