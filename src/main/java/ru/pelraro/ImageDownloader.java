/*
 * Builds a Request for a URL. into() downloads and decodes the picture on a shared background
 * thread, then posts the bitmap to the main thread and sets it on the view there. The view is held
 * weakly. A failed download, an undecodable stream or a collected view ends the request without
 * calling the listener.
 */
package ru.pelraro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads a picture from a URL off the main thread and sets it on an image view; a picture that
 * cannot be loaded leaves the view as it is.
 */
@LogConfig(logLevel = Level.D, logTag = "ImageDownloader")
public class ImageDownloader {

    private static final Log log = Log.getLog(ImageDownloader.class);
    /**
     * There is one thread for the whole class, so downloads from every Request run one after
     * another, in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Both connect and read time out after fifteen seconds, so a stalled server holds the shared
     * thread at most that long per wait.
     */
    private static final int TIMEOUT_MS = 15000;

    private ImageDownloader() {
    }

    public static ImageDownloader from(Context context) {
        return new ImageDownloader();
    }

    public Request load(String url) {
        return new Request(url);
    }

    public static class Request {
        private final String url;

        Request(String url) {
            this.url = url;
        }

        /**
         * Sets the picture on the view; the listener, if given, hears of it after.
         */
        public void into(ImageView view, final Runnable listener, Context context) {
            // Held weakly so a pending download does not keep a closed screen's view alive.
            final WeakReference<ImageView> viewRef = new WeakReference<>(view);
            final Handler main = new Handler(Looper.getMainLooper());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = download();
                    if (bitmap != null) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageView target = viewRef.get();
                                // The listener runs only after the bitmap is set, and always on
                                // the main thread.
                                if (target != null) {
                                    target.setImageBitmap(bitmap);
                                    if (listener != null) {
                                        listener.run();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }

        private Bitmap download() {
            // decodeStream gives null for data that is not a picture. An unparseable URL or a
            // network failure surfaces as IOException, is logged and also gives null.
            try (InputStream in = open()) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                log.d("Could not load " + url + ": " + e);
                return null;
            }
        }

        private InputStream open() throws IOException {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getInputStream();
        }
    }
}
