/*
 * Shows shooting results over a row of steel targets and zooms the target layer in and out with
 * property animations. bindViews, reached through setHitRect, finds the container, the white
 * background layer and the targets layer, and registers this activity as the layer's data source.
 * The layer then pulls shots, regions, scale and display flags back through the overridden getters
 * at the end. updateTargetsView picks the zone under the touch point and, with digital zoom on,
 * lets the ready state choose between zooming to the hit, zooming into the whole target or zooming
 * out, then passes either all shots or that target's shots to updateResults. The zoom methods
 * share zoomAnimator, lastTarget and the shown-shot fields, and every redraw goes through
 * invalidateTargets so it reaches the UI thread.
 */
package com.brivotec.brivotec;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * BlackSteelTargetsActivity is capable of displaying results of multi-target shooting
 */
public class BlackSteelTargetsActivity extends ResultsActivity implements BrivoTecBlackSteelTargetsLayer.LayerDataSource
{
    private RelativeLayout targetsContainer;
    private RelativeLayout bgLayer;
    private BrivoTecBlackSteelTargetsLayer targetsLayer;

    /**
     * The zoom currently in flight, kept so a later zoom can cancel it; null until the first
     * zoom-in.
     */
    private AnimatorSet zoomAnimator;

    /**
     * Zone chosen by the previous updateTargetsView call; comparing its index with the new zone's
     * index detects a repeated tap on the same target during ceasefire.
     */
    private ZoneInfo lastTarget;
    /**
     * When true, getDisplayedShots returns shownShots instead of every shot; the ceasefire branch
     * of updateTargetsView sets it, and the firing and zoom-out branches clear it.
     */
    private boolean usingShownTargets;
    private ArrayList<ShotRecord> shownShots;

    /**
     * Zooms so the selected zone fills the layout target rect, in two 500 ms phases played one
     * after the other. First the layer returns to scale 1 at the origin while the white background
     * fades out. Then it scales and shifts onto the zone while the background fades back in.
     * Without bound views or a zone nothing happens, and a call made while a zoom runs only
     * cancels that zoom.
     */
    private void zoomIntoTarget()
    {
        final ZoneInfo zone = getTargetAtPoint();
        if (targetsContainer == null || targetsLayer == null || zone == null)
            return;
        if (zoomAnimator != null && zoomAnimator.isRunning())
        {
            zoomAnimator.cancel();
            return;
        }
        RectF zoomToFit = toScreenRect(zone);
        RectF layoutRect = getLayoutTargetRect();
        float x = layoutRect.width();
        float y = layoutRect.height();
        // The zoom factor is the layout span over the zone span, per axis: a 400 px wide layout
        // rect and a 100 px wide zone give xz = 4.
        float xz = x / (zoomToFit.width());
        float yz = y / (zoomToFit.height());
        float x0 = layoutRect.centerX();
        float y0 = layoutRect.centerY();
        float x1 = zoomToFit.centerX();
        float y1 = zoomToFit.centerY();
        final float pivotX = x1;
        final float pivotY = y1;

        float xh = targetsContainer.getX();
        float yh = targetsContainer.getY();

        ObjectAnimator xsZIn = ObjectAnimator.ofFloat(targetsLayer, View.SCALE_X, 1);
        ObjectAnimator ysZIn = ObjectAnimator.ofFloat(targetsLayer, View.SCALE_Y, 1);
        ObjectAnimator xO = ObjectAnimator.ofFloat(targetsLayer, View.X, 0);
        ObjectAnimator yO = ObjectAnimator.ofFloat(targetsLayer, View.Y, 0);
        ObjectAnimator a0 = ObjectAnimator.ofFloat(bgLayer, View.ALPHA, 0);
        AnimatorSet setOut = new AnimatorSet();
        setOut.setDuration(500);
        setOut.playTogether(xsZIn, ysZIn, xO, yO, a0);
        setOut.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // The pivot moves to the zone centre only once the layer is back at scale 1, where
                // the pivot has no visible effect, so the change causes no jump before setIn
                // scales around it.
                targetsLayer.setPivotX(pivotX);
                targetsLayer.setPivotY(pivotY);
            }
        });

        // Scaling about the zone centre leaves that centre in place, so shifting by the layout
        // centre minus the zone centre puts it in the middle of the layout: container at x 0, zone
        // centre 150 and layout centre 200 give X = 50.
        ObjectAnimator x2 = ObjectAnimator.ofFloat(targetsLayer, View.X, xh - (x1 - x0));
        ObjectAnimator y2 = ObjectAnimator.ofFloat(targetsLayer, View.Y, yh - (y1 - y0));
        ObjectAnimator xsZ = ObjectAnimator.ofFloat(targetsLayer, View.SCALE_X, xz);
        ObjectAnimator ysZ = ObjectAnimator.ofFloat(targetsLayer, View.SCALE_Y, yz);
        ObjectAnimator a1 = ObjectAnimator.ofFloat(bgLayer, View.ALPHA, 1);
        AnimatorSet setIn = new AnimatorSet();
        setIn.setDuration(500);
        setIn.playTogether(xsZ, ysZ, x2, y2, a1);

        zoomAnimator = new AnimatorSet();
        zoomAnimator.playSequentially(setOut, setIn);
        zoomAnimator.start();
        zoomAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                invalidateTargets();
            }
        });
    }

    /**
     * Zooms in one 250 ms step towards the selected zone while keeping the touched hit in view.
     * The zoom that fits the zone is capped so that the hit's scaled distance from the zone centre
     * is at most half the layout width or height. The guards match zoomIntoTarget: without views
     * or a zone nothing happens, and a running zoom is only cancelled.
     */
    private void zoomToHit(Point hitPoint)
    {
        final ZoneInfo zone = getTargetAtPoint();
        if (targetsContainer == null || targetsLayer == null || zone == null)
            return;
        if (zoomAnimator != null && zoomAnimator.isRunning())
        {
            zoomAnimator.cancel();
            return;
        }
        RectF zoomToFit = toScreenRect(zone);
        RectF layoutRect = getLayoutTargetRect();
        float x = layoutRect.width();
        float y = layoutRect.height();
        float xz = x / (zoomToFit.width());
        float yz = y / (zoomToFit.height());
        float x0 = layoutRect.centerX();
        float y0 = layoutRect.centerY();
        float x1 = zoomToFit.centerX();
        float y1 = zoomToFit.centerY();
        // The touch point is brought into screen space with the same display scale that
        // toScreenRect applies to zone bounds.
        float xH = (float) hitPoint.x * (float) getDisplayScale();
        float yH = (float) hitPoint.y * (float) getDisplayScale();

        // Example: a 400 px wide layout and a hit 50 px right of the zone centre give 0.5*400/50 =
        // 4, so at 4x the hit sits on the layout edge. A hit exactly on the centre along one axis
        // divides by zero there, giving infinity, so that axis sets no cap.
        float hitZ = Math.min(0.5f * x / (Math.max(xH, x1) - Math.min(xH, x1)), 0.5f * y / (Math.max(yH, y1) - Math.min(yH, y1)));

        if (hitZ < Math.min(xz, yz))
        {
            // When capping, yz keeps its old ratio to xz: hitZ times yz/xz.
            yz = hitZ * (yz / xz);
            xz = hitZ;
        }

        // Unlike zoomIntoTarget, the target X and Y are the centre offset alone, without adding
        // the container position.
        float thisX = x0 - x1;
        float thisY = y0 - y1;

        // With no reset phase first, the background is shown at once and the pivot is placed on
        // the zone centre before the animation starts.
        bgLayer.setAlpha(1);
        targetsLayer.setPivotX(x1);
        targetsLayer.setPivotY(y1);

        ObjectAnimator xO = ObjectAnimator.ofFloat(targetsLayer, View.X, thisX);
        ObjectAnimator yO = ObjectAnimator.ofFloat(targetsLayer, View.Y, thisY);
        ObjectAnimator xZ = ObjectAnimator.ofFloat(targetsLayer, View.SCALE_X, xz);
        ObjectAnimator yZ = ObjectAnimator.ofFloat(targetsLayer, View.SCALE_Y, yz);
        ObjectAnimator a1 = ObjectAnimator.ofFloat(bgLayer, View.ALPHA, 1);

        zoomAnimator = new AnimatorSet();
        zoomAnimator.playTogether(xO, yO, xZ, yZ, a1);
        zoomAnimator.setDuration(250);
        targetsLayer.clearAnimation();
        zoomAnimator.start();
        zoomAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                invalidateTargets();
            }
        });
    }

    /**
     * Redraws now and again after 250 ms. The delayed task runs on the Timer's own thread, so it
     * goes through invalidateTargets to reach the UI thread, and it cancels the timer so that
     * thread ends after this single run.
     */
    private void redrawTargetsDelayed()
    {
        invalidateTargets();
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                timer.cancel();
                invalidateTargets();
            }
        }, 250);
    }

    /**
     * Animates the layer back to scale 1 at the origin and fades the white background out over 500
     * ms, redrawing at the end. Unlike the zoom-in methods, it cancels a running zoom and still
     * goes ahead; the new set is not stored in zoomAnimator.
     */
    private void zoomOutTargets()
    {
        if (targetsContainer == null || targetsLayer == null)
            return;
        if (zoomAnimator != null && zoomAnimator.isRunning())
        {
            zoomAnimator.cancel();
        }

        ObjectAnimator xsZIn = ObjectAnimator.ofFloat(targetsLayer, View.SCALE_X, 1);
        ObjectAnimator ysZIn = ObjectAnimator.ofFloat(targetsLayer, View.SCALE_Y, 1);
        ObjectAnimator xO = ObjectAnimator.ofFloat(targetsLayer, View.X, 0);
        ObjectAnimator yO = ObjectAnimator.ofFloat(targetsLayer, View.Y, 0);
        ObjectAnimator a0 = ObjectAnimator.ofFloat(bgLayer, View.ALPHA, 0);
        AnimatorSet setOut = new AnimatorSet();
        setOut.setDuration(500);
        setOut.playTogether(xsZIn, ysZIn, xO, yO, a0);
        setOut.start();
        setOut.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                invalidateTargets();
            }
        });
    }

    @Override
    protected void setState(SessionState.ReadyState newState)
    {
        super.setState(newState);
        // The switch reads the state only after the parent's setState has run.
        switch (super.getReadyState())
        {
            case ReadyStateCommenceFiring:
            case ReadyStateCeasefire:
                zoomOutTargets();
                break;
            // The hit-offset and countdown states redraw and then fall through into the reloading
            // case, so they zoom out too.
            case ReadyStateHitOffsetSet:
            case ReadyStateCountdown:
                invalidateTargets();
            case ReadyStateReloading:
                zoomOutTargets();
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the three views and prepares them. It runs on every setHitRect call, so the views
     * are found again and the layer's source is set again each time. The background starts white
     * at alpha 0, so it shows only when the zoom animations raise its alpha.
     */
    private void bindViews()
    {
        targetsContainer = (RelativeLayout) findViewById(R.id.layout_targets_black_steel);
        targetsContainer.invalidate();
        targetsContainer.setVisibility(View.VISIBLE);
        targetsContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
        bgLayer = (RelativeLayout) findViewById(R.id.blackSteelTargetsBgLayer);
        bgLayer.invalidate();
        bgLayer.setVisibility(View.VISIBLE);
        bgLayer.setBackgroundColor(Color.WHITE);
        bgLayer.setAlpha(0);
        targetsLayer = (BrivoTecBlackSteelTargetsLayer) targetsContainer.findViewById(R.id.blackSteelTargetsLayer);
        targetsLayer.setSource(this);
    }

    @Override
    protected void setHitRect(Rect screenTargetRect)
    {
        super.setHitRect(screenTargetRect);
        // Until this first runs, the view fields are null, and the zoom methods return at their
        // null checks.
        bindViews();
    }

    @Override
    protected void loadTargets(int[] coords)
    {
        super.loadTargets(coords);
        invalidateTargets();
    }

    /**
     * Converts a zone's bounds to screen pixels by multiplying each edge by the display scale;
     * with scale 2, bounds (10, 20, 60, 120) become (20, 40, 120, 240).
     */
    protected RectF toScreenRect(ZoneInfo zone)
    {
        Rect r = zone.getBounds();
        RectF rect = new RectF();
        double scale = super.getDisplayScale();
        rect.left = (float) (r.left * scale);
        rect.right = (float) (r.right * scale);
        rect.top = (float) (r.top * scale);
        rect.bottom = (float) (r.bottom * scale);
        return rect;
    }

    /**
     * Builds the rectangle a zoomed target should fill. It is 80% of the preview height tall and
     * 80% of the target width that scaleHeight derives from that height. Example: a preview height
     * of 750 gives a target width of 450, so the rect is 360 wide and 600 tall.
     */
    protected RectF getLayoutTargetRect()
    {
        Rect layoutRect = super.getPreviewRect();
        int layoutHeight = layoutRect.height();
        int targetWidth = ZoneInfo.scaleHeight(layoutHeight);
        float scale = 0.8f;
        float hf = layoutHeight * scale;
        float wf = targetWidth * scale;
        float bottom = layoutHeight;
        PointF center = new PointF();
        center.x = layoutRect.width() / 2.0f;
        // Measured up from the container's bottom, the centre sits half a preview height above it,
        // whatever the container's total height.
        center.y = targetsContainer.getHeight() - bottom / 2;
        RectF rect = new RectF();
        rect.left = center.x - 0.5f * wf;
        rect.right = center.x + 0.5f * wf;
        rect.top = center.y - 0.5f * hf;
        rect.bottom = center.y + 0.5f * hf;
        return rect;
    }

    /**
     * Refreshes the view after a touch. With no zone under the touch point, the results show every
     * shot. Otherwise the layer is redrawn now and 250 ms later. With digital zoom on, the ready
     * state decides the zoom and which shots reach updateResults; with it off, all shots are
     * passed.
     */
    protected void updateTargetsView()
    {
        ZoneInfo zone = getTargetAtPoint();
        if (zone == null)
        {
            super.updateResults(super.getShots());
            return;
        }
        redrawTargetsDelayed();

        ArrayList<ShotRecord> publicShots;

        if (baseSettings.isDigitalZoomViewOn())
        {
            // -1 marks no previous target, so the first tap never counts as a repeat.
            int oldHitIndex = (lastTarget != null) ? lastTarget.getIndex() : -1;
            int hitIndex = zone.getIndex();
            lastTarget = zone;
            shownShots = getShotsForTarget(zone);

            Point hitPoint = super.getTouchPoint();
            switch (super.getReadyState())
            {
                case ReadyStateCommenceFiring:
                    usingShownTargets = false;
                    zoomToHit(hitPoint);
                    publicShots = super.getShots();
                    break;
                case ReadyStateCeasefire:
                    // A second tap on the same target while the layer is still scaled zooms back
                    // out and returns to showing all shots.
                    if (oldHitIndex == hitIndex && targetsLayer.getScaleX() != 1)
                    {
                        usingShownTargets = false;
                        zoomOutTargets();
                        publicShots = super.getShots();
                    }
                    else
                    {
                        // Otherwise the zoom into the target waits until the last shot is more
                        // than 2.5 s old; before that, or with no shot at all, the method returns
                        // without updating results. usingShownTargets becomes true as soon as a
                        // shot exists, even while the zoom waits.
                        ShotRecord shot = super.getLastShot();
                        if (shot != null)
                        {
                            usingShownTargets = true;
                            if (super.getTimeMillis() - shot.getTimestamp() > 2500) // 2.5s
                            {
                                zoomIntoTarget();
                                publicShots = shownShots;
                                break;
                            }
                        }
                        return;
                    }
                    break;
                // Other ready states change no zoom and leave the results as they are.
                default:
                    return;
            }
        }
        else
        {
            publicShots = super.getShots();
        }
        super.updateResults(publicShots);
    }

    /**
     * Posts the redraw to the UI thread, because animator callbacks and the Timer thread both call
     * it. The null check covers calls made before bindViews.
     */
    private void invalidateTargets()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (targetsLayer != null)
                {
                    targetsLayer.invalidate();
                }
            }
        });
    }

    /**
     * The getters from here down answer the targets layer's data-source queries from the settings
     * and the parent's session state.
     */
    @Override
    public boolean showDistances()
    {
        return baseSettings.rangeOn;
    }

    @Override
    public ArrayList<ShotRecord> getAllShots()
    {
        return super.getShots();
    }

    @Override
    public boolean showIndices()
    {
        return baseSettings.targetIndexOn;
    }

    @Override
    public boolean showSelection()
    {
        // The non-short-circuit or is true when the range setup is basic or session overlap is on,
        // and it always evaluates both operands.
        return baseSettings.rangeSetup == AppSettings.RangeSetupMode.rangeSetupBasic | baseSettings.isSessionOverlapOn();
    }

    @Override
    public ShotRecord getSelectedShot()
    {
        return super.getLastShot();
    }

    @Override
    public double getTargetSize()
    {
        return baseSettings.getHitSizePixels();
    }

    @Override
    public double getScale()
    {
        return super.getDisplayScale();
    }

    @Override
    public boolean isHighlightAll()
    {
        return super.getReadyState() == SessionState.ReadyState.ReadyStateFineTune;
    }

    @Override
    public ArrayList<ZoneInfo> getRegions()
    {
        return super.getTargets();
    }

    @Override
    public String getUnit()
    {
        // The basic range setup gives no unit; any other setup gives the configured distance unit
        // symbol.
        return (baseSettings.rangeSetup == AppSettings.RangeSetupMode.rangeSetupBasic) ? null : baseSettings.getDistanceUnitSymbol();
    }

    protected boolean isUsingShownTargets()
    {
        return usingShownTargets;
    }

    protected ArrayList<ShotRecord> getDisplayedShots()
    {
        // Returns either the selected target's shots, as shown after a ceasefire zoom-in, or every
        // shot.
        return usingShownTargets ? shownShots : super.getShots();
    }

    @Override
    public boolean useTypeFilter()
    {
        return baseSettings.isTargetZoneOn();
    }

}
