/*
 * Draws the Top Score target outline over its area: two white ovals placed from the host
 * activity's ring data. When the activity's flag is on, it adds a light red group oval with a
 * crosshair through its center. Every value is read from the activity on each draw and scaled from
 * the ring data's reference size to this view's size, so the view stores nothing between draws.
 */
package com.brivotec.brivotec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BrivoTecTopScoreTargetView extends View
{
    /**
     * Two-argument constructor, which is the one used when the view is inflated from a layout.
     */
    public BrivoTecTopScoreTargetView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        // A new paint is made on each draw: white, anti-aliased and 4 pixels wide as a stroke. It
        // is switched to light red for the group shapes.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        
        // The context must be a BrivoTecTopScoreActivity, or the cast throws. The ring data is
        // used only when it holds exactly 12 values.
        int values[] = ((BrivoTecTopScoreActivity) getContext()).getTargetRings();
        if(values != null && values.length == 12)
        {
            // ring coordinates are scaled from the reference size in values[0] x values[1] to the canvas
            int targetRingWidth  = values[0];
            int targetRingHeight = values[1];
            int targetState      = values[2];
            int targetType       = values[3];
            
            // A target type of zero or less draws nothing at all.
            if(targetType > 0)
            {
                int yellowRingX = values[4];
                int yellowRingY = values[5];
                int yellowRingDiameterX = values[6];
                int yellowRingDiameterY = values[7];
                int borderRingX = values[8];
                int borderRingY = values[9];
                int borderRingDiameterX = values[10];
                int borderRingDiameterY = values[11];
                
                int viewWidth = getWidth();
                int viewHeight = getHeight();
                RectF outerOval = new RectF();
                // X values scale by view width over reference width, and y values by view height
                // over reference height. For example, reference width 640, view width 1280, x 100
                // and diameter 200 give left 200 and right 600.
                outerOval.left   = yellowRingX * (float) viewWidth / (float) targetRingWidth;
                outerOval.right  = (yellowRingX + yellowRingDiameterX) * (float) viewWidth / (float) targetRingWidth;
                outerOval.top    = yellowRingY * (float) viewHeight / (float) targetRingHeight;
                outerOval.bottom = (yellowRingY + yellowRingDiameterY) * (float) viewHeight / (float) targetRingHeight;
                canvas.drawOval(outerOval, paint);
                
                // The second oval takes the border ring values through the same scaling.
                RectF innerOval = new RectF();
                innerOval.left   = borderRingX * (float) viewWidth / (float) targetRingWidth;
                innerOval.right  = (borderRingX + borderRingDiameterX) * (float) viewWidth / (float) targetRingWidth;
                innerOval.top    = borderRingY * (float) viewHeight / (float) targetRingHeight;
                innerOval.bottom = (borderRingY + borderRingDiameterY) * (float) viewHeight / (float) targetRingHeight;
                canvas.drawOval(innerOval, paint);
    
                // The group overlay needs the flag on and grouping data of exactly 9 values;
                // otherwise drawing ends after the two ring ovals.
                boolean flagEnabled = ((BrivoTecTopScoreActivity) getContext()).isFlagEnabled();
                if(flagEnabled)
                {
                    double[] groupingValues = ((BrivoTecTopScoreActivity) getContext()).getGroupingInch();
                    if(groupingValues == null || groupingValues.length != 9)
                    {
                        return;
                    }
                    
                    // Only indices 5 to 8 are read, as x, y, width and height, and they are scaled
                    // with the ring data's reference size.
                    float groupX      = (float) groupingValues[5];
                    float groupY      = (float) groupingValues[6];
                    float groupWidth  = (float) groupingValues[7];
                    float groupHeight = (float) groupingValues[8];
                    
                    RectF mainOval = new RectF();
                    mainOval.left   = groupX * viewWidth / (float) targetRingWidth;
                    mainOval.right  = (groupX + groupWidth) * viewWidth / (float) targetRingWidth;
                    mainOval.top    = groupY * viewHeight / (float) targetRingHeight;
                    mainOval.bottom = (groupY + groupHeight) * viewHeight / (float) targetRingHeight;
                    
                    paint.setColor(getResources().getColor(R.color.colorLightRed));
                    canvas.drawOval(mainOval, paint);
                    
                    float mainOvalCenterX = (mainOval.left + mainOval.right) / 2;
                    float mainOvalCenterY = (mainOval.top + mainOval.bottom) / 2;
                    
                    // crosshair through the group center
                    float lineLength = viewHeight / 4;
                    paint.setColor(getResources().getColor(R.color.colorLightRed));
                    canvas.drawLine(mainOvalCenterX - lineLength, mainOvalCenterY,
                                    mainOvalCenterX + lineLength, mainOvalCenterY,
                                    paint);
                    
                    paint.setColor(getResources().getColor(R.color.colorLightRed));
                    canvas.drawLine(mainOvalCenterX, mainOvalCenterY - lineLength,
                                    mainOvalCenterX, mainOvalCenterY + lineLength,
                                    paint);
                }
            }
        }
    }
}
