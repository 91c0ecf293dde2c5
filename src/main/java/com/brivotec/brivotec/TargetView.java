package com.brivotec.brivotec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class TargetView extends View {

    public TargetView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);

        // getContext must be a BrivoTecTopScoreActivity, or the cast throws. The array holds
        // reference width and height, a flag, and then two rectangles as x, y, dx, dy each, 11
        // values in all.
        int[] refSize = ((BrivoTecTopScoreActivity) getContext()).getTargetRects();

        // Skip rendering with incorrect data
        if (refSize == null)
            return;
        if (refSize.length != 11)
            return;

        // retrieve width and height for scaling
        int refW=refSize[0];
        int refH=refSize[1];

        // A flag of zero or less means there is no target data, so nothing is drawn.
        if (refSize[2] <= 0)
            return;

        // retrieve target rectangles
        int sx0=refSize[3];
        int sy0=refSize[4];
        int sdx0=refSize[5];
        int sdy0=refSize[6];
        int sx1=refSize[7];
        int sy1=refSize[8];
        int sdx1=refSize[9];
        int sdy1=refSize[10];

        int w=canvas.getWidth();
        int h=canvas.getHeight();


        // first target rectangle, scaled to the canvas
        final RectF bounds0 = new RectF();
        // Each side is scaled from reference to canvas pixels. For example, refW 640, w 1280 and
        // sx0 100 give left 200.
        bounds0.left=(float)w*(float)sx0/(float)refW;
        bounds0.right=(float)w*(float)(sx0+sdx0)/(float)refW;
        bounds0.top=(float)h*(float)sy0/(float)refH;
        bounds0.bottom=(float)h*(float)(sy0+sdy0)/(float)refH;

        canvas.drawOval(bounds0,paint);

        // second target rectangle, scaled to the canvas
        final RectF bounds1 = new RectF();
        bounds1.left=(float)w*(float)sx1/(float)refW;
        bounds1.right=(float)w*(float)(sx1+sdx1)/(float)refW;
        bounds1.top=(float)h*(float)sy1/(float)refH;
        bounds1.bottom=(float)h*(float)(sy1+sdy1)/(float)refH;

        canvas.drawOval(bounds1,paint);
        BrivoTecTopScoreActivity activity = ((BrivoTecTopScoreActivity) getContext());
        if (!activity.isHitMarkerVisible()) {
            return;
        }

        // Indices 5 to 8 hold the marker rectangle, and it is scaled with the same refW and refH
        // as the targets. Indices 0 to 4 are not read here.
        double[] rects = ((BrivoTecTopScoreActivity) getContext()).getHitMarkerRect();
        // Skip rendering with incorrect data
        if (rects == null)
            return;
        if (rects.length != 9)
            return;

        // retrieve hit marker rectangle
         float sx=(float)rects[5];
         float sy=(float)rects[6];
         float sdx=(float)rects[7];
         float sdy=(float)rects[8];

        final RectF shotRect = new RectF();
        shotRect.left=(float)w*sx/(float)refW;
        shotRect.right=(float)w*(sx+sdx)/(float)refW;
        shotRect.top=(float)h*sy/(float)refH;
        shotRect.bottom=(float)h*(sy+sdy)/(float)refH;

        paint.setColor(getResources().getColor(R.color.colorLightRed));

        canvas.drawOval(shotRect,paint);

        float shotCenterX = (shotRect.left + shotRect.right) / 2;
        float shotCenterY = (shotRect.top + shotRect.bottom) / 2;

        paint.setColor(getResources().getColor(R.color.colorLightRed));

        // h/4 is integer division before it becomes a float, so h 301 gives 75. The crosshair arms
        // are each a quarter of the view height long.
        float rad = h/4;

        canvas.drawLine(shotCenterX - rad, shotCenterY, shotCenterX + rad, shotCenterY, paint);
        paint.setColor(getResources().getColor(R.color.colorLightRed));
        canvas.drawLine(shotCenterX, shotCenterY - rad, shotCenterX, shotCenterY + rad, paint);
    }
}
