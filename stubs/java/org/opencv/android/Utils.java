package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for OpenCV's Android org.opencv.android.Utils, whose bitmap conversion is an Android
 * native: here it is done in Java over Mat.get. loadResource decodes the resource's bytes with
 * Imgcodecs as OpenCV's own does.
 */
public class Utils {

    public static Mat loadResource(Context context, int resourceId) throws IOException {
        return loadResource(context, resourceId, Imgcodecs.IMREAD_UNCHANGED);
    }

    /** flags are Imgcodecs.IMREAD_*; colour images come back in BGR(A) order. */
    public static Mat loadResource(Context context, int resourceId, int flags) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        }
        return Imgcodecs.imdecode(new MatOfByte(bytes.toByteArray()), flags);
    }

    /** An 8-bit gray, RGB or RGBA Mat into an ARGB_8888 bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols(), h = mat.rows(), ch = mat.channels();
        // Five or more channels pass here, using the first three; OpenCV's own rejects them.
        if (w != bmp.getWidth() || h != bmp.getHeight() || mat.depth() != CvType.CV_8U || ch == 2) {
            throw new IllegalArgumentException("Mat and Bitmap differ in size, or the Mat is not 8-bit gray, RGB or RGBA");
        }
        byte[] data = new byte[w * h * ch];
        mat.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0, p = 0; i < pixels.length; i++, p += ch) {
            int r = data[p] & 0xff;
            int g = ch > 1 ? data[p + 1] & 0xff : r;
            int b = ch > 1 ? data[p + 2] & 0xff : r;
            int a = ch == 4 ? data[p + 3] & 0xff : 255;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
