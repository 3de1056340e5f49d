package com.galvator.boha.usbprinterlib.common;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

/**
 * Byte buffer helpers and the contrast that decides which pixels become printed dots.
 */
public class Utils {
    /** Longest part of a buffer that hexBufferToStringShort shows. */
    static final int ShortHexLength = 32;

    private static volatile float contrast = Constants.DefaultContrast;

    public static void setContrast(float value) {
        contrast = value;
    }

    public static float getContrast() {
        return contrast;
    }

    /**
     * A pixel is printed when it is opaque and its luminance (0 black .. 1 white) is below the
     * contrast, so a higher contrast prints more of the grey tones.
     */
    public static boolean isDot(int color) {
        return Color.alpha(color) >= 0x80 && luminance(color) < contrast;
    }

    private static float luminance(int color) {
        return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
    }

    /**
     * Floyd-Steinberg error diffusion on the luminance, with the contrast as threshold. The result
     * holds only black and white pixels; transparent pixels count as white.
     */
    public static Bitmap ditherBitmap(Bitmap bitmap) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] lum = new float[w * h];
        for (int i = 0; i < lum.length; i++)
            lum[i] = Color.alpha(pixels[i]) >= 0x80 ? luminance(pixels[i]) : 1f;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                boolean dot = lum[i] < contrast;
                float error = lum[i] - (dot ? 0f : 1f);
                pixels[i] = dot ? Color.BLACK : Color.WHITE;
                if (x + 1 < w) lum[i + 1] += error * 7 / 16;
                if (y + 1 < h) {
                    if (x > 0) lum[i + w - 1] += error * 3 / 16;
                    lum[i + w] += error * 5 / 16;
                    if (x + 1 < w) lum[i + w + 1] += error / 16;
                }
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /** The first newSize bytes (zero padded); a negative size gives an empty buffer. */
    public static byte[] resizeBuffer(byte[] buffer, int newSize) {
        return Arrays.copyOf(buffer, Math.max(newSize, 0));
    }

    public static byte[] resizeBuffer(byte[] buffer, int offset, int length) {
        return Arrays.copyOfRange(buffer, offset, offset + length);
    }

    public static boolean dataHasPrefix(byte[] data, byte[] prefix) {
        if (data == null || prefix == null || data.length < prefix.length)
            return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i])
                return false;
        }
        return true;
    }

    /** Hex bytes separated by spaces, e.g. "06 14 2F". */
    public static String hexBufferToString(byte[] buffer, int length) {
        if (buffer == null)
            return "<null>";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(length, buffer.length); i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", buffer[i] & 0xFF));
        }
        return sb.toString();
    }

    public static String hexBufferToStringShort(byte[] buffer) {
        return buffer == null ? "<null>" : hexBufferToStringShort(buffer, 0, buffer.length);
    }

    /** At most 32 bytes are shown; a longer part ends with "...(n)" giving its length. */
    public static String hexBufferToStringShort(byte[] buffer, int offset, int length) {
        if (buffer == null)
            return "<null>";
        if (length <= 0 || offset >= buffer.length)
            return "";
        int end = Math.min(offset + length, buffer.length);
        byte[] part = Arrays.copyOfRange(buffer, offset, Math.min(end, offset + ShortHexLength));
        String s = hexBufferToString(part, part.length);
        return end - offset > ShortHexLength ? s + " ...(" + (end - offset) + ")" : s;
    }
}
