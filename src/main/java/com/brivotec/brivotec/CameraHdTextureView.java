/*
 * A TextureView that, once given a width-to-height ratio, measures itself to the largest size of
 * that ratio fitting in the space its parent offers.
 */
package com.brivotec.brivotec;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class CameraHdTextureView extends TextureView
{
    public CameraHdTextureView(Context context) { this(context, null); }

    public CameraHdTextureView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public CameraHdTextureView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Negative sizes are reported and rejected; a zero in either value turns the ratio off, and
     * requestLayout makes onMeasure apply the new values.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            new LHReport().reportRuntimeError(6,1,null);
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        viewWidth = width;
        viewHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == viewWidth || 0 == viewHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Example: a 1080 by 1920 space with a 4:3 ratio gives 1080 < 1920*4/3 = 2560, so the
            // view is 1080 wide and 1080*3/4 = 810 high; integer division truncates.
            if (width < height * viewWidth / viewHeight) {
                setMeasuredDimension(width, width * viewHeight / viewWidth);
            } else {
                setMeasuredDimension(height * viewWidth / viewHeight, height);
            }
        }
    }
}
