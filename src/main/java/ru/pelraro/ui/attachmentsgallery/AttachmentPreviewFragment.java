package ru.pelraro.ui.attachmentsgallery;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import park.hotm.email.app.R;
import ru.pelraro.mailbox.content.AttachInformation;

/**
 * A gallery page with a preview in its header: it lays the page out in states (preview, loading
 * progress, error) and builds the drawable that the open and close animations move between the
 * mail's thumbnail and the page from the drawables its subclass collects.
 */
public abstract class AttachmentPreviewFragment extends AttachFragment {

    private View header;
    private ImageView imageView;
    private View fileInfoView;
    private View loadingIndicator;
    private View hintView;
    private Drawable backgroundDrawable;
    private LoadController loadController;

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        header = view.findViewById(R.id.attach_container);
        imageView = (ImageView) view.findViewById(R.id.attach_preview_image);
        fileInfoView = view.findViewById(R.id.file_info);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        hintView = view.findViewById(R.id.attach_hint);
    }

    @Override
    protected void setupViews(Bundle savedInstanceState, View contentView) {
        prepareContent(savedInstanceState, contentView);
        super.setupViews(savedInstanceState, contentView);
    }

    /** Readies the page's views before its state is shown; the header only in a header mode. */
    protected void prepareContent(Bundle savedInstanceState, View rootView) {
        resetViews();
        setVisible(getHeaderMode() >= 0, getHeader());
    }

    protected void resetViews() {
        setVisible(false, getErrorView(), getHintView());
    }

    protected void hideContent() {
        getHeader().setVisibility(View.INVISIBLE);
    }

    /** While the open animation runs the header shows in place of the page. */
    protected void showPlaceholder() {
        getHeader().setVisibility(View.VISIBLE);
    }

    @Override
    protected void startOpenAnimation() {
        super.startOpenAnimation();
        showPlaceholder();
    }

    @Override
    protected void prepareForClose() {
        super.prepareForClose();
        hideContent();
    }

    /** A page going away stops its pending work. */
    public void cancelPendingLoad() {
        setVisible(false, getLoadingIndicator());
    }

    @Override
    public void onDestroyView() {
        cancelPendingLoad();
        super.onDestroyView();
    }

    @Override
    protected int getLayoutResId() {
        return getLayoutId();
    }

    protected abstract int getLayoutId();

    /** 0 shows the preview header, -1 keeps it hidden. */
    protected int getHeaderMode() {
        return 0;
    }

    @Override
    protected void showContent() {
        showPreviewState();
    }

    @Override
    protected void showLoading() {
        showLoadedState();
    }

    @Override
    protected void showError() {
        showErrorState();
    }

    protected abstract void showPreviewState();

    protected abstract void showLoadedState();

    protected abstract void showErrorState();

    protected void onPreviewShown() {
        onPreviewReady();
        invalidateMenu();
    }

    @Override
    protected boolean canAnimateOpen() {
        return getHeader().getWidth() > 0 && getHeader().getHeight() > 0;
    }

    @Override
    protected int getDefaultBackgroundColor() {
        return Color.BLACK;
    }

    @Override
    protected Rect getTargetRect() {
        return getIconRectOnScreen();
    }

    /** Where the page's preview sits, relative to the header's parent. */
    protected abstract Rect getIconRectOnScreen();

    protected Drawable getBackgroundDrawable() {
        return new ColorDrawable(getDefaultBackgroundColor());
    }

    /** The drawables that animate; each moves on its own bounds. */
    protected List<Drawable> collectDrawables() {
        List<Drawable> drawables = new ArrayList<>();
        backgroundDrawable = getBackgroundDrawable();
        drawables.add(backgroundDrawable);
        return drawables;
    }

    @Override
    protected Drawable getPreviewDrawable() {
        List<Drawable> drawables = collectDrawables();
        return new LayerDrawable(drawables.toArray(new Drawable[0]));
    }

    @Override
    protected void applyBounds(Rect rect) {
        updateBounds(rect);
        applyClipBounds();
    }

    protected void updateBounds(Rect right) {
        backgroundDrawable.setBounds(right);
    }

    protected void applyClipBounds() {
        updateClipBounds();
    }

    protected Rect getClipRect() {
        return getClipBounds();
    }

    protected long getIconCloseDuration() {
        return getCloseDuration();
    }

    protected void setVisible(boolean visible, View... views) {
        setViewsVisible(visible, views);
    }

    protected void setVisibleAnimated(boolean visible, View... views) {
        for (View view : views) {
            if (!visible) {
                fadeOutView(view);
            } else if (view.getVisibility() != View.VISIBLE) {
                animateAppearance(view);
            }
        }
    }

    protected void animateAppearance(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(getAnimationDuration()).start();
    }

    protected AttachInformation getAttachInformation() {
        return getAttach();
    }

    protected View getHeader() {
        return header;
    }

    protected ImageView getImageView() {
        return imageView;
    }

    protected View getForegroundView() {
        return getAnimatingView();
    }

    protected View getBackgroundView() {
        return getFakeWindowBackground();
    }

    protected View getFileInfoView() {
        return fileInfoView;
    }

    protected View getActionButton() {
        return getOpenButton();
    }

    protected View getErrorView() {
        return getErrorContainer();
    }

    protected android.widget.TextView getProgressTextView() {
        return getProgressMessage();
    }

    protected View getLoadingIndicator() {
        return loadingIndicator;
    }

    protected View getHintView() {
        return hintView;
    }

    protected LoadController getLoadController() {
        return loadController;
    }

    protected void setLoadController(LoadController loadController) {
        this.loadController = loadController;
    }

    /** A preview load running off the main thread. */
    public static class LoadController {
        private final Request request;

        public LoadController(Future<?> future) {
            request = new Request(future);
        }

        public Request getRequest() {
            return request;
        }

        public void cancel() {
            request.future.cancel(true);
        }
    }

    public static class Request {
        private final Future<?> future;

        Request(Future<?> future) {
            this.future = future;
        }

        public boolean isFinished() {
            return future.isDone();
        }
    }
}
