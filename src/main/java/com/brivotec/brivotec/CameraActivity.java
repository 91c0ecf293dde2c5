/*
 * Shows a live camera feed and routes each frame to processing and an overlay, on one of two paths
 * chosen in onCreate by AppSettings.isHardwareHD(). On the HD path a CameraHdManager drives a
 * texture view, and the static image listener turns each camera Image into an RGBA Mat, gives it
 * to the manager and shows it as a bitmap. On the generic path an OpenCV view calls onCameraFrame,
 * which passes the frame to native analysis and hands its results to the hit, light-level, area
 * and performance updates. Both paths store the latest frame in ScreenshotSessionActivity.frameMat
 * and refresh the overlay.
 */
package com.brivotec.brivotec;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import imaging.ImageConverter;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CameraActivity extends CameraBaseActivity implements CameraBridgeViewBase.CvCameraViewListener2
{
    /**
     * Static, like previewImageView, so the static image listener can reach them; onDestroy clears
     * both on the HD path.
     */
    protected static CameraHdManager cameraHdManager;
    private static ImageView previewImageView;
    private CameraHdTextureView hdTextureView;
    private CameraBridgeViewBase genericCameraView;

    public static final ImageReader.OnImageAvailableListener imageAvailableListener;

    static {
        // Loaded when the class initialises, so jImage is bound before any frame reaches it.
        System.loadLibrary("native-lib");
        imageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = null;
                try {
                    try {
                        // Throws IllegalStateException when the reader already holds its maximum
                        // of acquired images; the frame is then reported and dropped.
                        image = reader.acquireNextImage();
                    } catch (IllegalStateException e) {
                        new LHReport().reportRuntimeError(9,2,null);
                        return;
                    }
                    if (image == null) {
                        return;
                    }
                    Mat yuvMat = ImageConverter.toMat(image);
                    if (yuvMat.empty())
                        return;

                    // Colour conversion of the camera frame (I420 to RGBA, conversion code 104)
                    Mat rgbaMat = new Mat();
                    Imgproc.cvtColor(yuvMat, rgbaMat, Imgproc.COLOR_YUV2RGBA_I420);
                    if (rgbaMat.empty())
                        return;

                    // Read once into a local so that onDestroy nulling the static field between
                    // the check and the call cannot cause a null dereference.
                    CameraHdManager hdManager = cameraHdManager;
                    if (hdManager == null) {
                        return;
                    }


                    hdManager.onFrame(rgbaMat);

                    // Set before the bitmap step, so screenshots get the frame even if bitmap
                    // creation fails below.
                    ScreenshotSessionActivity.frameMat = rgbaMat;
                    Bitmap bitmap;
                    try {
                        // createBitmap throws IllegalArgumentException for a zero width or height,
                        // which is reported and the frame skipped.
                        bitmap = Bitmap.createBitmap(
                                rgbaMat.cols(),
                                rgbaMat.rows(),
                                Bitmap.Config.ARGB_8888
                        );
                    } catch (IllegalArgumentException e) {
                        new LHReport().reportRuntimeError(9,3,null);
                        return;
                    }
                    Utils.matToBitmap(rgbaMat, bitmap);
                    previewImageView.setImageBitmap(bitmap);
                    overlayController.refresh();

                } catch (Exception e) {
                    new LHReport().reportRuntimeError(9,1,null);
                } finally {
                    // Runs on every return above, so each acquired Image goes back to the reader;
                    // without it the reader would fill up and acquireNextImage would start
                    // failing.
                    if(image != null) { image.close(); }
                }
            }
        };
    }

    // OpenCV load callback
    private BaseLoaderCallback openCvLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            // genericCameraView is null on the HD path, so only the generic path enables a view
            // here; other statuses go to the base callback.
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    if (genericCameraView != null) {
                        genericCameraView.enableView();
                    }
                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    private void initOpenCv()
    {
        // initDebug loads the OpenCV library bundled with the app; if that fails, initAsync loads
        // it through the OpenCV manager and calls back later, otherwise the callback runs right
        // here with SUCCESS.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("4.8.0", this, openCvLoaderCallback);
        }
        else {
            openCvLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    @Override
    public void onCameraViewStarted(int w, int h) {
        this.setCameraSize(w,h);
    }

    @Override
    public void onCameraViewStopped() {
    }

    // Native frame analysis; returns 13 values or null
    protected native int[] jImage(long mat_addr);

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame)
    {
        try {
            Mat frame = inputFrame.rgba();
            if (frame == null)
                return null;

            if (frame.empty()) {
                return frame;
            }

            ScreenshotSessionActivity.frameMat = frame;

            int[] vals = jImage(frame.getNativeObjAddr());
            if (vals == null)
                return null;
            if (vals.length != 13)
                return null;

            //set the params
            int x = vals[0];
            int y = vals[1];
            int brightness = vals[2];
            int lightLevel = vals[3];
            int hitAreaX = vals[4];
            int hitAreaY = vals[5];
            int hitAreaW = vals[6];
            int hitAreaH = vals[7];
            int reloadMark = vals[8];
            int color = vals[9];
            int autoColor = vals[10];
            int sharpness = vals[11];
            int performanceLevel = vals[12];

            // Native indices are checked against each enum's size, and one at or past the end
            // falls back to a default: a performance value equal to
            // PerformanceLevel.values().length becomes Performance_Low.
            setPerformanceLevel(performanceLevel < AppSettings.PerformanceLevel.values().length ? AppSettings.PerformanceLevel.values()[performanceLevel] : AppSettings.PerformanceLevel.Performance_Low);
            onLightLevelChanged(lightLevel);
            // autoColor counts as set for any positive value.
            onHitDetected(x, y, color < BaseSettings.LaserColor.values().length ? BaseSettings.LaserColor.values()[color] : BaseSettings.LaserColor.LaserColorAuto, autoColor > 0);
            updateHitArea(hitAreaX, hitAreaY, hitAreaW, hitAreaH, reloadMark < HitLayerActivity.ReloadMark.values().length ? HitLayerActivity.ReloadMark.values()[reloadMark] : HitLayerActivity.ReloadMark.RELOAD_MARK_UNKNOWN);

            overlayController.refresh();
            return frame;

        } catch(Exception e) {
            new LHReport().reportRuntimeError(9,4,null);
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // AppSettings.getInstance(this) runs before the getInstanceOrThrow calls that follow here
        // and in the other lifecycle methods.
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (AppSettings.getInstanceOrThrow().isHardwareHD()) {
            previewImageView = findViewById(R.id.camera_hd_preview);
            hdTextureView = findViewById(R.id.camera_view_hd);
            cameraHdManager = new CameraHdManager(this, hdTextureView);
            preferences = AppSettings.getInstance(this).getPreferences();

            // If the texture surface already exists, camera access is checked now; otherwise the
            // manager's surface listener is registered to be called when it appears.
            if (hdTextureView.isAvailable())
                cameraHdManager.checkCameraAccess();
            else
                hdTextureView.setSurfaceTextureListener(cameraHdManager.surfaceListener);
        }
        else if (!AppSettings.getInstanceOrThrow().isHardwareHD()) {
            // The generic branch hides both HD views, shows the OpenCV view with frames capped at
            // 720 by 480, and receives those frames through onCameraFrame.
            previewImageView = findViewById(R.id.camera_hd_preview);
            previewImageView.setVisibility(View.GONE);
            hdTextureView = findViewById(R.id.camera_view_hd);
            hdTextureView.setVisibility(View.GONE);

            genericCameraView = findViewById(R.id.camera_view_generic);
            genericCameraView.setVisibility(View.VISIBLE);
            genericCameraView.setCvCameraViewListener(this);
            genericCameraView.setMaxFrameSize(720, 480);
            genericCameraView.disableFpsMeter();
            initOpenCv();

        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Clearing the static fields keeps the class from holding this activity's views and
        // manager after it is destroyed.
        if(AppSettings.getInstanceOrThrow().isHardwareHD()) {
            if (cameraHdManager != null)
                cameraHdManager.closeCamera();
            previewImageView = null;
            hdTextureView = null;
            preferences = null;
            cameraHdManager = null;
        }

        if (genericCameraView != null)
            genericCameraView.disableView();

        finish();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Code 200 matches the request sent in tryStartCamera; only a granted camera permission
        // starts the views.
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startCameraViews();
        }
        super.onRequestPermissionsResult(requestCode,permissions, grantResults);
    }


    @Override
    public void onResume()
    {
        super.onResume();

        if (!AppSettings.getInstanceOrThrow().isHardwareHD())
            initOpenCv();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        this.tryStartCamera();
    }

    private void tryStartCamera() {
        boolean camera_open = false;

        // Runtime camera permission exists from API 23; below that the views start at once, and
        // from it a missing permission defers the start to onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int camera_permission = this.checkSelfPermission(Manifest.permission.CAMERA);
            if (camera_permission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[] {Manifest.permission.CAMERA}, 200);
            }
            else camera_open = true;
        }
        else {
            camera_open = true;
        }


        if(camera_open){
            startCameraViews();
        }
    }

    protected List<? extends CameraBridgeViewBase> getCameraViews()
    {
        // On the HD path this list holds one null element, which startCameraViews skips.
        return Collections.singletonList(genericCameraView);
    }

    protected void startCameraViews()
    {
        List<? extends CameraBridgeViewBase> cameraViews = getCameraViews();
        if (cameraViews == null) {
            return;
        }
        for (CameraBridgeViewBase cameraView : cameraViews) {
            if (cameraView != null) {
                // The OpenCV view opens the camera only after being told permission is granted.
                cameraView.setCameraPermissionGranted();
            }
        }
    }

    @Override
    protected void transitionToState(SessionState.ReadyState to_state)
    {
        super.transitionToState(to_state);
    }
}
