package ru.pelraro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;

/**
 * The image loaders of the accounts and the memory cache of the pictures decoded for the
 * attachment gallery (an eighth of the memory the program may use).
 */
public class ImageCacheManager {

    private static final LruCache<String, Bitmap> MEMORY_CACHE =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private final Context context;

    private ImageCacheManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageCacheManager from(Context context) {
        return new ImageCacheManager(context);
    }

    /** All accounts' pictures load on the program's one image pool. */
    public ImageLoader getImageLoader(String account) {
        return ImageLoaderRepository.from(context).getImageLoader();
    }

    /** The picture of the file, decoded once and then kept in memory; null when it is none. */
    public Bitmap getBitmap(File file) {
        Bitmap bitmap = MEMORY_CACHE.get(file.getAbsolutePath());
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                MEMORY_CACHE.put(file.getAbsolutePath(), bitmap);
            }
        }
        return bitmap;
    }

    public void clearMemoryCache() {
        MEMORY_CACHE.evictAll();
    }
}
