/*
 * from pairs a context with a bitmap. scale(height, width), note the order, returns a drawable of
 * exactly width by height pixels, made by scaling and then cropping.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Scales a picture to cover an area: it keeps the picture's proportions and crops the middle of
 * what overflows.
 */
public class BitmapScaler {

    private final Context context;
    private final Bitmap bitmap;

    private BitmapScaler(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    public static BitmapScaler from(Context context, Bitmap bitmap) {
        return new BitmapScaler(context, bitmap);
    }

    public BitmapDrawable scale(int height, int width) {
        // The larger ratio makes both sides reach the target. For example, a 200×100 bitmap into
        // 100×100 gives max(0.5, 1) = 1, so it stays 200×100 and the crop starts at x 50, y 0.
        float factor = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Rounding can fall one pixel short of the target, which would make the crop in
        // createBitmap run out of range, so each side is at least the target.
        int scaledWidth = Math.max(width, Math.round(bitmap.getWidth() * factor));
        int scaledHeight = Math.max(height, Math.round(bitmap.getHeight() * factor));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        Bitmap cropped = Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
        return new BitmapDrawable(context.getResources(), cropped);
    }
}
