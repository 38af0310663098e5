/*
 * Puts a screen-sized background picture into an ImageView. The picture is taken from the
 * MailResources cache at once if it is there. Otherwise an observer is registered and supplies it
 * when loading finishes. A cached picture is set directly, while one that arrives later fades in
 * from a solid colour over 500 ms. The view is held weakly, so a view that is no longer reachable
 * is skipped, and the observer unregisters itself after its callback.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import park.hotm.email.app.R;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.BitmapScaler;
import ru.pelraro.mailbox.content.cache.MailResources;

public class BackgroundImageLoader {

    private final int                     backgroundColorRes;
    /**
     * Held weakly so that an observer left registered with the application-wide resources does not
     * keep the view, and the screen around it, reachable.
     */
    private final WeakReference<ImageView> viewRef;
    private final MailResources           resources;
    private final Context context;

    private class DrawableObserver implements MailResources.DrawableLoadingObserver {

        @Override
        public void onFinishLoading(BitmapDrawable drawable) {
            // The loaded bitmap is scaled to the display before it is shown, the same way as the
            // cached path.
            BitmapDrawable scaled = scaleToScreen(drawable.getBitmap());
            applyDrawable(scaled, true);
            // Removes itself after the first delivery, so one load() applies a late-arriving
            // picture at most once through this observer.
            resources.unregisterDrawableObserver(R.drawable.picture_background, this);
        }
    }

    private BackgroundImageLoader(Context context,
                                  ImageView view,
                                  int backgroundColor) {
        backgroundColorRes = backgroundColor;
        viewRef = new WeakReference<>(view);
        // The cast needs the application object, which is why create() passes
        // getApplicationContext(). The resources obtained may be null, and load() checks for that.
        resources = ((MailApplication) context).getMailResources();
        this.context = context;
    }

    public static BackgroundImageLoader create(Context context,
                                               ImageView view,
                                               int backgroundColor) {
        // The application context is stored rather than the caller's, so the loader holds no
        // reference to an activity.
        return new BackgroundImageLoader(context.getApplicationContext(), view, backgroundColor);
    }

    public void load() {
        // With no resources, nothing happens and the view keeps whatever it already shows.
        if (resources != null) {
            // The cache is tried first, and the observer is registered only on a miss.
            if (!applyCachedDrawable()) {
                resources.registerDrawableObserver(R.drawable.picture_background,
                        new DrawableObserver());
            }
        }
    }

    private boolean applyCachedDrawable() {
        BitmapDrawable background = resources.pickDrawable(R.drawable.picture_background);
        if (background != null) {
            BitmapDrawable scaled = scaleToScreen(background.getBitmap());
            // A picture already at hand is shown without the fade.
            applyDrawable(scaled, false);
            return true;
        }
        return false;
    }

    private void applyDrawable(BitmapDrawable backgroundDrawable, boolean animate) {
        final ImageView view = viewRef.get();
        // If the view has already been collected, the drawable is dropped.
        if (view != null) {
            if (animate) {
                // The colour is layer 0 and the bitmap layer 1, so startTransition(500)
                // cross-fades from the plain background colour to the picture.
                TransitionDrawable bitmapTransition = new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(context.getResources().getColor(backgroundColorRes)),
                        backgroundDrawable});
                view.setImageDrawable(bitmapTransition);
                bitmapTransition.startTransition(500);
            } else {
                view.setImageDrawable(backgroundDrawable);
            }
        }
    }

    private BitmapDrawable scaleToScreen(Bitmap bitmap) {
        DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
        // Scales to the current display size in pixels, passing height first and width second.
        return BitmapScaler.from(context, bitmap).scale(outMetrics.heightPixels, outMetrics.widthPixels);
    }
}
