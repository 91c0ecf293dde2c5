/*
 * Drives one camera2 device for frame analysis: it opens the first listed camera, picks a preview
 * size and streams YUV frames into an ImageReader, while onFrame takes analysed frames as OpenCV
 * Mats. Control runs from the texture listener through checkCameraAccess, openCamera, onOpened,
 * createSession and onConfigured, which starts an automatic focus and exposure phase. Once
 * autofocus locks and exposure converges, the lens focus is fixed or swept, and exposure switches
 * to a fixed manual time. From then on each frame goes through the native jImage, whose brightness
 * steers ISO every few frames, whose sharpness steers the sweep, and whose performance level can
 * switch the preview size and reopen the camera. Session and capture callbacks use the main-looper
 * handler, and all request methods share one CaptureRequest.Builder, so settings left on it carry
 * into later requests.
 */
package com.brivotec.brivotec;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.opencv.core.Mat;

public class CameraHdManager {

    /**
     * Called with true when the automatic phase starts and with false in stopHd.
     */
    protected native void jSharpnessOn(boolean on);
    /**
     * Takes the Mat's native address plus the current ISO and sharpnessLevel; onFrame accepts only
     * a 13-entry result.
     */
    protected native int[] jImage(long matPtr, int iso, int sharpness);
    /**
     * Receives the zoom from every completed result in the automatic phase, and each ratio set by
     * applyZoomDelta; below API 30 the result value is -1.
     */
    protected native void jZoomRatio(float zoomRatio);
    /**
     * Called by checkCameraAccess with the device ranges, where any range that could not be read
     * arrives as -1.
     */
    protected native void jRange(int minIso, int maxIso, long minExposure, long maxExposure);

    /**
     * Bounds of the ISO adjustment step
     *
     */

    static int minIsoStep = 1;
    /**
     * Static, so isoStep is shared by every manager instance, including a second one built for a
     * probe.
     */
    static int maxIsoStep = 10;
    /**
     * Number of waiting frames between ISO adjustments; reset to minIsoStep by setAeLock, raised
     * when the brightness error flips sign, and clamped to 1..10 at the start of updateIso.
     */
    static int isoStep;

    /**
     * External activity, a camera view
     *
     */

    private Activity activity;
    private CameraHdTextureView textureView;

    private boolean surfaceReady;
    /**
     * False during the automatic phase, which lets the capture callback look for a lock; true
     * afterwards, which lets adjustExposure and applyExposureRequest work.
     */
    private boolean aeLocked;
    /**
     * True from startCapture until stopHd, so it also stays true for the whole focus sweep.
     */
    private boolean hdRunning;

    /**
     * Last zoom from a capture result or from applyZoomDelta; -1 when the result carries no zoom.
     */
    private float zoomRatio;
    /**
     * First focus distance read after the session is configured (reset to -1 in onConfigured);
     * onFocusReady checks it for -1 (not read) or 0 (infinity).
     */
    private float focusDistance;
    /**
     * Lens distance for the manual request: a value above 0 fixes the lens there, 0 or less
     * selects continuous autofocus.
     */
    private float focusDistanceTarget;
    private float focalLength;

    /**
     * Only the first zoom after configuration is kept, because onConfigured resets it to -1 and
     * getZoomRatio fills it only while negative.
     */
    private float initialZoom;
    private float minFocusDistance;

    private boolean focusSweep;
    private long lastFrameTime;
    private int lensState;

    private long lastCaptureTime = 0;

    private float focusBaseline;
    /**
     * Sweep distance that gave the highest sharpness so far; 0 until a frame beats maxSharpness.
     */
    private float savedFocus;

    private int maxSharpness;
    /**
     * Sharpness from the most recent frame, set in onFrame before adjustExposure, so
     * stepFocusSweep pairs it with the current target.
     */
    private int lastSharpness;
    private boolean lowLight;

    private Handler backgroundHandler;
    /**
     * The two preset preview sizes, also used as the width and height bounds of the fallback size
     * search in checkCameraAccess.
     */
    private final Size smallSize = new Size(720, 480);
    private final Size largeSize = new Size(1280, 720);
    /**
     * Null until checkCameraAccess picks a size; kept by closeCamera, so a reopen reuses it
     * without searching the size list.
     */
    private Size previewSize;
    private CameraDevice cameraDevice;
    /**
     * The only capture target of the session; the texture view only gets its buffer size set in
     * createSession.
     */
    private ImageReader imageReader;
    /**
     * Shared by every request method and recreated from TEMPLATE_PREVIEW in each createSession, so
     * trigger, mode and zoom values set on it persist until then.
     */
    private CaptureRequest.Builder requestBuilder;
    private CameraCaptureSession captureSession;
    private RggbChannelVector colorGains;
    private ColorSpaceTransform colorTransform;

    /**
     * The sweep starts at focusStep and multiplies by focusGrowth each frame until focusLimit:
     * 0.05 × 1.05^n reaches 5 after about 95 frames.
     */
    private float focusStep = 0.05f;
    private float focusLimit = 5.0f;
    private float focusGrowth = 1.05f;

    /**
     * Frame count kept by adjustPerformance: +1 per high-performance frame, -1 per low one; past
     * +999 or below -333 it resets and may switch resolution.
     */
    private int perfScore = 0;
    private int perfUpperLimit = 999;
    private int perfLowerLimit = 333;
    private AppSettings.PerformanceLevel performance;

    /**
     * Brightness error at the last ISO adjustment, compared by sign with the next one.
     */
    private int lastIsoDelta = 0;
    private int stableCount = 0;
    /**
     * Sensor ISO range from checkCameraAccess, -1 on each bound when the range is missing.
     */
    private int minIso;

    private int maxIso;
    /**
     * Starts at 0; the first updateIso call keeps it and the clamp then raises it to minIso.
     */
    private int iso = 0;

    private boolean isoStable = false;
    /**
     * Passed to jImage; set from the post-raw boost result at lock time, 1 when that value is
     * missing.
     */
    private int sharpnessLevel = 1;

    private int minBoost;
    private int maxBoost;

    private long minExposure;
    private long maxExposure;

    /**
     * Only the success path yields CameraAccessGranted, and only when all four ISO and exposure
     * bounds are positive; other early returns give CameraAccessUnknown.
     */
    protected enum CameraAccessResult { CameraAccessUnknown, CameraAccessGranted, CameraAccessDenieded, CameraNotSupported, CameraSecurityException }

    /**
     * Derived from the current ISO in getBrightnessLevel: a low ISO means a bright scene.
     */
    protected  enum BrightnessLevel {
        Brightness_Low, Brightness_Norm, Brightness_High
    }

    /**
     * Initializes class properties
     *
     * @param activity        The parent camera activity instance
     * @param textureView     The camera view
     */

    protected CameraHdManager(Activity activity, CameraHdTextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;
        // Callbacks run on the main looper, as a null handler gives on a device.
        this.backgroundHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Passes the chosen preview size to the activity only when it is the camera screen.
     */
    private void notifySize(int width, int height) {
        if (activity instanceof CameraActivity) {
            ((CameraActivity) activity).setCameraSize(width, height);
        }
    }

    /**
     * Does nothing until onOpened and createSession have set the device and the builder; called
     * from onConfigured and triggerDryFire.
     */
    private void startCapture() {
        if (cameraDevice != null && requestBuilder != null) {
            /** Configure the sharpness level
             */
            jSharpnessOn(true);

            /** Mark the HD calibration as running
             */
            hdRunning = true;

            applyHdRequest();
        }
    }

    /**
     * Starts the automatic phase: a repeating request with auto focus, exposure and white balance,
     * whose callback waits for the first frame with a locked focus and converged exposure and then
     * hands over to manual control.
     */
    private void applyHdRequest() {
        // MainActivity also builds a manager for its HD probe; only the camera screen refreshes.
        if (activity instanceof CameraBaseActivity) ((CameraBaseActivity) activity).refreshStateAsync();
        // Unlocking here keeps updateIso and applyExposureRequest idle and lets the callback
        // search for a lock; it also resets isoStep.
        setAeLock(false);

        try {
            // Set Auto-focus, auto-exposure and auto white balance

            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

            // Set the post-raw sensitivity boost to the lowest supported value
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && minBoost > 0) { requestBuilder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, minBoost); }

            //  Trigger auto-focusing
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

                    // Runs on every result, so the stored zoom follows the device even before the
                    // lock is found.
                    zoomRatio = getZoomRatio(result);
                    jZoomRatio(zoomRatio);

                    // The lock search is skipped once aeLocked is set, and when the activity is
                    // not the camera screen.
                    if (!aeLocked && previewSize != null && activity != null && activity instanceof CameraActivity) {
                        // Both getters turn a missing state into a locked or converged value, so a
                        // device that does not report them passes the check on the first frame.
                        int afState = getAfState(result);
                        int aeState = getAeState(result);
                        getLensState(result);

                        // Read the current color correction values
                        colorGains = getColorGains(result);
                        colorTransform = getColorTransform(result);

                        // Check if it's time to lock auto color and focus, and start exposure control mode.
                        boolean locked = (afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED);
                        // Example: AF FOCUSED_LOCKED with AE still SEARCHING waits; AF
                        // NOT_FOCUSED_LOCKED with AE CONVERGED proceeds.
                        if (locked && (aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED)) {
                            // preview should stablized. Save current values.

                            sharpnessLevel = getPostRawBoost(result);
                            // Its return value is unused; the call only records the first focal
                            // length into the field.
                            getFocalLength(result);
                            // Also records this reading into focusDistance if that is still -1,
                            // which is what onFocusReady checks.
                            float focus = getFocusDistance(result);

                            // Stop the repeating request
                            try {
                                // The repeating request still carries AF_TRIGGER_START; stopping
                                // it first makes the cancel capture below the last focus request
                                // sent.
                                captureSession.stopRepeating();
                            } catch (CameraAccessException e) {
                                new LHReport().reportRuntimeError(1, 18, null);
                            }

                            cancelAutoFocusTrigger();
                            // Sets the lock, so later results of this callback skip the lock
                            // search.
                            onFocusReady(focus);

                        }
                    }
                }
            };

            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);

        } catch (CameraAccessException ex) {
            new LHReport().reportRuntimeError(1, 7, null);
        }
    }

    /**
     * Sends one capture with the autofocus trigger cancelled; CANCEL stays on the shared builder,
     * so later requests built from it carry it too.
     */
    private void cancelAutoFocusTrigger() {
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                }
            };

            captureSession.capture(requestBuilder.build(), callback, backgroundHandler);

        } catch (CameraAccessException e) {
            new LHReport().reportRuntimeError(1, 13, null);
        }


    }

    /**
     * Ends the automatic phase: a stored distance above 0 becomes the fixed target, 0 starts a
     * sweep, and -1 keeps the previous target.
     */
    private void onFocusReady(float focus) {
        setAeLock(true);
        // A NaN distance fails both comparisons and ends up in the stopHd path.
        if (focusDistance >= 0) {
            // A zero focus distance starts the focus sweep
            if (focusDistance == 0) {
                // Returning here leaves hdRunning true; stepFocusSweep calls stopHd when the sweep
                // ends.
                startFocusSweep();
                return;
            }
            focusDistanceTarget = focus;
        }
        stopHd();
    }

    /**
     * Resets the sweep's best-so-far values; applyExposureRequest then advances the target once
     * per frame.
     */
    private void startFocusSweep() {
        maxSharpness = 0;
        focusBaseline = 0;
        savedFocus = 0;
        focusDistanceTarget = focusStep;
        focusSweep = true;
    }

    private void markSurfaceReady() {
        surfaceReady = true;
    }

    /**
     * Only when the size changes: the new size is stored first, so checkCameraAccess skips its
     * size search and reopens at this size, and the choice is saved for the next start.
     */
    private void useHighResolution() {
        Size newSize = new Size(largeSize.getWidth(), largeSize.getHeight());
        if (!newSize.equals(previewSize)) {
            previewSize = newSize;
            // The reopen runs on the UI thread; previewSize has already changed when it starts.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SoundEffects.initialize(activity).playCrickets();
                    closeCamera();
                    checkCameraAccess();
                }
            });

            AppSettings.getInstance(activity).setCameraResolutionHigh(true);
        }
    }

    /**
     * Same steps as useHighResolution with the 720×480 size and the setting stored as false.
     */
    private void useLowResolution() {

        Size newSize = new Size(smallSize.getWidth(), smallSize.getHeight());
        if (!newSize.equals(previewSize)) {

            previewSize = newSize;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SoundEffects.initialize(activity).playCrickets();
                    closeCamera();
                    checkCameraAccess();
                }
            });

            AppSettings.getInstance(activity).setCameraResolutionHigh(false);
        }
    }

    /**
     * The selected camera id is stored in these preferences under kCameraIdKey by
     * checkCameraAccess and read by applyZoomDelta.
     */
    private SharedPreferences getPrefs() {
        return AppSettings.getInstanceOrThrow().getPreferences();
    }

    /**
     * Needs an open device, an available texture, a chosen size and a reader; if any is missing no
     * session is made and the camera stays idle.
     */
    private void createSession() {
        if (cameraDevice != null && textureView.isAvailable() && previewSize != null && imageReader != null) {
            try {
                SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                // Objects.requireNonNull throws NullPointerException if the texture has no
                // SurfaceTexture, and that exception is not caught here.
                Objects.requireNonNull(surfaceTexture).setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                List<Surface> surfaceList = new ArrayList<>();
                Surface readerSurface = imageReader.getSurface();
                surfaceList.add(readerSurface);
                // A new builder drops every setting from the previous session, including AF
                // trigger and zoom.
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder.addTarget(readerSurface);

                CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // Each new session resets the first-reading fields so the getters record
                        // fresh values from its results.
                        captureSession = session;

                        if (previewSize != null) {
                            // Reset the values taken from the first capture results
                            initialZoom = -1.0f;
                            focalLength = -1.0f;
                            focusDistance = -1.0f;
                            startCapture();
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {


                    }
                };

                cameraDevice.createCaptureSession(surfaceList, stateCallback, backgroundHandler);

            } catch (CameraAccessException ex) {
                new LHReport().reportRuntimeError(1, 6, null);
            }
        }
    }

    /**
     * The callback to receive the video surface's ready state
     *
     */

    public final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {

        // The camera is opened only once the preview surface exists, because createSession needs
        // textureView.isAvailable().
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {

            // Check the camera and open it; one left open for an earlier surface closes first
            closeCamera();
            checkCameraAccess();

            // Mark the preview surface as ready
            markSurfaceReady();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { }

        // Returning true lets the TextureView release the SurfaceTexture itself; the camera is not
        // closed here.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { return true; }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
    };

    /**
     * Camera device state callback
     *
     */


    private CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

        // The device is stored only while a reader exists; createSession then builds the session
        // on it.
        @Override
        public void onOpened(CameraDevice camera) {
            // A device that opens after closeCamera (the HD probe closes at once) is closed too.
            if (imageReader == null) { camera.close(); return; }
            cameraDevice = camera;
            createSession();
        }

        // Clearing the field makes createSession, startCapture and onFrame treat the camera as
        // closed.
        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }
    };

    /**
     * A missing AE state counts as CONVERGED so it never blocks the lock in applyHdRequest.
     */
    private int getAeState(TotalCaptureResult result) {
        int aeState = CaptureRequest.CONTROL_AE_STATE_CONVERGED;
        try {
            Integer value = result.get(CaptureResult.CONTROL_AE_STATE);
            aeState = value != null ? value : CaptureRequest.CONTROL_AE_STATE_CONVERGED;
        } catch (IllegalArgumentException ex) {
            new LHReport().reportRuntimeError(1, 28, null);
        }

        return aeState;
    }

    /**
     * INACTIVE is mapped to FOCUSED_LOCKED as well, so a lens that never starts autofocus still
     * lets the automatic phase finish.
     */
    private int getAfState(TotalCaptureResult result) {
        int afState = CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED;

        try {
            Integer value = result.get(CaptureResult.CONTROL_AF_STATE);
            afState = value != null ? value : CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED;
            if (afState == CaptureRequest.CONTROL_AF_STATE_INACTIVE) {
                afState = CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED;
            }
        } catch (IllegalArgumentException ex) {
            new LHReport().reportRuntimeError(1, 24, null);
        }

        return afState;
    }

    /**
     * Returns null when the result lacks color gains.
     */
    private RggbChannelVector getColorGains(TotalCaptureResult result) {
        RggbChannelVector colorGains = null;
        try {
            RggbChannelVector value = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
            colorGains = value != null ? value : null;
        } catch (IllegalArgumentException ex) {
            new LHReport().reportRuntimeError(1, 36, null);
        }
        return colorGains;
    }

    private ColorSpaceTransform getColorTransform(TotalCaptureResult result) {
        ColorSpaceTransform colorTransform = null;
        try {
            ColorSpaceTransform value = result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
            colorTransform = value != null ? value : null;
        } catch (IllegalArgumentException ignored) {  }
        return colorTransform;
    }

    /**
     * Returns -1 when absent; only the first reading after onConfigured is kept in the field.
     */
    private float getFocalLength(TotalCaptureResult result) {
        float focalLength = -1.0f;
        try {
            Float value = result.get(CaptureResult.LENS_FOCAL_LENGTH);
            if (value != null) {
                focalLength = value;
                if (this.focalLength < 0) this.focalLength = focalLength;
            }
        } catch (IllegalArgumentException ex) {
            new LHReport().reportRuntimeError(1, 22, null);
        }
        return focalLength;
    }

    /**
     * Returns -1 when absent; the first reading after onConfigured goes into focusDistance, which
     * onFocusReady inspects.
     */
    private float getFocusDistance(TotalCaptureResult result) {
        float focusDistance = -1.0f;
        try {
            Float value = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
            if (value != null) {
                focusDistance = value;
                if (this.focusDistance < 0) this.focusDistance = focusDistance;
            }
        } catch (IllegalArgumentException ex) {
            new LHReport().reportRuntimeError(1, 23, null);
        }
        return focusDistance;
    }

    /**
     * Returns 1 below API 24 or when the result lacks the boost value.
     */
    private int getPostRawBoost(TotalCaptureResult result) {
        int postRawBoost = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        try {
            Integer value = result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
            postRawBoost = value != null ? value : 1;
        } catch (IllegalArgumentException ex) {
            new LHReport().reportRuntimeError(1, 27, null);
        } } return postRawBoost;
    }

    private int getLensState(TotalCaptureResult result) {
        int lensState = -1;
        try {
            Integer value = result.get(CaptureResult.LENS_STATE);
            if (value != null) {
                lensState = value;
                if (this.lensState < 0) this.lensState = lensState;
            }
        } catch (IllegalArgumentException ex) {
            new LHReport().reportRuntimeError(1, 21, null);
        }
        return lensState;
    }

    /**
     * Returns -1 below API 30 or when the result lacks the zoom ratio.
     */
    private float getZoomRatio(TotalCaptureResult result) {
        float zoomRatio = -1.0f;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Float value = result.get(CaptureResult.CONTROL_ZOOM_RATIO);
            if (value != null) {
                zoomRatio = value;
                if (this.initialZoom < 0) this.initialZoom = zoomRatio;
            } }
        } catch (IllegalArgumentException ex) { new LHReport().reportRuntimeError(1, 20, null); }
        return zoomRatio;
    }

    /**
     * Called for every analysed frame; ISO only changes once a preview size exists and the
     * automatic phase has set the lock.
     */
    private void adjustExposure(int brightness) {
        if (cameraDevice == null || requestBuilder == null) return;

        if (previewSize == null) capturePreviewLocked();
        if (previewSize != null && aeLocked) {
            updateIso(brightness);
            applyExposureRequest();
        }
    }

    /**
     * One capture that turns off automatic control, fixes the frame duration and locks white
     * balance.
     */
    private void capturePreviewLocked() {
        // Switch to manual exposure and lock white balance

        try {

            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_OFF);
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);

            // DisplayConstants gives milliseconds and camera2 wants nanoseconds: a 33 ms duration
            // becomes 33,000,000.
            long frameDurations = (long) (DisplayConstants.frameDurationMs * 1.0E6);
            requestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, frameDurations);

            requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);

            captureSession.capture(requestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) { new LHReport().reportRuntimeError(1, 8, null);
        } catch (IllegalStateException e) { new LHReport().reportRuntimeError(1, 9, null);
        } catch (IllegalArgumentException e) { new LHReport().reportRuntimeError(1, 10, null); }
    }

    /**
     * Moves ISO against the brightness error once every isoStep+1 frames: with isoStep 1 the first
     * frame only counts, the second adjusts.
     */
    private void updateIso(int brightness) {

        // The ISO is held during the sweep so sharpness values are compared at the same exposure.
        if (focusSweep) return;

        final double stepPercent = 0.1d;

        int newIso = iso;
        final int maxBrightness = 64;
        int brightnessDelta = brightness;

        if (isoStep < minIsoStep) isoStep = minIsoStep;
        if (isoStep > maxIsoStep) isoStep = maxIsoStep;

        // stableCount > 0 keeps the very first call a waiting frame, even though isoStep is at
        // least 1.
        if (stableCount > 0 && stableCount >= isoStep) {

            // The brightness error changed sign: wait longer between adjustments
            boolean isDeltaStable =
                    (lastIsoDelta > 0 && brightnessDelta < 0)
                    || (lastIsoDelta < 0 && brightnessDelta > 0);

            // Can reach 11 here; the clamp at the next call brings it back to 10.
            if (isDeltaStable) isoStep++;

            stableCount = 0;
            lastIsoDelta = brightnessDelta;

            // Clamping to ±64 limits one step to 10% of the ISO.
            if (brightnessDelta < -maxBrightness) brightnessDelta = -maxBrightness;
            if (brightnessDelta > maxBrightness) brightnessDelta = maxBrightness;

            // Example: iso 400 with error 32 gives 400 − 400×0.1×32/64 = 380; error 128 is clamped
            // to 64 and gives 360; a negative error raises ISO.
            newIso = (int) Math.round((double) iso - (double) iso * stepPercent * brightnessDelta / maxBrightness);

        } else {
            stableCount++;
        }

        if (newIso < minIso) newIso = minIso;
        if (newIso > maxIso) newIso = maxIso;

        // Also true on every waiting frame, because those frames keep iso unchanged.
        isoStable = iso == newIso;
        iso = newIso;
    }

    /**
     * Runs once per manual request during the sweep: records the target if the latest sharpness is
     * a new maximum, then advances it.
     */
    private void stepFocusSweep() {

        int sharpness = lastSharpness;

        // Remember the focus distance with the highest reported value
        if (sharpness > maxSharpness) {
            maxSharpness = sharpness;
            savedFocus = focusDistanceTarget;
        }

        // Example: 0.05 becomes 0.0525, then 0.055125.
        focusDistanceTarget *= focusGrowth;
        // At the end of the sweep the best distance found is kept as the fixed target. If no frame
        // beat maxSharpness, savedFocus stays 0, which selects continuous autofocus in
        // applyExposureRequest.
        if (focusDistanceTarget >= focusLimit) {
            focusDistanceTarget = savedFocus;
            focusSweep = false;
            stopHd();
        }
    }

    /**
     * Builds the manual request for each frame: fixed exposure time from DisplayConstants, the ISO
     * from updateIso, and a fixed or continuous focus.
     */
    private void applyExposureRequest() {
        if (!aeLocked) return;

        // The exposure time never changes, so brightness is steered through ISO alone.
        long exposureNs = (long) (DisplayConstants.exposureTimeMs * 1.0E6);

        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureNs);
        requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);

        long frameDurations = (long) (DisplayConstants.frameDurationMs * 1.0E6);
        requestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, frameDurations);

        // Stepping before the focus settings below puts the new sweep target into this same
        // request.
        if (focusSweep) stepFocusSweep();

        if (focusDistanceTarget > 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistanceTarget);
        } else requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

        try {
            // Repeating, so frames keep coming when one is dropped; each frame updates it.
            captureSession.setRepeatingRequest(requestBuilder.build(),null, backgroundHandler);
        } catch (CameraAccessException e) { new LHReport().reportRuntimeError(1, 33, null);
        } catch (IllegalStateException e) { new LHReport().reportRuntimeError(1, 34, null);
        } catch (IllegalArgumentException e) { new LHReport().reportRuntimeError(1, 35, null); }
    }


    protected float getZoomValue() {
        return zoomRatio;
    }

    /**
     * Only on API 30 and above, with an open device and builder, is the zoom applied and true
     * returned. The new ratio is clamped to 1 and to the smaller of the device maximum and
     * DisplayConstants.maxZoomRatio.
     */
    protected boolean applyZoomDelta(float delta) {
        boolean applied = false;

        /**
         * Use zoom ratio control if API >= 30
         */
        if (cameraDevice != null && requestBuilder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                // The id saved by checkCameraAccess; without it the method returns false and
                // nothing changes.
                String id = getPrefs().getString("kCameraIdKey", null);
                if (id == null) return false;

                CameraCharacteristics characteristics;
                characteristics = manager.getCameraCharacteristics(id);

                /**
                 * Apply device's zoom ratio range
                 */
                float maxZoom = 1.0f;
                try {
                    // The maximum digital zoom serves as the upper bound, falling back to 1 when
                    // it is missing.
                    Float value = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                    maxZoom = value != null ? value : 1.0f;
                } catch (IllegalArgumentException ex) { new LHReport().reportRuntimeError(1, 14, null); }
                if (maxZoom > DisplayConstants.maxZoomRatio) { maxZoom = DisplayConstants.maxZoomRatio; }

                // Example: ratio 1.0 with delta 0.5 and a bound of 4 gives 1.5; delta -2 gives -1,
                // raised to 1.0.
                float newZoom = zoomRatio + delta;

                if (newZoom < 1.0f) newZoom = 1.0f;
                if (newZoom > maxZoom) newZoom = maxZoom;

                zoomRatio = newZoom;
                jZoomRatio(newZoom);

                requestBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio);
                // A single capture; later requests built from the shared builder keep the new
                // ratio.
                captureSession.capture(requestBuilder.build(),null, backgroundHandler);

            } catch (CameraAccessException e) { new LHReport().reportRuntimeError(1, 29, null); }
            // Reached also after a caught CameraAccessException, so true is returned in that case
            // too.
            applied = true;
        }

        return applied;
    }

    /**
     * The thresholds are checked in order: ISO 20 with range 100–3200 is High, 400 is Norm, 1600
     * is Low.
     */
    protected BrightnessLevel getBrightnessLevel() {
        if (iso <= minIso) return BrightnessLevel.Brightness_High;
        if (iso < 25) return BrightnessLevel.Brightness_High;
        if (iso >= maxIso) return BrightnessLevel.Brightness_Low;
        if (iso > 1000) return BrightnessLevel.Brightness_Low;
        return BrightnessLevel.Brightness_Norm;
    }

    /**
     * Only checks that the camera is usable: it closes again at once, granted or not.
     */
    protected boolean initCamera() {

        // The reader is closed right after, so a device that opens later is closed in onOpened.
        CameraAccessResult result = checkCameraAccess();
        closeCamera();
        if (result == CameraAccessResult.CameraAccessGranted) { return true; }

        return false;
    }

    protected float getIso() {
        return iso;
    }

    protected float getMaxIso() { return maxIso; }

    protected float getMinIso() { return minIso; }

    /**
     * Sets the exposure lock state and resets the ISO adjustment step.
     *
     * @param lock  Use lock for operation mode.
     */

    protected void setAeLock(boolean lock) {
        // Every lock change restarts ISO stepping at the shortest interval.
        aeLocked = lock;
        isoStep = minIsoStep;
    }

    /**
     * Device and reader are closed and nulled; previewSize and the session fields are left as they
     * are.
     */
    protected void closeCamera() {
        try {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (Exception ex) { new LHReport().reportRuntimeError(1, 12, null); }
    }

    // Exposure time in ms of the manual exposure, -1 before exposure is locked.
    protected float getExposure() {
        return aeLocked ? (float) DisplayConstants.exposureTimeMs : -1.0f;
    }

    protected boolean isIsoStable() {
        return isoStable;
    }

    protected boolean isHdRunning() { return hdRunning; }

    /**
     * Ends calibration from onFocusReady or the end of a sweep, then tells the base activity it
     * has finished.
     */
    protected void stopHd() {
        jSharpnessOn(false);
        hdRunning = false;
        if (activity instanceof CameraBaseActivity) ((CameraBaseActivity) activity).handleCalibrationFinished();
    }

    /**
     * Called for every frame on the camera screen: the ready state decides whether scores count
     * and whether a switch to high resolution is allowed.
     */
    protected void adjustPerformance() {
        boolean calibrated = false;
        boolean canAdjust = false;
        // During firing and ceasefire the score resets every frame, so no switch happens; only the
        // setup-target state allows both directions, other states only the low switch.
        switch (HitLayerActivity.hitState.getReadyState()) {

            case ReadyStateSetupTarget:

                calibrated = true;
                canAdjust = true;

                break;

            case ReadyStateCommenceFiring:
			case ReadyStateCeasefire:

                perfScore = 0;
                calibrated = false;
                canAdjust = false;

                break;

            default:

                calibrated = true;

                break;
        }

        if (calibrated) {
            if (performance == AppSettings.PerformanceLevel.Performance_High) perfScore++;
            if (performance == AppSettings.PerformanceLevel.Performance_Low) perfScore--;

            // Example: 1000 high-performance frames in a row take the score from 0 to 1000, past
            // the limit of 999; 334 low frames reach -334 and trigger useLowResolution.
            if (perfScore > perfUpperLimit) {
                perfScore = 0;
                if (canAdjust) useHighResolution();
            }

            if (perfScore < -perfLowerLimit) {
                perfScore = 0;
                useLowResolution();
            }
        }
    }

    /**
     * Restarts the automatic phase on the current session; needs an open device and builder.
     */
    protected void triggerDryFire() {

        markSurfaceReady();
        startCapture();
    }

    /**
     * Always uses the first camera id, reads its ranges, picks a preview size, creates the reader
     * and opens the device; the device's own callbacks continue in onOpened.
     */
    protected CameraAccessResult checkCameraAccess() {
        CameraAccessResult result = CameraAccessResult.CameraAccessUnknown;
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) return result;

        try {
            String[] cameraIdList = manager.getCameraIdList();
            if (cameraIdList.length == 0) return result;

            String id = cameraIdList[0];
            // Preferences are written only when the id differs from the stored one.
            if (!id.equals(getPrefs().getString("kCameraIdKey", null))) {
                SharedPreferences.Editor editor = getPrefs().edit();
                editor.putString("kCameraIdKey", id);
                editor.apply(); }

            CameraCharacteristics characteristics = null;
            characteristics = manager.getCameraCharacteristics(id);

            /**
             * Read the minimum focus distance
             */
            minFocusDistance = -1.0f;
            try {
                Float value = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                minFocusDistance = value != null ? value : -1.0f;
            } catch (IllegalArgumentException ex) { new LHReport().reportRuntimeError(1, 15, null); }

            /**
             * Read the post-raw sensitivity boost range
             */
            minBoost = -1; maxBoost = -1;
            // The boost range exists only from API 24; below that both bounds stay -1 and
            // applyHdRequest sets no boost.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Range<Integer> isoBoostRange = characteristics.get(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE);
                    minBoost = isoBoostRange != null ? isoBoostRange.getLower() : -1;
                    maxBoost = isoBoostRange != null ? isoBoostRange.getUpper() : -1;
                } catch (IllegalArgumentException ex) { new LHReport().reportRuntimeError(1, 16, null); }
            }

            /**
             * Read the sensitivity range
             */
            maxIso = -1;
            minIso = -1;
            try {
                Range<Integer> isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                minIso = isoRange != null ? isoRange.getLower() : -1;
                maxIso = isoRange != null ? isoRange.getUpper() : -1;
            } catch (IllegalArgumentException ex) { new LHReport().reportRuntimeError(1, 32, null); }

            /**
             * Read the exposure time range
             */
            minExposure = -1;
            maxExposure = -1;
            try {
                Range<Long> exposureRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                minExposure = exposureRange != null ? exposureRange.getLower() : -1L;
                maxExposure = exposureRange != null ? exposureRange.getUpper() : -1L;
            } catch (IllegalArgumentException ex) { new LHReport().reportRuntimeError(1, 17, null); }

            // Called before the size search, so native code gets the ranges even when no size is
            // found.
            jRange(minIso, maxIso, minExposure, maxExposure);

            Size[] sizeList = null;
            StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (configurationMap != null) {
                // Sizes that MediaRecorder can use serve as candidate preview sizes.
                sizeList = configurationMap.getOutputSizes(MediaRecorder.class); }

            if (sizeList == null) return result;
            // Preferred size: an exact match for 1280×720 or 720×480, chosen by the stored
            // resolution setting.
            if (previewSize == null) {
                boolean needsHighRes = AppSettings.getInstance(activity).isCameraResolutionHigh();
                for (Size size : sizeList) {
                    if (needsHighRes && largeSize.equals(size)) { previewSize = size; break; }
                    if (!needsHighRes && smallSize.equals(size)) { previewSize = size; break; } } }

            if (previewSize == null) {
                // Fallback: any size between 720×480 and 1280×720 whose aspect is between 1.3 and
                // 2.0; 960×540 (1.78) qualifies, 720×720 (1.0) does not, and the last qualifying
                // size wins.
                for (Size size : sizeList) {
                    boolean wOk = false;
                    boolean hOk = false;
                    int w = size.getWidth();
                    int h = size.getHeight();
                    wOk = w <= largeSize.getWidth() && w >= smallSize.getWidth();
                    hOk = h <= largeSize.getHeight() && h >= smallSize.getHeight();
                    double aspect = (double) w / h;
                    if (wOk && hOk && aspect > 1.3d && aspect < 2.0d) previewSize = size; } }

            if (previewSize == null) return result;

            int w = previewSize.getWidth();
            int h = previewSize.getHeight();

            textureView.setAspectRatio(w, h);
            notifySize(w, h);

            // Frames are YUV_420_888, with at most three images held at once.
            imageReader = ImageReader.newInstance(w, h, ImageFormat.YUV_420_888, 3);
            imageReader.setOnImageAvailableListener(CameraActivity.imageAvailableListener, null);

            // Opened before the ranges decide the result, so the device opens even when
            // CameraAccessUnknown is returned.
            manager.openCamera(id, deviceStateCallback, null);

            if (minIso > 0 && maxIso > 0 && minExposure > 0 && maxExposure > 0) result = CameraAccessResult.CameraAccessGranted;

            return result;

        } catch (CameraAccessException ex) {
            new LHReport().reportRuntimeError(1, 2, null);
            result = CameraAccessResult.CameraAccessDenieded;
        } catch (NullPointerException ex) {
            new LHReport().reportRuntimeError(1, 3, null);
            result = CameraAccessResult.CameraNotSupported;
        } catch (SecurityException ex) {
            new LHReport().reportRuntimeError(1, 4, null);
            result = CameraAccessResult.CameraSecurityException;
        } catch (Exception ex) { new LHReport().reportRuntimeError(1, 5, null); }

        // Only the exception paths clear the size, so the next call searches again.
        previewSize = null;

        return result;
    }

    /**
     * The native result must have exactly 13 entries, otherwise the frame is dropped before
     * exposure is adjusted; the repeating request keeps the frames coming. Enum indexes outside
     * the valid range fall back to defaults.
     */
    protected void onFrame(Mat mat) {
        // Time of the latest call in milliseconds.
        lastFrameTime = System.nanoTime() / 1000000;

        // Nothing runs for an empty Mat or a closed camera, including exposure control.
        if (cameraDevice != null && mat != null && !mat.empty()) {

        int[] values = jImage(mat.getNativeObjAddr(), iso, sharpnessLevel);

        if (values == null || values.length != 13) return;

        // Index layout: 0–1 hit point, 2 brightness for exposure control, 3 light level, 4–7 hit
        // area, 8 reload mark, 9 laser color, 10 auto-color flag, 11 sharpness, 12 performance
        // level.
        int x = values[0];
        int y = values[1];
        int brightness = values[2];
        int lightLevel = values[3];
        int hitAreaX = values[4];
        int hitAreaY = values[5];
        int hitAreaW = values[6];
        int hitAreaH = values[7];
        int reloadMark = values[8];
        int colorIndex = values[9];
        boolean autoColor = values[10] > 0;
        int sharpness = values[11];
        int performanceIndex = values[12];

        if (activity instanceof CameraActivity) {
            CameraActivity activity = (CameraActivity) this.activity;
            lastSharpness = sharpness;
            // Set when brightness is at least 47.5: 47 gives false, 48 true.
            lowLight = brightness >= 50 - 2.5d;

            BaseSettings.LaserColor laserColor = BaseSettings.LaserColor.LaserColorAuto;
            // An index outside the enum keeps LaserColorAuto.
            if (colorIndex >= 0 && colorIndex < BaseSettings.LaserColor.values().length) laserColor = BaseSettings.LaserColor.values()[colorIndex];

            activity.onHitDetected(x, y, laserColor, autoColor);
            activity.updateHitArea(hitAreaX, hitAreaY, hitAreaW, hitAreaH, reloadMark >= 0 && reloadMark < HitLayerActivity.ReloadMark.values().length ? HitLayerActivity.ReloadMark.values()[reloadMark] : HitLayerActivity.ReloadMark.RELOAD_MARK_UNKNOWN);
            activity.onLightLevelChanged(lightLevel);

            AppSettings.PerformanceLevel level = AppSettings.PerformanceLevel.Performance_Low;
            // An index outside the enum counts as low performance, which lowers perfScore.
            if (performanceIndex >= 0 && performanceIndex < AppSettings.PerformanceLevel.values().length) level = AppSettings.PerformanceLevel.values()[performanceIndex];
            this.performance = level;
            activity.setPerformanceLevel(level);

            adjustPerformance(); }


        // Runs for any valid frame, also when the activity is not the camera screen.
        adjustExposure(brightness); } }

}
