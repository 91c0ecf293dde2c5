/*
 * Draws a layer of target regions and shot markers, taking all of its data from a LayerDataSource
 * that is polled on every onDraw. For each region, onDraw draws a border, the zone icons, a
 * crosshair and optional labels, then lays the shot rings and dots over all regions. Stroke
 * widths, text size and marker radius are divided by getScaleX(), so they keep the same on-screen
 * size when the view is scaled. lastTimestamp carries state across draws so that a zone icon is
 * lit once per new selected shot. setSource must be called before the first draw because onDraw
 * reads dataSource without a null check.
 */
package com.brivotec.brivotec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

public class BrivoTecBlackSteelTargetsLayer extends View {

    /**
     * Loads a dim and a lit drawable for each zone 0 to 4, plus the base and ring drawables;
     * drawIcons and drawShots reuse these every frame, setting new bounds before each draw.
     */
    public BrivoTecBlackSteelTargetsLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon0Dim = context.getResources().getDrawable(R.drawable.target_0);
        icon1Dim = context.getResources().getDrawable(R.drawable.target_1);
        icon2Dim = context.getResources().getDrawable(R.drawable.target_2);
        icon3Dim = context.getResources().getDrawable(R.drawable.target_3);
        icon4Dim = context.getResources().getDrawable(R.drawable.target_4);
        icon0Lit = context.getResources().getDrawable(R.drawable.target_0_lit);
        icon1Lit = context.getResources().getDrawable(R.drawable.target_1_lit);
        icon2Lit = context.getResources().getDrawable(R.drawable.target_2_lit);
        icon3Lit = context.getResources().getDrawable(R.drawable.target_3_lit);
        icon4Lit = context.getResources().getDrawable(R.drawable.target_4_lit);
        baseIcon = context.getResources().getDrawable(R.drawable.target_base);
        ringIcon = context.getResources().getDrawable(R.drawable.ring_target);
    }

    /**
     * Returns a new point with both coordinates multiplied by scale, for example (100, 40) at
     * scale 1.5 gives (150, 60); a null shot gives null, which drawShots relies on to skip a
     * missing selected shot.
     */
    private PointF scaledPosition(ShotRecord shot, float scale) {

        if (shot == null) {
            return null;
        }

        PointF original = shot.getPosition();
        PointF position = new PointF();

        position.x = original.x * scale;
        position.y = original.y * scale;

        return position;
    }

    private void drawShots(Canvas canvas, ArrayList<ShotRecord> shots, ShotRecord selectedShot, float scale, boolean showSelection) {

        if (shots == null || shots.isEmpty()) {
            return;
        }

        // Half the target size in canvas units, divided by the view's x scale to keep the
        // on-screen size: targetSize 60 with scaleX 2 gives 15, and later passes shrink this to 5
        // for dots and 2.5 for the centre mark.
        float radius = targetSize * 0.5f / getScaleX();
        Rect bounds = new Rect();

        // All rings are drawn in a pass of their own before any dot, so no ring can cover a dot;
        // list elements must be non-null because the position is used unchecked.
        for (ShotRecord shot : shots) {

            PointF position = scaledPosition(shot, scale);

            // Position and radius are truncated to int separately, so a ring can be offset by up
            // to a pixel from its dot.
            bounds.left = (int) position.x - (int) radius;
            bounds.top = (int) position.y - (int) radius;
            bounds.right = (int) position.x + (int) radius;
            bounds.bottom = (int) position.y + (int) radius;

            ringIcon.setBounds(bounds);
            ringIcon.draw(canvas);
        }

        radius /= 3f;

        for (ShotRecord shot : shots) {

            PointF position = scaledPosition(shot, scale);
            Paint paint = dotPaint;

            // Only an active shot gets the white dot, and only when the source asks for selection
            // to be shown; every other shot gets the black dot.
            if (shot.getActive() == true && showSelection == true) {
                paint = selectedDotPaint;
            }

            canvas.drawOval(position.x - radius, position.y - radius, position.x + radius, position.y + radius, paint);
        }

        // The red centre mark for the selected shot is drawn last so it sits on top of its dot;
        // with no selected shot nothing is drawn.
        PointF position = scaledPosition(selectedShot, scale);
        radius /= 2f;

        if (position != null) {
            canvas.drawOval(position.x - radius, position.y - radius, position.x + radius, position.y + radius, centerPaint);
        }
    }

    /**
     * These paints are created once and kept, because none of their settings depend on the view's
     * scale.
     */
    private void initDotPaints() {

        if (dotPaint == null) {

            dotPaint = new Paint();

            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setAntiAlias(true);
            dotPaint.setColor(0xff000000);
        }

        if (selectedDotPaint == null) {

            selectedDotPaint = new Paint();

            selectedDotPaint.setStyle(Paint.Style.FILL);
            selectedDotPaint.setAntiAlias(true);
            selectedDotPaint.setColor(0xffffffff);
        }

        if (centerPaint == null) {

            centerPaint = new Paint();

            centerPaint.setStyle(Paint.Style.FILL);
            centerPaint.setAntiAlias(true);
            centerPaint.setColor(0xffff0000);
        }
    }

    /**
     * Rebuilt on every draw because the stroke width is divided by getScaleX(); a 2 pixel line at
     * scaleX 2 becomes a 1 unit stroke on the canvas.
     */
    private void initBorderPaint() {

        borderPaint = new Paint();

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(0xffff0000);
        borderPaint.setStrokeWidth(2 / getScaleX());
    }

    private void initCrosshairPaint() {

        crosshairPaint = new Paint();

        crosshairPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setAntiAlias(true);
        crosshairPaint.setColor(0xffffffff);
        crosshairPaint.setStrokeWidth(3 / getScaleX());
    }

    private void initTextPaint() {

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xffff0000);
        textPaint.setTextSize(30 / getScaleX());
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    private void drawCrosshair(Canvas canvas, ZoneInfo target, float scale) {

        if (target == null) {
            return;
        }

        PointF center = target.getCenter();

        center.x *= scale;
        center.y *= scale;

        // Each crosshair arm reaches 10 on-screen pixels either side of the scaled region centre,
        // whatever the view's scale.
        float size = 10 / getScaleX();

        canvas.drawLine(center.x - size, center.y, center.x + size, center.y, crosshairPaint);
        canvas.drawLine(center.x, center.y - size, center.x, center.y + size, crosshairPaint);
    }

    private void drawDistanceLabel(Canvas canvas, ZoneInfo target, RectF regionRect, String suffix) {

        if (target == null || regionRect == null || suffix == null) {
            return;
        }

        double distance = target.getDistance();
        // The distance is printed rounded to whole units, for example 25 with "m" gives "25 m".
        // The label is centred under the region, one text height below its bottom.
        String label = String.format(Locale.US, "%.0f %s", distance, suffix);
        float labelWidth = textPaint.measureText(label);

        canvas.drawText(label, regionRect.centerX() - labelWidth / 2f, regionRect.bottom + textPaint.getTextSize(), textPaint);
    }

    private void drawBorder(Canvas canvas, RectF rect) {

        if (rect == null) {
            return;
        }

        // This cast requires the view to be hosted by a BrivoTecBlackSteelActivity. The border
        // appears only in the fine-tune ready state.
        SessionState.ReadyState readyState = ((BrivoTecBlackSteelActivity)getContext()).getReadyState();

        if (readyState == SessionState.ReadyState.ReadyStateFineTune) {
            canvas.drawRect(rect, borderPaint);
        }
    }

    /**
     * Chooses which of the five zone icons to draw over the base icon for one region, using only
     * shots whose ring index matches the region index; all icons share the region's bounds.
     */
    private void drawIcons(Canvas canvas, ZoneInfo target, RectF rect, ArrayList<ShotRecord> shots, ShotRecord selectedShot, boolean useTypeFilter, boolean highlightAll) {

        if (target == null || rect == null) {
            return;
        }

        Rect bounds = new Rect();

        bounds.top = (int) rect.top;
        bounds.bottom = (int) rect.bottom;
        bounds.left = (int) rect.left;
        bounds.right = (int) rect.right;

        boolean draw0 = false;
        boolean draw1 = false;
        boolean draw2 = false;
        boolean draw3 = false;
        boolean draw4 = false;

        // highlightAll shows every zone icon whether or not any shots exist. In that case shots
        // may be null.
        if (highlightAll == true) {

            draw0 = true;
            draw1 = true;
            draw2 = true;
            draw3 = true;
            draw4 = true;

        } else if (shots != null) {

            for (ShotRecord shot : shots) {

                int ringIndex = shot.getRingIndex();

                if (ringIndex == target.getIndex()) {

                    // With the type filter on, each matching shot turns on the icon for its own
                    // zone index, and an index outside 0 to 4 turns on nothing; with it off, any
                    // matching shot that has a zone turns on all five.
                    if (useTypeFilter) {

                        int zoneIndex = shot.getZoneIndex();

                        if (zoneIndex == 0) {
                            draw0 = true;
                        }

                        if (zoneIndex == 1) {
                            draw1 = true;
                        }

                        if (zoneIndex == 2) {
                            draw2 = true;
                        }

                        if (zoneIndex == 3) {
                            draw3 = true;
                        }

                        if (zoneIndex == 4) {
                            draw4 = true;
                        }
                    } else if (shot.hasZone()) {
                        draw0 = true;
                        draw1 = true;
                        draw2 = true;
                        draw3 = true;
                        draw4 = true;
                    }
                }
            }
        }

        // The selected shot's zone is lit only on the first draw after a new shot arrives
        int lit = -1;

        if (selectedShot != null && selectedShot.getRingIndex() == target.getIndex()) {

            long timestamp = selectedShot.getTimestamp();

            // Updating lastTimestamp makes the next frames draw the same shot's zone dim, so the
            // lit icon shows only until the view redraws.
            if (timestamp != lastTimestamp) {

                lastTimestamp = timestamp;

                lit = selectedShot.getZoneIndex();
            }
        }

        // The base icon goes down first; the zone icons are layered over it in index order.
        baseIcon.setBounds(bounds);
        baseIcon.draw(canvas);

        // A lit index only shows if that zone's icon was turned on above; for example, lit 2 with
        // draw2 false draws nothing for zone 2.
        if (draw0) {
            if (lit == 0) {
                icon0Lit.setBounds(bounds);
                icon0Lit.draw(canvas);
            } else {
                icon0Dim.setBounds(bounds);
                icon0Dim.draw(canvas);
            }
        }

        if (draw1) {
            if (lit == 1) {
                icon1Lit.setBounds(bounds);
                icon1Lit.draw(canvas);
            } else {
                icon1Dim.setBounds(bounds);
                icon1Dim.draw(canvas);
            }
        }

        if (draw2) {
            if (lit == 2) {
                icon2Lit.setBounds(bounds);
                icon2Lit.draw(canvas);
            } else {
                icon2Dim.setBounds(bounds);
                icon2Dim.draw(canvas);
            }
        }

        if (draw3) {
            if (lit == 3) {
                icon3Lit.setBounds(bounds);
                icon3Lit.draw(canvas);
            } else {
                icon3Dim.setBounds(bounds);
                icon3Dim.draw(canvas);
            }
        }

        if (draw4) {
            if (lit == 4) {
                icon4Lit.setBounds(bounds);
                icon4Lit.draw(canvas);
            } else {
                icon4Dim.setBounds(bounds);
                icon4Dim.draw(canvas);
            }
        }
    }

    private void drawIndexLabel(Canvas canvas, ZoneInfo target, RectF rect) {

        if (target == null || rect == null) {
            return;
        }

        // The text paint is rebuilt here as well as in onDraw, so this label uses the current x
        // scale even when called on its own.
        initTextPaint();

        int index = target.getIndex();
        // Regions are numbered from one, so index 0 gives "T1"; the label is centred above the
        // region, a third of a text height above its top edge.
        String label = String.format(Locale.US, "T%s", index + 1);
        float labelWidth = textPaint.measureText(label);

        canvas.drawText(label, rect.centerX() - labelWidth / 2f, rect.top - textPaint.getTextSize() / 3f, textPaint);
    }

    /**
     * Multiplies each edge by scale, for example bounds (10, 20, 110, 220) at scale 0.5 give (5,
     * 10, 55, 110); a null region gives null, which the draw helpers treat as nothing to draw.
     */
    private RectF scaledRect(ZoneInfo target, float scale) {

        if (target == null) {
            return null;
        }

        Rect rect = target.getBounds();
        RectF scaledRect = new RectF();

        scaledRect.left = rect.left * scale;
        scaledRect.right = rect.right * scale;
        scaledRect.top = rect.top * scale;
        scaledRect.bottom = rect.bottom * scale;

        return scaledRect;
    }

    public void setSource(LayerDataSource source) {
        this.dataSource = source;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Size, scale and unit are read into fields on every draw, so a change in the source shows
        // on the next redraw.
        targetSize = (float) dataSource.getTargetSize();
        scale = (float) dataSource.getScale();
        unit = dataSource.getUnit();

        boolean useTypeFilter = dataSource.useTypeFilter();
        boolean showSelection = dataSource.showSelection();
        boolean showIndices = dataSource.showIndices();
        boolean showDistances = dataSource.showDistances();
        boolean highlightAll = dataSource.isHighlightAll();

        ArrayList<ZoneInfo> targets = dataSource.getRegions();

        // With no regions nothing at all is drawn, shots included.
        if (targets == null) {
            return;
        }

        ArrayList<ShotRecord> shots = dataSource.getAllShots();
        ShotRecord selectedShot = dataSource.getSelectedShot();

        // The scale-dependent paints are rebuilt before drawing because the view's x scale may
        // have changed since the last frame.
        initTextPaint();
        initBorderPaint();
        initCrosshairPaint();
        initDotPaints();

        // Within each region the order is border, icons, crosshair, then labels, so each later
        // item is painted over the earlier ones.
        for (ZoneInfo target : targets) {

            RectF rect = scaledRect(target, scale);

            drawBorder(canvas, rect);
            drawIcons(canvas, target, rect, shots, selectedShot, useTypeFilter, highlightAll);
            drawCrosshair(canvas, target, scale);

            if (showIndices == true) {
                drawIndexLabel(canvas, target, rect);
            }

            if (showDistances == true) {
                drawDistanceLabel(canvas, target, rect, unit);
            }
        }

        // Shots are drawn after every region, so markers lie above all icons and labels.
        drawShots(canvas, shots, selectedShot, scale, showSelection);
    }

    /**
     * Supplies everything the layer draws; onDraw calls these methods on every frame rather than
     * caching their results between frames.
     */
    public interface LayerDataSource {

        double getTargetSize();
        double getScale();
        String getUnit();
        ArrayList<ZoneInfo> getRegions();
        boolean useTypeFilter();
        boolean showSelection();
        boolean showIndices();
        boolean showDistances();
        boolean isHighlightAll();
        ArrayList<ShotRecord> getAllShots();
        ShotRecord getSelectedShot();
    }

    /**
     * Target size, scale and unit are cached here from the source at the start of each onDraw for
     * the helpers to use.
     */
    private float targetSize;
    private float scale;
    private String unit;
    private LayerDataSource dataSource;
    private Paint borderPaint;
    private Paint crosshairPaint;
    private Paint textPaint;
    private Paint dotPaint;
    private Paint centerPaint;
    private Paint selectedDotPaint;
    /**
     * Timestamp of the selected shot whose zone was last lit; it starts at zero and is shared by
     * all regions.
     */
    private long lastTimestamp;
    private Drawable icon0Dim;
    private Drawable icon1Dim;
    private Drawable icon2Dim;
    private Drawable icon3Dim;
    private Drawable icon4Dim;
    private Drawable icon0Lit;
    private Drawable icon1Lit;
    private Drawable icon2Lit;
    private Drawable icon3Lit;
    private Drawable icon4Lit;
    private Drawable baseIcon;
    private Drawable ringIcon;
}
