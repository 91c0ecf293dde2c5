package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Dims a screen's background picture so the buttons and texts in front of it stand out.
 */
public class BackgroundFilter {

    // brightness kept of each colour channel
    private static final float DIM = 0.6f;

    public static Bitmap apply(Context context, Bitmap source) {
        // The picture is drawn into a new bitmap of the same size, so the source is left as it
        // was.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // This scales red, green and blue to 60% and keeps alpha, so a channel of 200 becomes 120.
        matrix.setScale(DIM, DIM, DIM, 1f);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }
}
