/*
 * Shows a downloaded picture attachment as a gallery page. onFileLoaded keeps the file before
 * handing on to the base page. showPreviewState then decodes the picture in a background task run
 * by the image loader repository, and puts the bitmap into the image view on the main thread. The
 * task is wrapped in a LoadController so that cancelPendingLoad can stop it. The loaded and error
 * states reuse the generic unknown-file container, with its progress or retry controls.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;

import park.hotm.email.app.R;
import ru.pelraro.ImageCacheManager;
import ru.pelraro.imageloader.ImageLoaderRepository;

/**
 * Gallery page of a picture: once the attachment is downloaded the picture is decoded off the main
 * thread and shown in the page's preview.
 */
public class ImageAttachFragment extends AttachmentPreviewFragment {

    private File file;

    @Override
    protected int getLayoutId() {
        return R.layout.attach_unknown_page;
    }

    @Override
    int getMenuResId() {
        return R.menu.attachments_gallery_unknow;
    }

    @Override
    protected void onFileLoaded(File file) {
        // Set before the base call, so any preview state shown during that call already has a file
        // to decode.
        this.file = file;
        super.onFileLoaded(file);
    }

    @Override
    protected void showPreviewState() {
        setVisible(false, getErrorView(), getLoadingIndicator(), getProgressBar(), getProgressTextView(),
                getCancelButton(), getUnknownFileContainer());
        setVisible(true, getHeader());
        // Decodes only once: nothing happens while the file is still unknown or once the image
        // view already holds a drawable.
        if (file != null && getImageView().getDrawable() == null) {
            loadPicture(file);
        }
    }

    private void loadPicture(final File picture) {
        final ImageCacheManager cache = ImageCacheManager.from(getActivity());
        final Handler main = new Handler(Looper.getMainLooper());
        FutureTask<Void> task = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread through the cache manager; the result is posted back
                // because views may only be touched on the main thread.
                final Bitmap bitmap = cache.getBitmap(picture);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while decoding, and then its views
                        // must not be touched; a null bitmap leaves the page without a picture.
                        if (isAdded() && bitmap != null) {
                            getImageView().setImageBitmap(bitmap);
                            getImageView().setVisibility(View.VISIBLE);
                            onPreviewShown();
                        }
                    }
                });
            }
        }, null);
        // Registered before the task is executed, so a cancel that arrives right after the start
        // already finds the controller.
        setLoadController(new LoadController(task));
        ImageLoaderRepository.from(getActivity()).execute(task);
    }

    @Override
    public void cancelPendingLoad() {
        super.cancelPendingLoad();
        // The controller is null when no picture load has been started.
        if (getLoadController() != null) {
            getLoadController().cancel();
        }
    }

    @Override
    protected void showLoadedState() {
        // Reset so the bar starts empty each time this state is shown.
        getProgressBar().setProgress(0);
        setVisible(true, getUnknownFileContainer(), getProgressBar(), getProgressTextView(), getCancelButton());
        setVisible(false, getActionButton(), getRetryButton(), getHintView(), getErrorView());
    }

    @Override
    protected void showErrorState() {
        setVisible(true, getUnknownFileContainer(), getErrorView(), getRetryButton());
        setVisible(false, getProgressBar(), getProgressTextView(), getLoadingIndicator(), getCancelButton());
    }

    @Override
    protected Rect getIconRectOnScreen() {
        View image = getImageView();
        return new Rect(image.getLeft(), image.getTop(), image.getRight(), image.getBottom());
    }

    @Override
    protected List<Drawable> collectDrawables() {
        List<Drawable> drawables = super.collectDrawables();
        // Only a bitmap drawable is added to the base's list, which is the kind that loadPicture
        // sets.
        if (getImageView().getDrawable() instanceof BitmapDrawable) {
            drawables.add(getImageView().getDrawable());
        }
        return drawables;
    }
}
