/*
 * Lets the user drag a crosshair over the camera view to set a hit offset point, and uses the
 * session's ready state to decide whether dragging is on, whether the crosshair shows and what
 * color it takes. setReadyState is the hub: for each proposed state it attaches or removes the
 * layout's touch listener, pushes the current offset point to the parent through updateHitOffset,
 * and shows, hides and redraws the crosshair layer. Touches go first through the listener, which
 * tracks the panning flag, then into a GestureDetectorCompat that calls back onScroll and
 * onSingleTapConfirmed on this activity. The crosshair layer reads the offset point, color and
 * draw rules back from this activity whenever it draws, so a change to offsetPoint or panning
 * shows only after invalidateCrosshair.
 */
package com.brivotec.brivotec;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class HitOffsetActivity extends HitLayerActivity
        implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Root layout that receives the touches and whose size gives the default offset point;
     * findLayout sets it on resume.
     */
    private RelativeLayout hitOffsetLayout;

    /**
     * Rebuilt on every resume; the touch listener hands every event to it so scrolls and taps
     * reach the callbacks below.
     */
    private GestureDetectorCompat touchHelper;
    /**
     * View that draws the crosshair; null until onResume finds it, which is why every use is
     * guarded.
     */
    private HitOffsetCrosshairLayer crosshairLayer;

    /**
     * True from a finger down until up or cancel; it makes getTrackingState report the pan state,
     * so in the allowed states the crosshair turns white while dragging.
     */
    private boolean panning;
    // Whether the current state lets the crosshair be dragged; onResume follows it.
    private boolean touchOn;
    /**
     * Set at each finger down to the object getOffsetPoint returns, and read at the start of each
     * scroll step.
     */
    private PointF dragStart;
    /**
     * Crosshair position in layout pixels; getOffsetPoint creates it lazily at the layout centre
     * and setOffsetPoint replaces it.
     */
    private PointF offsetPoint;

    /**
     * States that pick the crosshair color; getTrackingState only ever yields Pan or Set, and
     * getCrosshairColor is the only place the other values are matched.
     */
    protected enum TargetTrackingState {
        TargetTrackingStateNotFound,
        TargetTrackingStatePan,
        TargetTrackingStateFollow,
        TargetTrackingStateLock,
        TargetTrackingStateSet
    }

    private void hideCrosshair() {
        if (crosshairLayer != null) {
            crosshairLayer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reports Pan while a finger is down on the layout and Set otherwise.
     */
    private TargetTrackingState getTrackingState() {
        TargetTrackingState trackingState = TargetTrackingState.TargetTrackingStateSet;
        if (panning) {
            trackingState = TargetTrackingState.TargetTrackingStatePan;
        }
        return trackingState;
    }

    private void findLayout() {
        // Looked up once and kept, so later resumes reuse the same view.
        if (hitOffsetLayout == null) {
            hitOffsetLayout = findViewById(R.id.hit_offset_layout);
        }
    }

    private void showCrosshair() {
        if (crosshairLayer != null) {
            crosshairLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while the layout has not been found yet, which is the case when setReadyState
     * runs before the first onResume; touchOn lets onResume attach the listener later.
     */
    private void enableTouch() {
        if (hitOffsetLayout != null) {
            hitOffsetLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // On finger down, remember the start point and mark panning so the color logic
                    // sees the drag.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        panning = true;
                        dragStart = getOffsetPoint();
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                            || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        panning = false;
                        // Redraw on release so the crosshair drops the pan color at once.
                        invalidateCrosshair();
                    }
                    // Returns the detector's result; onDown returns true, so the layout keeps
                    // receiving the rest of the gesture.
                    return touchHelper.onTouchEvent(motionEvent);
                }
            });
        }
    }

    private void disableTouch() {
        // Cleared first so that a drag cut off by a state change doesn't leave the crosshair in
        // its pan color.
        panning = false;
        if (hitOffsetLayout != null) {
            hitOffsetLayout.setOnTouchListener(null);
        }
    }

    private void createTouchHelper() {
        // This activity also implements OnDoubleTapListener, so the detector uses it for taps as
        // well, which is what makes onSingleTapConfirmed fire.
        touchHelper = new GestureDetectorCompat(this, this);
    }

    private void applyHitOffset() {
        // Pushes the current point to the parent; that point is null when the layout was never
        // found and no point was set.
        updateHitOffset(getOffsetPoint());
    }

    /**
     * Moves the point with the finger because distanceX and distanceY are the previous position
     * minus the new one. Example: a finger moving 30 px right gives a distanceX of -30, so x grows
     * by 10.
     */
    private void scrollPanFine(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        PointF dragStartRef = new PointF();
        dragStartRef.x = dragStart.x;
        dragStartRef.y = dragStart.y;

        // Scale the scroll distance down so the offset point moves slower than the finger
        PointF focusPoint = getOffsetPoint();
        focusPoint.x -= distanceX / 3.0F;
        focusPoint.y -= distanceY / 3.0F;
        // Goes through setOffsetPoint so the parent's hit offset is updated on every scroll step,
        // not only at release.
        setOffsetPoint(focusPoint);

        invalidateCrosshair();
    }

    /**
     * Follows the same movement rule as scrollPanFine, a third of each scroll step in the finger's
     * direction, and is used outside the three setup states.
     */
    private void scrollPanCoarse(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        PointF dragStartRef = new PointF();
        dragStartRef.x = dragStart.x;
        dragStartRef.y = dragStart.y;

        PointF focusPoint = getOffsetPoint();
        focusPoint.x -= distanceX / 3.0F;
        focusPoint.y -= distanceY / 3.0F;
        setOffsetPoint(focusPoint);

        invalidateCrosshair();
    }

    private void findCrosshairLayer() {
        if (crosshairLayer == null) {
            crosshairLayer = findViewById(R.id.hitOffsetCrosshairLayer);
        }
    }

    /**
     * Asks the layer to redraw; its onDraw reads position, color and visibility rules back from
     * this activity.
     */
    protected void invalidateCrosshair() {
        if (crosshairLayer != null) {
            crosshairLayer.invalidate();
        }
    }

    /**
     * Allowed when basic range setup is off, and never in the four hit offset states from Set to
     * Completed, whatever that setting is.
     */
    protected boolean isCrosshairAllowed() {
        boolean isAllowed = !baseSettings.isBasicRangeSetupOn();
        SessionState.ReadyState readyState = getReadyState();
        switch (readyState) {
            case ReadyStateHitOffsetSet:
            case ReadyStateHitOffsetDelay:
            case ReadyStateHitOffsetHit:
            case ReadyStateHitOffsetCompleted:
                isAllowed = false;
                break;
        }
        return isAllowed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gets the app settings, sound effects and setup progress ready with this activity's
        // context at creation.
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);

        SetupProgress.getInstance(this);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Must return true; with false, the detector would report the down as unhandled and the
        // layout would get no scroll or tap events after it.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Looked up here rather than in onCreate; until this runs, enableTouch, getOffsetPoint and
        // the crosshair helpers do nothing or return null.
        findLayout();

        findCrosshairLayer();

        // A new helper is created on every resume before the listener is attached, so the listener
        // never sees a null helper. The listener comes back only in a state that allows dragging.
        createTouchHelper();

        if (touchOn) {
            enableTouch();
        }
    }

    /**
     * Chooses fine panning in the two setup states and the light check, and coarse panning in
     * every other state. Always returns true so the detector treats each scroll as consumed.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean val = true;
        SessionState.ReadyState readyState = getReadyState();
        switch (readyState) {
            case ReadyStateSetupTarget:
            case ReadyStateSetupReload:
            case ReadyStateCheckLight:
                scrollPanFine(e1, e2, distanceX, distanceY);
                break;

            default:
                scrollPanCoarse(e1, e2, distanceX, distanceY);
                break;
        }
        return val;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Fires a dry shot with its sound in the setup, light check and fine tune states. The tap
     * counts as handled whenever the camera manager exists, even in other states where nothing
     * happens, and as not handled when the manager is null.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean handled = false;
        if (CameraActivity.cameraHdManager != null) {
            handled = true;
            SessionState.ReadyState readyState = getReadyState();
            switch (readyState) {
                case ReadyStateSetupTarget:
                case ReadyStateSetupReload:
                case ReadyStateCheckLight:
                case ReadyStateFineTune:
                    SoundEffects.getInstance().playDryFire();
                    CameraActivity.cameraHdManager.triggerDryFire();
                    break;
            }
        }
        return handled;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Lazily centres the point in the layout on first use: a 1080 by 1920 layout gives (540, 960),
     * and integer division makes an odd width of 1081 give 540 as well. Before layout measurement
     * both sizes are 0, which gives (0, 0), and whatever point is created is kept for later calls.
     */
    protected PointF getOffsetPoint() {
        if ((offsetPoint == null) && (hitOffsetLayout != null)) {
            offsetPoint = new PointF();
            offsetPoint.x = hitOffsetLayout.getWidth() / 2;
            offsetPoint.y = hitOffsetLayout.getHeight() / 2;
        }
        return offsetPoint;
    }

    /**
     * Stores the caller's object as the shared offset point and passes it straight to the parent's
     * updateHitOffset.
     */
    protected void setOffsetPoint(PointF offsetPoint) {
        this.offsetPoint = offsetPoint;
        super.updateHitOffset(offsetPoint);
    }

    /**
     * Starts red. In the six listed states a pan gives white and the Set state keeps red. An
     * unmatched target then forces white whatever came before. Example: Countdown without a drag
     * is red, but white once the target is unmatched.
     */
    protected int getCrosshairColor() {
        int color = Color.RED;
        boolean isAllowed = false;
        SessionState.ReadyState readyState = getReadyState();
        switch (readyState) {
            case ReadyStateSetupTarget:
            case ReadyStateFineTune:
            case ReadyStateHitOffsetSet:
            case ReadyStateHitOffsetDelay:
            case ReadyStateCountdown:
            case ReadyStateReloading:
                isAllowed = true;
                break;
        }
        if (isAllowed) {
            TargetTrackingState trackingState = getTrackingState();
            switch (trackingState) {
                case TargetTrackingStateNotFound:
                    color = Color.GRAY;
                    break;

                case TargetTrackingStatePan:
                case TargetTrackingStateFollow:
                case TargetTrackingStateLock:
                    color = Color.WHITE;
                    break;
            }
        }

        if (!super.isTargetMatched()) {
            color = Color.WHITE;
        }

        return color;
    }

    /**
     * Draws only when all five conditions hold: the ready state is one of the eleven listed, the
     * shot type is freeTarget with pro or advanced range setup, session overlap is off, units are
     * not off, and the camera is ready. Example: a freeTarget session in advanced setup during
     * Countdown, with inch units and a ready camera, draws; the same session during SetupTarget
     * does not.
     */
    protected boolean shouldDrawCrosshair() {
        boolean shouldDraw = true;
        boolean readyAllowed = false;
        SessionState.ReadyState readyState = getReadyState();
        switch (readyState) {
            case ReadyStateFineTune:
            case ReadyStateHitOffsetSet:
            case ReadyStateHitOffsetDelay:
            case ReadyStateHitOffsetHit:
            case ReadyStateHitOffsetCompleted:
            case ReadyStateCountdown:
            case ReadyStateReloading:
            case ReadyStateCommenceFiring:
            case ReadyStateCeasefire:
            case ReadyStatePaused:
            case ReadyStateHitReload:
                readyAllowed = true;
                break;
        }

        boolean focusAllowed = false;
        switch (shotType) {
            case freeTarget:
                switch (baseSettings.rangeSetup) {
                    case rangeSetupPro:
                    case rangeSetupAdvanced:
                        focusAllowed = true;
                        break;
                }
                break;
        }

        boolean burstMode = this.baseSettings.isSessionOverlapOn();
        boolean isEnabled = (super.currentUnits() != AppSettings.DistanceUnitMode.unitsOff);
        boolean cameraAction = isCameraReady();
        if (!readyAllowed || !focusAllowed || burstMode || !isEnabled || !cameraAction) {
            shouldDraw = false;
        }

        return shouldDraw;
    }

    /**
     * Sorts the state into three groups. The setup, light check, fine tune and Set states enable
     * dragging and show the crosshair at the offset. The later offset states and the firing states
     * through Paused show it but stop dragging. Every other state, HitReload included, stops
     * dragging and hides it.
     */
    @Override
    protected void setReadyState(SessionState.ReadyState proposedState) {
        boolean enableTouchness = false;
        boolean disableTouchness = false;
        boolean applyOffset = false;
        boolean hideCrosshair = false;

        // Called first so that the parent holds the new state before this class reacts to it.
        super.setReadyState(proposedState);

        AppSettings.getInstanceOrThrow().getPracticeMode();

        switch (proposedState) {
            case ReadyStateSetupTarget:
            case ReadyStateSetupReload:
            case ReadyStateCheckLight:
            case ReadyStateFineTune:
            case ReadyStateHitOffsetSet:
                enableTouchness = true;
                applyOffset = true;
                break;

            case ReadyStateHitOffsetDelay:
            case ReadyStateHitOffsetHit:
            case ReadyStateHitOffsetCompleted:
            case ReadyStateCountdown:
            case ReadyStateReloading:
            case ReadyStateCommenceFiring:
            case ReadyStateCeasefire:
            case ReadyStatePaused:
                disableTouchness = true;
                applyOffset = true;
                break;

            default:
                disableTouchness = true;
                hideCrosshair = true;
                break;
        }

        // Recorded even while the layout is still missing, so onResume can attach the listener
        // later.
        touchOn = enableTouchness;
        if (enableTouchness) {
            enableTouch();
        }

        if (disableTouchness) {
            disableTouch();
        }

        if (applyOffset) {
            // Applying before showing pushes the current point to the parent each time the
            // crosshair becomes visible.
            applyHitOffset();
            showCrosshair();
        }

        if (hideCrosshair) {
            hideCrosshair();
        }

        // Redrawn last so the color and draw rules are evaluated against the new state.
        invalidateCrosshair();
    }
}
