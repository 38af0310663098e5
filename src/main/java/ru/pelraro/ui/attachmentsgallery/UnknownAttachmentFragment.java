/*
 * Shows the gallery page for an attachment that has no rendered preview: a file-type icon, plus a
 * cloud badge for link or cloud attachments, animated between a thumbnail rectangle and the
 * laid-out page. collectDrawables builds both drawables and stores them in fields. The open and
 * close animators, updateBounds and the layout code read those fields, so collectDrawables must
 * run before updateBounds or createCloseAnimators. Open animators grow the icon from the header
 * icon's size to the page icon's size. Close animators start from the drawables' current bounds.
 * The show*State methods switch the file info, progress, action, retry, error and hint views
 * between preview, loading and error states.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import park.hotm.email.app.R;

import ru.pelraro.fragments.adapter.FileTypeDetector;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.FileType;
import ru.pelraro.utils.FileSizeFormatter;

public class UnknownAttachmentFragment extends AttachmentPreviewFragment {

    /**
     * Stays null unless the attachment is a link or cloud attachment; every use checks for null
     * first.
     */
    private Drawable cloudDrawable;
    /**
     * Set in collectDrawables and then used without a null check by the animators and
     * updateBounds.
     */
    private Drawable previewDrawable;

    /**
     * Its position relative to the header container is the rectangle returned by
     * getIconRectOnScreen.
     */
    private View unknownFileIconContainer;
    /**
     * Only its width and height are read, to size the icon in computeIconBounds.
     */
    private View attachIcon;

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        unknownFileIconContainer = view.findViewById(R.id.unknown_file_icon_container);
        attachIcon = view.findViewById(R.id.attachment_attach_icon);
    }

    @Override
    protected void prepareContent(Bundle savedInstanceState, View rootView) {
        setVisibleAnimated(true, getFileInfoView());
        super.prepareContent(savedInstanceState, rootView);
    }

    @Override
    protected void hideContent() {
        super.hideContent();
        // INVISIBLE rather than GONE, so the file info keeps its space in the layout while hidden.
        getFileInfoView().setVisibility(View.INVISIBLE);
    }

    @Override
    protected List<Animator> createOpenAnimators(Rect left, Rect right) {
        // The superclass list is copied, so the additions below never touch the list it returned.
        List<Animator> animators = new ArrayList<>(super.createOpenAnimators(left, right));
        if (cloudDrawable != null) {
            // The cloud keeps a fixed size and only moves from the top-left corner of one
            // rectangle to the top-left corner of the other.
            animators.add(createBoundsAnimator(cloudDrawable, computeCloudIconBounds(left),
                    computeCloudIconBounds(right), getAnimationDuration()));
        }
        // The icon starts at the header icon's square size and ends at the page icon's size, so it
        // scales as well as moves.
        animators.add(createBoundsAnimator(previewDrawable, computeFileIconBounds(left), computeIconBounds(right),
                getAnimationDuration()));
        return animators;
    }

    private Rect computeIconBounds(Rect rect) {
        // Centres the icon horizontally; for example a width of 201 and an icon of 48 gives
        // round(76.5) = 77, which leaves a 47-pixel-wide box.
        int margin = Math.round((rect.width() - attachIcon.getWidth()) / 2.0f);
        Rect bounds = new Rect(rect.left + margin, rect.top, rect.right - margin, rect.top + attachIcon.getHeight());
        // Extensions FileTypeDetector does not recognise are shifted down by the top-margin
        // dimension, vertically only.
        if (!FileTypeDetector.isKnownExtension(AttachmentHelper.getExtension(getAttachInformation()), getActivity())) {
            bounds.offset(0, getResources().getDimensionPixelSize(R.dimen.attach_gallery_icon_top_margin));
        }
        return bounds;
    }

    private Rect computeCloudIconBounds(Rect rect) {
        // The size comes from dimension resources, so only the left and top of rect matter here.
        int width = getResources().getDimensionPixelSize(R.dimen.attach_gallery_cloud_icon_width);
        int height = getResources().getDimensionPixelSize(R.dimen.attach_gallery_cloud_icon_height);
        return new Rect(
                rect.left,
                rect.top,
                rect.left + width,
                rect.top + height);
    }


    @Override
    protected Rect getIconRectOnScreen() {
        // Converts both screen positions into a rect relative to the header; for example a
        // container at screen (300, 500) and a header at (0, 80) gives left 300 and top 420.
        int[] rootWindowLocation = new int[2];
        View headerContainer = (View) getImageView().getParent();
        headerContainer.getLocationOnScreen(rootWindowLocation);
        int[] screenLocation = new int[2];
        unknownFileIconContainer.getLocationOnScreen(screenLocation);
        return new Rect(
                screenLocation[0] - rootWindowLocation[0],
                screenLocation[1] - rootWindowLocation[1],
                screenLocation[0] - rootWindowLocation[0] + unknownFileIconContainer.getWidth(),
                screenLocation[1] - rootWindowLocation[1] + unknownFileIconContainer.getHeight());
    }

    @Override
    protected Drawable getBackgroundDrawable() {
        return getResources().getDrawable(getFileType().getBackground());
    }

    private Rect computeFileIconBounds(Rect rect) {
        // The header icon's height is used for both sides, so the box is square, centred the same
        // way as in computeIconBounds.
        final int iconWidth = getHeader().findViewById(R.id.attachment_icon).getHeight();
        int margin = Math.round((rect.width() - iconWidth) / 2.0f);
        return new Rect(
                rect.left + margin,
                rect.top,
                rect.right - margin,
                rect.top + iconWidth);
    }

    private FileType getFileType() {
        // A new detector resolves the file type from the extension on each call, and the result is
        // cast to FileType.
        return (FileType) new FileTypeDetector().getFileType(AttachmentHelper.getExtension(getAttachInformation()),
                getActivity());
    }

    @Override
    protected int getHeaderMode() {
        return -1;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.attach_unknown_page;
    }

    @Override
    public int getMenuResId() {
        return R.menu.attachments_gallery_unknow;
    }

    @Override
    protected List<Drawable> collectDrawables() {
        // Adds to the list returned by the superclass and sets both drawable fields as a side
        // effect, so calling this again replaces them.
        List<Drawable> drawables = super.collectDrawables();
        previewDrawable = createIconDrawable();
        drawables.add(previewDrawable);
        if (AttachmentHelper.isAttachLink(getAttachInformation())
                || AttachmentHelper.isCloudAttach(getAttachInformation())) {
            cloudDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_attach_cloud, null);
            drawables.add(cloudDrawable);
        }
        return drawables;
    }

    @Override
    public void cancelPendingLoad() {
        super.cancelPendingLoad();
        // Cancels only when there is a controller whose request exists and has not finished.
        if (getLoadController() != null && getLoadController().getRequest() != null
                && !getLoadController().getRequest().isFinished()) {
            getLoadController().cancel();
        }
    }

    private Drawable createIconDrawable() {
        int res = getFileType().getRes();
        Drawable previewDrawable;
        if (res == 0) {
            // No vector icon for this type: render the default extension view into a bitmap
            View defaultExtension = getHeader().findViewById(R.id.preview_default_extension);
            // The view stays visible after the snapshot.
            defaultExtension.setVisibility(View.VISIBLE);
            // The bitmap takes the view's current size, so the view must already be laid out;
            // Bitmap.createBitmap throws if either side is zero.
            Bitmap bitmap = Bitmap.createBitmap(defaultExtension.getWidth(), defaultExtension.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            defaultExtension.draw(c);
            previewDrawable = new BitmapDrawable(getResources(), bitmap);

        } else {
            previewDrawable = VectorDrawableCompat.create(getResources(), res, null);
        }
        return previewDrawable;
    }

    @Override
    @SuppressLint("NewApi")
    protected void applyClipBounds() {
        super.applyClipBounds();
        // The foreground and background views get the same clip rectangle as the one the
        // superclass applies.
        getForegroundView().setClipBounds(getClipRect());
        getBackgroundView().setClipBounds(getClipRect());
    }

    @Override
    protected List<Animator> createCloseAnimators(Rect right, Rect left) {
        List<Animator> animators = new ArrayList<>(super.createCloseAnimators(right, left));
        if (cloudDrawable != null) {
            // Drawable.getBounds returns the drawable's own rect, which changes as the animation
            // runs, so it is copied to keep the start point fixed.
            final Rect cloudFrom = new Rect(cloudDrawable.getBounds());
            animators.add(createBoundsAnimator(cloudDrawable, cloudFrom, computeCloudIconBounds(right),
                    getAnimationDuration()));
        }
        final Rect iconFrom = new Rect(previewDrawable.getBounds());
        // The icon uses getIconCloseDuration, while the cloud uses getAnimationDuration.
        animators.add(createBoundsAnimator(previewDrawable, iconFrom, computeFileIconBounds(right),
                getIconCloseDuration()));
        return animators;
    }

    @Override
    protected void resetViews() {
        super.resetViews();
        // showPlaceholder makes the image view visible again.
        setVisible(false, getImageView());
    }

    @Override
    protected void showPreviewState() {
        setVisible(false, getErrorView(), getLoadingIndicator(), getProgressBar(), getProgressTextView(),
                getCancelButton());
        setVisibleAnimated(true, getFileInfoView(), getActionButton());
        onPreviewShown();
    }

    @Override
    protected void showErrorState() {
        // Retry is hidden along with the progress views, so the error state shows only the error
        // and the file info.
        setVisible(true, getErrorView(), getFileInfoView());
        setVisible(false, getProgressBar(), getProgressTextView(), getLoadingIndicator(), getRetryButton(),
                getCancelButton(), getHintView());
    }

    @Override
    protected void showLoadedState() {
        // Resets the text to zero of the total size and the bar to 0 before the progress views
        // appear.
        resetLoadingViews();
        setVisible(true, getProgressBar(), getProgressTextView(), getCancelButton());
        setVisible(false, getActionButton(), getRetryButton(), getHintView(), getErrorView());
    }

    private void resetLoadingViews() {
        getProgressTextView().setText(formatProgressText(getAttachInformation()));
        getProgressBar().setProgress(0);
    }

    private static String formatProgressText(final AttachInformation attach) {
        // A null attachment gives empty text; otherwise the text is "0/" followed by the size as
        // formatted by FileSizeFormatter.
        return attach == null ?
                "" : String.format("0/%s", FileSizeFormatter.formatSize(attach.getFileSizeInBytes()));
    }

    @Override
    protected void updateBounds(Rect right) {
        super.updateBounds(right);
        if (cloudDrawable != null) {
            // After layout the cloud is pinned to the top-left corner through computeCloudIconBounds,
            // while the icon is centred through computeIconBounds.
            cloudDrawable.setBounds(computeCloudIconBounds(right));
        }
        previewDrawable.setBounds(computeIconBounds(right));
    }

    @Override
    protected void showPlaceholder() {
        super.showPlaceholder();
        // The icon container is hidden but keeps its space, while the image view takes its place
        // and the file info is animated in.
        unknownFileIconContainer.setVisibility(View.INVISIBLE);
        getImageView().setVisibility(View.VISIBLE);
        animateAppearance(getFileInfoView());
    }
}
