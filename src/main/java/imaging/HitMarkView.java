package imaging;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import java.util.Locale;

/**
 * The numbered label of one hit on the camera screen (CameraBaseActivity.addHitMarker): draws the
 * hit's number over its marker image and, once set, the hit's time. x and y are the hit's camera
 * pixel, which the marker's layout params already place.
 */
public class HitMarkView extends ImageView {
    private final int hitIndex;
    /**
     * The value -1 means no time yet. Any value of 0 or more counts as set, so 0 ms shows as 0.00.
     */
    private long time = -1L;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HitMarkView(Context context, int x, int y, int hitIndex) {
        super(context);
        this.hitIndex = hitIndex;
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public int getHitIndex() {
        return hitIndex;
    }

    public boolean isTimeSet() {
        return time >= 0L;
    }

    public void setTime(long time) {
        this.time = time;
        // Redraws the label so that the time appears.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // numbers start at 1; the time (ms) is shown in seconds under the number
        paint.setTextSize(getHeight() / 2.0F);
        // The baseline is at mid-height, so the number fills the upper half.
        canvas.drawText(String.valueOf(hitIndex + 1), getWidth() / 2.0F, getHeight() / 2.0F, paint);
        if (isTimeSet()) {
            paint.setTextSize(getHeight() / 4.0F);
            // Locale.US keeps the decimal point a dot, so 1234 ms shows as 1.23. The baseline is
            // the view's bottom edge.
            canvas.drawText(String.format(Locale.US, "%.2f", time / 1000.0), getWidth() / 2.0F, getHeight(), paint);
        }
    }
}
