/*
 * Draws the hit offset crosshair as a view layered over the camera view, reading everything it
 * needs from the hosting activity on each draw: whether to draw, the centre point, the color, the
 * target rectangle and the pixels per unit. onDraw draws thin full-box cross lines and a small
 * centre ring, an optional range circle, and then a scale that depends on the units. For the five
 * linear and angular units the scale is tick marks at quarter, half, one and ten units, thick arms
 * from five units out, and number labels. For unitsMIL it is dots at each unit plus the same thick
 * arms. Each helper builds its own Paint in the activity's current crosshair color, and sizes
 * given in points are scaled by 2.5 into pixels; the context is cast to HitOffsetActivity and
 * CameraBaseActivity, so any other host throws a ClassCastException.
 */
package com.brivotec.brivotec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class HitOffsetCrosshairLayer extends View {

    /**
     * Line width for the cross, ring, ticks and range circle; set at the start of each onDraw to
     * 2.5 times the unit scale, before any helper reads it.
     */
    private float strokeWidth;

    public HitOffsetCrosshairLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Circle of radius strokeWidth around the origin, stroked with that same width; the stroke is
     * centred on the outline, so it reaches from half to one and a half times that radius.
     */
    private void drawCenterRing(Canvas canvas, PointF originPoint) {
        int color = ((HitOffsetActivity)getContext()).getCrosshairColor();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        RectF circleRect = new RectF();
        circleRect.left = originPoint.x - strokeWidth;
        circleRect.right = originPoint.x + strokeWidth;
        circleRect.top = originPoint.y - strokeWidth;
        circleRect.bottom = originPoint.y + strokeWidth;

        canvas.drawOval(circleRect, paint);
    }

    /**
     * Draws four thick arms from occlusionRange away from the origin out to the box edges, leaving
     * a gap at the centre. Example: at 40 pixels per unit onDraw passes 200, so each arm starts
     * 200 px from the origin.
     */
    private void drawCrosshairLines(Canvas canvas, Rect crosshairBox, PointF originPoint, float lineWidthPoints, float occlusionRange) {
        int color = ((HitOffsetActivity)getContext()).getCrosshairColor();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);

        float strokeWidthScaled = scaleStrokeWidth(lineWidthPoints);
        paint.setStrokeWidth(strokeWidthScaled);

        float xOrigin = originPoint.x;
        float yOrigin = originPoint.y;
        float topExtent = crosshairBox.top;
        float bottomExtent = crosshairBox.bottom;
        float leftExtent = crosshairBox.left;
        float rightExtent = crosshairBox.right;

        canvas.drawLine(xOrigin + occlusionRange, yOrigin, rightExtent, yOrigin, paint);
        canvas.drawLine(xOrigin - occlusionRange, yOrigin, leftExtent, yOrigin, paint);
        canvas.drawLine(xOrigin, yOrigin + occlusionRange, xOrigin, bottomExtent, paint);
        canvas.drawLine(xOrigin, yOrigin - occlusionRange, xOrigin, topExtent, paint);
    }

    /**
     * Thin lines spanning the whole box through the origin; the thick arms and ticks are drawn on
     * top of them.
     */
    private void drawCrosshair(Canvas canvas, Rect crosshairBox, PointF originPoint) {
        int color = ((HitOffsetActivity)getContext()).getCrosshairColor();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        float yOrigin = originPoint.y;
        float topExtent = crosshairBox.top;
        float bottomExtent = crosshairBox.bottom;
        float leftExtent = crosshairBox.left;
        float rightExtent = crosshairBox.right;
        canvas.drawLine(leftExtent, yOrigin, rightExtent, yOrigin, paint);

        float xOrigin = originPoint.x;
        canvas.drawLine(xOrigin, topExtent, xOrigin, bottomExtent, paint);
    }

    /**
     * Skips the whole set when the spacing is negative, or when three quarters of the scaled
     * length exceeds the spacing and the ticks would crowd. Example: a tickMarkLength of 3 scales
     * to 7.5 px, and its offset of 5.625 exceeds a spacing of 5, so nothing is drawn.
     */
    private void drawTickMarks(Canvas canvas, Rect crosshairBox, PointF originPoint, float tickMarkLength, float tickSpacing) {
        if (tickSpacing < 0) {
            return;
        }

        float tickMarkLengthScaled = scaleTickLength(tickMarkLength);
        double tickMarkOffset = tickMarkLengthScaled * 0.75;
        if (tickMarkOffset > tickSpacing) {
            return;
        }

        int color = ((HitOffsetActivity)getContext()).getCrosshairColor();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        PointF runningPoint = new PointF();
        float halfLength = tickMarkLengthScaled / 2;

        runningPoint.x = originPoint.x;
        runningPoint.y = originPoint.y;
        float xMax = crosshairBox.right;
        // Walks outward from the origin one spacing at a time and stops before passing the box
        // edge, so the origin itself gets no tick; the other three loops do the same leftward,
        // downward and upward.
        while (runningPoint.x + tickSpacing <= xMax) {
            runningPoint.x += tickSpacing;
            canvas.drawLine(runningPoint.x, runningPoint.y - halfLength, runningPoint.x, runningPoint.y + halfLength, paint);
        }

        runningPoint.x = originPoint.x;
        runningPoint.y = originPoint.y;
        float xMin = crosshairBox.left;
        while (runningPoint.x - tickSpacing >= xMin) {
            runningPoint.x -= tickSpacing;
            canvas.drawLine(runningPoint.x, runningPoint.y - halfLength, runningPoint.x, runningPoint.y + halfLength, paint);
        }

        runningPoint.x = originPoint.x;
        runningPoint.y = originPoint.y;
        float yMax = crosshairBox.bottom;
        // On the vertical arm the ticks lie horizontally.
        while (runningPoint.y + tickSpacing <= yMax) {
            runningPoint.y += tickSpacing;
            canvas.drawLine(runningPoint.x - halfLength, runningPoint.y, runningPoint.x + halfLength, runningPoint.y, paint);
        }

        runningPoint.x = originPoint.x;
        runningPoint.y = originPoint.y;
        float yMin = crosshairBox.top;
        while (runningPoint.y - tickSpacing >= yMin) {
            runningPoint.y -= tickSpacing;
            canvas.drawLine(runningPoint.x - halfLength, runningPoint.y, runningPoint.x + halfLength, runningPoint.y, paint);
        }
    }

    /**
     * Labels need spacing of at least 1.5 times the font size for horizontal labels and twice it
     * for vertical ones. Each label value is the index times stepSize, with at most maxScaleLabels
     * labels per arm.
     */
    private void drawScaleLabels(Canvas canvas, Rect crosshairBox, PointF originPoint, float tickMarkLength, float tickSpacing, int stepSize) {
        if (tickSpacing < 0) {
            return;
        }

        float tickMarkLengthScaled = scaleTickLength(tickMarkLength);
        float fontSize = scaleTextSize(DisplayConstants.scaleLabelTextSize);
        double labelSpaceRequired = 1.5 * fontSize;
        if (tickSpacing < labelSpaceRequired) {
            return;
        }

        int color = ((HitOffsetActivity)getContext()).getCrosshairColor();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        PointF runningPoint = new PointF();
        String digitString;

        int digit;
        runningPoint.x = originPoint.x;
        // Horizontal-arm labels sit below the arm by the tick length plus one font size, because
        // drawText places the text baseline at y.
        runningPoint.y = originPoint.y + tickMarkLengthScaled + fontSize;
        float xMax = crosshairBox.right;
        float xMin = crosshairBox.left;
        for (digit = 1; (runningPoint.x + tickSpacing <= xMax) && (digit <= DisplayConstants.maxScaleLabels); digit++) {
            runningPoint.x += tickSpacing;
            digitString = Integer.toString((digit * stepSize));
            float digitWidth = paint.measureText(digitString);
            // Centred on the tick by shifting left by half the measured text width.
            canvas.drawText(digitString, runningPoint.x - digitWidth / 2, runningPoint.y, paint);
        }

        runningPoint.x = originPoint.x;
        runningPoint.y = originPoint.y + tickMarkLengthScaled + fontSize;
        // This test is strict, unlike the inclusive test on the other three arms, so a label
        // falling exactly on the left edge is skipped.
        for (digit = 1; (runningPoint.x - tickSpacing > xMin) && (digit <= DisplayConstants.maxScaleLabels); digit++) {
            runningPoint.x -= tickSpacing;
            digitString = Integer.toString((digit * stepSize));
            float digitWidth = paint.measureText(digitString);
            canvas.drawText(digitString, runningPoint.x - digitWidth / 2, runningPoint.y, paint);
        }

        // Example: with a 20 px font and a 35 px spacing, the 30 px needed by horizontal labels
        // fits but the 40 px needed by vertical ones doesn't, so only the horizontal arms are
        // labelled.
        labelSpaceRequired = 2.0f * fontSize;
        if (tickSpacing < labelSpaceRequired) {
            return;
        }

        // Vertical-arm labels start one tick length right of the arm and are lowered by half the
        // font size so they sit roughly level with their tick.
        runningPoint.x = originPoint.x + tickMarkLengthScaled;
        runningPoint.y = originPoint.y;
        float yMax = crosshairBox.bottom;
        float yMin = crosshairBox.top;
        for (digit = 1; (runningPoint.y + tickSpacing <= yMax) && (digit <= DisplayConstants.maxScaleLabels); digit++) {
            runningPoint.y += tickSpacing;
            digitString = Integer.toString((digit * stepSize));
            canvas.drawText(digitString, runningPoint.x, runningPoint.y + fontSize / 2, paint);
        }

        runningPoint.x = originPoint.x + tickMarkLengthScaled;
        runningPoint.y = originPoint.y;
        for (digit = 1; (runningPoint.y - tickSpacing >= yMin) && (digit <= DisplayConstants.maxScaleLabels); digit++) {
            runningPoint.y -= tickSpacing;
            digitString = Integer.toString((digit * stepSize));
            canvas.drawText(digitString, runningPoint.x, runningPoint.y + fontSize / 2, paint);
        }
    }

    /**
     * Follows the same walk as drawTickMarks but draws filled dots, and each oval's half side is
     * halfLength / 2, so a dot's diameter is half the scaled size. Example: a dotSize of 9 scales
     * to 22.5 px, giving dots 11.25 px across that drop out when the spacing is under 16.875.
     */
    private void drawDotMarks(Canvas canvas, Rect crosshairBox, PointF originPoint, float dotSize, float tickSpacing) {
        if (tickSpacing < 0) {
            return;
        }

        float dotSizeScaled = scaleDotSize(dotSize);
        double dotOffset = dotSizeScaled * 0.75;
        if (dotOffset > tickSpacing) {
            return;
        }

        int color = ((HitOffsetActivity)getContext()).getCrosshairColor();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);

        PointF runningPoint = new PointF();
        RectF circleRect = new RectF();
        float halfLength = dotSizeScaled / 2;

        runningPoint.x = originPoint.x;
        runningPoint.y = originPoint.y;
        float xMax = crosshairBox.right;
        while (runningPoint.x + tickSpacing <= xMax) {
            runningPoint.x += tickSpacing;
            circleRect.left = runningPoint.x - halfLength / 2;
            circleRect.right = runningPoint.x + halfLength / 2;
            circleRect.top = runningPoint.y - halfLength / 2;
            circleRect.bottom = runningPoint.y + halfLength / 2;
            canvas.drawOval(circleRect, paint);
        }

        runningPoint.x = originPoint.x;
        runningPoint.y = originPoint.y;
        float xMin = crosshairBox.left;
        while (runningPoint.x - tickSpacing >= xMin) {
            runningPoint.x -= tickSpacing;
            circleRect.left = runningPoint.x - halfLength / 2;
            circleRect.right = runningPoint.x + halfLength / 2;
            circleRect.top = runningPoint.y - halfLength / 2;
            circleRect.bottom = runningPoint.y + halfLength / 2;
            canvas.drawOval(circleRect, paint);
        }

        runningPoint.x = originPoint.x;
        runningPoint.y = originPoint.y;
        float yMax = crosshairBox.bottom;
        while (runningPoint.y + tickSpacing <= yMax) {
            runningPoint.y += tickSpacing;
            circleRect.left = runningPoint.x - halfLength / 2;
            circleRect.right = runningPoint.x + halfLength / 2;
            circleRect.top = runningPoint.y - halfLength / 2;
            circleRect.bottom = runningPoint.y + halfLength / 2;
            canvas.drawOval(circleRect, paint);
        }

        runningPoint.x = originPoint.x;
        runningPoint.y = originPoint.y;
        float yMin = crosshairBox.top;
        while (runningPoint.y - tickSpacing >= yMin) {
            runningPoint.y -= tickSpacing;
            circleRect.left = runningPoint.x - halfLength / 2;
            circleRect.right = runningPoint.x + halfLength / 2;
            circleRect.top = runningPoint.y - halfLength / 2;
            circleRect.bottom = runningPoint.y + halfLength / 2;
            canvas.drawOval(circleRect, paint);
        }
    }

    /**
     * Draws a circle of radius pixelScale times iterationStep about the origin, but only when the
     * origin lies right of and below the target rectangle's top-left corner, the scale is positive
     * and the radius fits. With iterationStep 1, as onDraw passes, the fit limit is the radius
     * itself, so the size test always passes. Above 1 the radius may not exceed half the box's
     * shorter side; for example, scale 50 and step 3 in a 400 by 300 box gives a radius of 150,
     * exactly the limit, so it is drawn.
     */
    private void drawRangeCircle(Canvas canvas, PointF originPoint, int iterationStep, Rect crosshairBox) {
        int color = ((HitOffsetActivity)getContext()).getCrosshairColor();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        boolean isVisible = false;
        float focusBoxScale = ((CameraBaseActivity)this.getContext()).pixelScale();
        float circleWidth = focusBoxScale * iterationStep;
        float focusBoxWidth = iterationStep > 1 ? (Math.min(getRectWidth(crosshairBox), getRectHeight(crosshairBox)) / 2) : circleWidth;
        Rect focusBoxRect = ((CameraBaseActivity)this.getContext()).getTargetRect();
        if ((originPoint.x > focusBoxRect.left) && (originPoint.y > focusBoxRect.top) && (focusBoxScale > 0) && (circleWidth <= focusBoxWidth)) {
            isVisible = true;
        }

        if (isVisible) {
            RectF circleRect = new RectF();
            circleRect.left = originPoint.x - circleWidth;
            circleRect.right = originPoint.x + circleWidth;
            circleRect.top = originPoint.y - circleWidth;
            circleRect.bottom = originPoint.y + circleWidth;
            canvas.drawOval(circleRect, paint);
        }
    }

    private float getRectHeight(Rect crosshairBox) {
        return crosshairBox.bottom - crosshairBox.top;
    }

    /**
     * Every point size in this class is turned into pixels by this same fixed factor of 2.5, with
     * no screen density involved.
     */
    private float scaleStrokeWidth(float widthInPoints) {
        return widthInPoints * 2.5F;
    }

    private float scaleDotSize(float sizeInPoints) {
        return sizeInPoints * 2.5F;
    }

    private float scaleTextSize(float sizeInPoints) {
        return sizeInPoints * 2.5F;
    }

    private float scaleTickLength(float lengthInPoints) {
        return lengthInPoints * 2.5F;
    }

    private float getRectWidth(Rect crosshairBox) {
        return crosshairBox.right - crosshairBox.left;
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        if (!((HitOffsetActivity)this.getContext()).shouldDrawCrosshair()) {
            return;
        }

        // A pixels-per-unit value of zero or less means there is no scale, so nothing is drawn.
        float focusBoxScale = ((CameraBaseActivity)this.getContext()).pixelsPerUnit();
        if (focusBoxScale <= 0) {
            return;
        }

        // Recomputed on every draw before any helper uses it.
        strokeWidth = scaleStrokeWidth(DisplayConstants.unitScale);

        // The activity's shared offset point, so each invalidate after a drag draws the crosshair
        // at the new place.
        PointF originPoint = ((HitOffsetActivity)this.getContext()).getOffsetPoint();
        Rect crosshairBox = ((CameraBaseActivity)this.getContext()).getTargetRect();

        drawCrosshair(canvas, crosshairBox, originPoint);

        drawCenterRing(canvas, originPoint);

        // The range circle is drawn at one unit only when the activity allows it.
        if (((CameraBaseActivity)this.getContext()).isCrosshairAllowed()) {
            drawRangeCircle(canvas, originPoint, 1, crosshairBox);
        }

        AppSettings.DistanceUnitMode units = ((CameraBaseActivity)this.getContext()).currentUnits();

        switch (units) {
            case unitsInch:
            case unitsCm:
            case unitsSMOA:
            case unitsTMOA:
            case unitsMRAD:
                // Tick sizes grow with their spacing, and each set drops out on its own when too
                // tight, finest first. With a unit scale of 1, quarter ticks need 22.5 pixels per
                // unit, half ticks 18.75, unit ticks 16.875 and ten-unit ticks about 2.06.
                drawTickMarks(canvas, crosshairBox, originPoint, 3 * DisplayConstants.unitScale, focusBoxScale / 4);
                drawTickMarks(canvas, crosshairBox, originPoint, 5 * DisplayConstants.unitScale, focusBoxScale / 2);
                drawTickMarks(canvas, crosshairBox, originPoint, 9 * DisplayConstants.unitScale, focusBoxScale);

                drawCrosshairLines(canvas, crosshairBox, originPoint, 9 * DisplayConstants.unitScale, focusBoxScale * 5);

                // Labels each unit 1, 2, 3 and so on.
                drawScaleLabels(canvas, crosshairBox, originPoint, 7 * DisplayConstants.unitScale, focusBoxScale, 1);

                drawTickMarks(canvas, crosshairBox, originPoint, 11 * DisplayConstants.unitScale, focusBoxScale * 10);
                // Labels every ten units 10, 20, 30 and so on; it uses the same spacing rules at
                // ten times the spacing, so these labels can still appear when the unit labels are
                // too crowded.
                drawScaleLabels(canvas, crosshairBox, originPoint, 7 * DisplayConstants.unitScale, focusBoxScale * 10, 10);
                break;

            case unitsMIL:
                // MIL draws dots at each unit plus the thick arms, with no ticks or labels.
                drawDotMarks(canvas, crosshairBox, originPoint, 9 * DisplayConstants.unitScale, focusBoxScale);
                drawCrosshairLines(canvas, crosshairBox, originPoint, 9 * DisplayConstants.unitScale, focusBoxScale * 5);
                break;

            default:
                // Other units leave only the cross, the ring and the optional range circle.
                break;
        }
    }
}
