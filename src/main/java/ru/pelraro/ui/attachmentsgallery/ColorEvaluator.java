/*
 * Blends two ARGB colours for an animator by treating each of the four 8-bit channels on its own
 * and rounding each blended channel back into its byte.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.animation.TypeEvaluator;

/**
 * Blends two ARGB colours channel by channel.
 */
public class ColorEvaluator implements TypeEvaluator<Integer> {

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int start = startValue;
        int end = endValue;
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = (start >>> shift) & 0xff;
            int to = (end >>> shift) & 0xff;
            // For example, a channel going from 0x00 to 0xFF at fraction 0.5 gives round(127.5) =
            // 128.
            result |= (Math.round(from + (to - from) * fraction) & 0xff) << shift;
        }
        return result;
    }
}
