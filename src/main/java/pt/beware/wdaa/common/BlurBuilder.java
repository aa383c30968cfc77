package pt.beware.wdaa.common;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a picture for use as a background. The picture is scaled down first, which both speeds up
 * the blur and widens it, then blurred with three box-blur passes (close to a gaussian blur).
 */
public final class BlurBuilder {

    /**
     * Size of the blurred copy relative to the original.
     */
    private static final float BITMAP_SCALE = 0.4f;
    /**
     * Box radius of each pass, in pixels of the scaled copy.
     */
    private static final int BLUR_RADIUS = 8;
    private static final int PASSES = 3;

    private BlurBuilder() { }

    /**
     * Returns a new, smaller, blurred bitmap; the given one is left as it is. The context is not
     * needed by this blur and may be null.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));

        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != image) scaled.recycle();

        int[] buffer = new int[pixels.length];
        for (int i = 0; i < PASSES; i++) {
            // Each pass blurs the rows into buffer, then the columns back into pixels.
            boxBlur(pixels, buffer, width, height, BLUR_RADIUS, true);
            boxBlur(buffer, pixels, width, height, BLUR_RADIUS, false);
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * Averages each pixel with its neighbours up to radius away along rows (horizontal) or columns,
     * per channel, with a running sum. Neighbours past the edge repeat the edge pixel.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = radius * 2 + 1;

        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : index >= length ? length - 1 : index;
    }
}
