package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Puts a loaded picture into an image view.
 */
public class ImageViewBitmapTarget {

    private final ImageView view;

    public ImageViewBitmapTarget(ImageView view) {
        this.view = view;
    }

    public void onBitmapLoaded(Bitmap bitmap) {
        view.setImageBitmap(bitmap);
    }
}
