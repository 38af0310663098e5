package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import ru.pelraro.imageloader.ImageLoaderRepository;

/**
 * Loads picture files off the main thread, on the repository's pool, scaled to the size asked,
 * and hands them to their target on the main thread. A file that cannot be decoded is skipped.
 */
public class ImageLoader {

    private final ImageLoaderRepository repository;

    public ImageLoader(ImageLoaderRepository repository) {
        this.repository = repository;
    }

    public void loadImage(final String path, final ImageViewBitmapTarget target, final int width, final int height, Context context) {
        repository.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap == null) {
                    return;
                }
                final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        target.onBitmapLoaded(scaled);
                    }
                });
            }
        });
    }
}
