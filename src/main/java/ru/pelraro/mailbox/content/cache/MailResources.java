/*
 * Decodes resource bitmaps one at a time on a single background thread and keeps each drawable by
 * resource id. It then posts to the main thread to call the observers registered for that id. The
 * two maps are guarded by the object's lock, and observers are called outside it on a copied list.
 * An observer registered after its drawable was delivered is never called, so a caller checks
 * pickDrawable before or after registering, and calls load.
 */
package ru.pelraro.mailbox.content.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A cache of large drawables decoded off the main thread. Observers of a drawable hear on the main
 * thread when it has been loaded.
 */
public class MailResources {

    public interface DrawableLoadingObserver {
        void onFinishLoading(BitmapDrawable drawable);
    }

    private final Context context;
    /**
     * A single worker thread, so loads run in the order they were asked for and never decode in
     * parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by resource id; only load adds entries, and nothing here removes them.
     */
    private final SparseArray<BitmapDrawable> drawables = new SparseArray<>();
    /**
     * Observer lists per resource id; a list stays in the map even after unregister has emptied
     * it.
     */
    private final SparseArray<List<DrawableLoadingObserver>> observers = new SparseArray<>();

    public MailResources(Context context) {
        this.context = context;
    }

    /**
     * The loaded drawable, or null while it is not loaded.
     */
    public synchronized BitmapDrawable pickDrawable(int id) {
        return drawables.get(id);
    }

    /**
     * The same observer registered twice is called twice on each delivery.
     */
    public synchronized void registerDrawableObserver(int id, DrawableLoadingObserver observer) {
        List<DrawableLoadingObserver> list = observers.get(id);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(id, list);
        }
        list.add(observer);
    }

    public synchronized void unregisterDrawableObserver(int id, DrawableLoadingObserver observer) {
        List<DrawableLoadingObserver> list = observers.get(id);
        if (list != null) {
            // List.remove drops only the first equal entry; an observer that was never registered
            // is ignored.
            list.remove(observer);
        }
    }

    /**
     * Decodes the drawable in the background, then caches it and tells its observers.
     */
    public void load(final int id) {
        // load does not look at the cache, so a second call decodes the resource again and
        // notifies the observers again.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
                // A resource that does not decode gives null; then nothing is cached and no
                // observer is called.
                if (bitmap != null) {
                    final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    // Cached before the post, so pickDrawable can return the drawable before its
                    // observers have heard.
                    synchronized (MailResources.this) {
                        drawables.put(id, drawable);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(id, drawable);
                        }
                    });
                }
            }
        });
    }

    private void deliver(int id, BitmapDrawable drawable) {
        List<DrawableLoadingObserver> current;
        synchronized (this) {
            List<DrawableLoadingObserver> list = observers.get(id);
            // The list is copied under the lock, so an observer can unregister during its callback
            // without breaking this loop.
            current = list == null ? new ArrayList<DrawableLoadingObserver>() : new ArrayList<>(list);
        }
        for (DrawableLoadingObserver observer : current) {
            observer.onFinishLoading(drawable);
        }
    }
}
