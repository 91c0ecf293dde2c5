package imaging;

import android.media.Image;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;

/**
 * Packs a camera2 YUV_420_888 image into one single-channel OpenCV Mat of (height * 3 / 2) rows in
 * I420 order (all Y, then all U, then all V), the layout Imgproc.COLOR_YUV2RGBA_I420 reads.
 */
public class ImageConverter {

    public static Mat toMat(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // This holds the Y plane plus two quarter-size chroma planes. For 640x480 that is 307200 +
        // 2 * 76800 = 460800 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        int offset = 0;
        // In YUV_420_888 the planes 0, 1 and 2 are Y, U and V, which gives the I420 order.
        for (int i = 0; i < 3; i++) {
            // the chroma planes are half the size in both directions
            int planeWidth = i == 0 ? width : width / 2;
            int planeHeight = i == 0 ? height : height / 2;
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            for (int row = 0; row < planeHeight; row++) {
                for (int col = 0; col < planeWidth; col++) {
                    // Absolute reads through the strides skip row padding and interleaved chroma
                    // (a pixel stride of 2). They do not move the buffer's position.
                    data[offset++] = buffer.get(row * rowStride + col * pixelStride);
                }
            }
        }
        // The rows are height * 3 / 2, so 480 rows of Y become 720.
        Mat mat = new Mat(height * 3 / 2, width, CvType.CV_8UC1);
        mat.put(0, 0, data);
        return mat;
    }
}
