/*
 * Shows one mail attachment as a page of the attachments gallery, with an image variant and a
 * generic-file variant. The fragment downloads the attachment through a LoadAttachEvent that an
 * AttachLoader starts either at creation or when the page becomes visible. Progress, result and
 * errors flow back into the progress bar, the error area or showContent. Toolbar and button
 * actions run through permission-checked events that open, share or save the downloaded file. On a
 * fresh open with preview info, the fragment plays an open animation from the thumbnail rectangle
 * to the target rectangle before the regular views are set up. Back navigation plays a matching
 * close animation whose length scales with how far the open animation got.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import park.hotm.email.app.R;
import ru.pelraro.ParallelTaskRunner;
import ru.pelraro.ImageCacheManager;
import ru.pelraro.AttachSaver;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.ctrl.dialogs.CloudSaveDialogFactory;
import ru.pelraro.ctrl.dialogs.SaveToCloudDialog;
import ru.pelraro.fragments.PermissionListener;
import ru.pelraro.fragments.adapter.AttachViewHelper;
import ru.pelraro.fragments.adapter.FileTypeDetector;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.fragments.mailbox.MailboxAccessDispatcher;
import ru.pelraro.fragments.mailbox.PermissionCheckEvent;
import ru.pelraro.fragments.mailbox.PermissionRequester;
import ru.pelraro.fragments.mailbox.MailboxAccessRequest;
import ru.pelraro.fragments.view.AnimatingView;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.ScaleRequest;
import ru.pelraro.mailbox.cmd.attachments.SaveAttachCommand;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.FileDownloadCommand;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.FileType;
import ru.pelraro.logic.content.MailFeature;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.BackPressHandler;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.DeviceInfo;
import ru.pelraro.util.ErrorSnackbarBuilder;
import ru.pelraro.util.SnackbarBuilder;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;
import ru.pelraro.util.immerse.ImmerseEffect;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.AttachMoneyUtils;
import ru.pelraro.utils.ConnectivityUtils;
import ru.pelraro.utils.FileSizeFormatter;

/**
 * Base fragment for one gallery page. Subclasses supply the layout, the preview drawable, the
 * target rectangle and the content, loading and error states; this class drives loading,
 * permissions, menu actions and the open and close animations. The hosting activity must implement
 * Animator.AnimatorListener and, for closing, be an AttachmentGalleryActivity, because both
 * animators cast it to those types.
 */
@LogConfig(logTag = "AttachFragment", logLevel = Level.D)
public abstract class AttachFragment extends BaseMailboxFragment implements PermissionListener, AttachmentCallbackProvider, ImmerseProvider, BackPressHandler {

    private static final Log LOG = Log.getLog(AttachFragment.class);

    /**
     * Kept as one instance so every save-to-cloud error snackbar uses the same retry action, which
     * reopens the cloud dialog.
     */
    private final SaveToCloudClickListener retryListener = new SaveToCloudClickListener();
    /**
     * True when onCreate received a saved state. Such a page skips both the open animation and the
     * animated back navigation.
     */
    private boolean restoredFromState = false;

    /**
     * Set only by setDownloadedFile. It counts as usable only while the file exists and is
     * non-empty (see isFileDownloaded). It is saved and restored across recreation.
     */
    @Nullable
    private File downloadedFile;
    private ProgressInterpolator progressInterpolator;
    private View unknownFileContainer;
    private View errorContainer;
    private View permissionDeniedContainer;
    private View unsupportedFormatMessage;
    private Button cancelButton;
    private Button openButton;
    private Button retryButton;
    private ProgressBar progressBar;
    private TextView progressMessage;
    private View.OnClickListener cancelListener;
    private View unknownFileSizeView;
    /**
     * Assigned asynchronously by initLoaders. Every caller of getLoader assumes one of those tasks
     * has run by then.
     */
    private AttachLoader loader;
    private AnimatingView animatingView;
    private RelativeLayout animatingImageLayout;
    private View whiteView;
    private RelativeLayout whiteViewLayout;
    private RelativeLayout fakeWindowBackground;
    /**
     * True while the open animation is wanted or running. setViewsVisible reads it to fade views
     * in instead of showing them at once. closeWithAnimation sets it again for the close.
     */
    private boolean animateOpen;
    private AnimatorSet openAnimator;
    private AnimatorSet closeAnimator;
    /**
     * Thumbnail rectangle relative to the animating layout, and the subclass's target rectangle.
     * updateRects recomputes both, and open and close animators interpolate between them.
     */
    private Rect startRect;
    private Rect endRect;
    private boolean animationRunning = false;
    /**
     * Set once closing starts and saved in onSaveInstanceState, so a recreated fragment finishes
     * the activity instead of showing the page again.
     */
    private boolean closeRequested;
    /**
     * Permissions whose denial blocked loading. While this set is non-empty the page shows the
     * permission screen, skips the open animation and does not animate back.
     */
    private EnumSet<Permission> pendingPermissions = EnumSet.noneOf(Permission.class);

    /**
     * Picks the concrete page type from the attachment held under "attach_holder". Null arguments
     * throw IllegalArgumentException, and the holder must be present because its attach is read at
     * once.
     */
    public static AttachFragment newInstance(Bundle args) {
        if (args == null) {
            throw new IllegalArgumentException("Arguments not found");
        }
        AttachPagerAdapter.AttachHolder attachHolder = (AttachPagerAdapter.AttachHolder) args.getSerializable("attach_holder");
        AttachFragment fragment;
        if (AttachmentHelper.isImage(attachHolder.getAttach())) {
            fragment = new ImageAttachFragment();
        } else {
            fragment = new UnknownAttachmentFragment();
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Storage check run once per fragment in onCreate. A denial is fanned out to every permission
     * listener in the fragment manager, which moves loading into the permission-denied state.
     */
    private static class StoragePermissionEvent extends PermissionCheckEvent<AttachFragment> {

        protected StoragePermissionEvent(AttachFragment fragment) {
            super(fragment);
        }

        @Override
        public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions) {
            AttachFragment fragment = getFragment();
            // getFragment can return null once the fragment is gone, so the denial is then
            // dropped.
            if (fragment != null) {
                fragment.dispatchPermission(Permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    private AttachPagerAdapter.AttachHolder attachHolder;

    private String mailId;

    private String mailAccount;

    private String from;

    @Nullable
    private AttachHost host;

    @Nullable
    private AttachmentCallbackProvider.AnimationCallback callback;

    /**
     * Keeps the activity as host only when castOrNull yields an AttachHost. Otherwise host stays
     * null and the loading requests to it are skipped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = AttachMoneyUtils.castOrNull(activity, AttachHost.class);
    }

    /**
     * Reads the holder, mail id, account and sender from the arguments. initLoaders runs before
     * them, and the storage check runs right after. The open animation is chosen only for a fresh
     * page that has preview info and is the holder's current page. A state saved with
     * close_requested set finishes the activity, so a page that was closing does not come back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        initLoaders();
        attachHolder = (AttachPagerAdapter.AttachHolder) args.getSerializable("attach_holder");
        mailId = args.getString("mail_id");
        mailAccount = args.getString("mail_account");
        from = args.getString("from");

        runAccessEvent(new StoragePermissionEvent(this));
        restoredFromState = savedInstanceState != null;
        animateOpen = !restoredFromState && getPreviewInfo() != null && isHolderCurrent();
        if (savedInstanceState != null && savedInstanceState.getBoolean("close_requested")) {
            getActivity().finish();
        }
    }

    /**
     * Detaches this fragment from its holder before the normal teardown.
     */
    @Override
    public void onDestroy() {
        attachHolder.clearFragment();
        super.onDestroy();
    }

    /**
     * Chooses when the download starts. VisibleLoader waits until the page becomes visible, and
     * CreatingLoader starts while the view is created. The creating variant is registered for
     * ConnectionQuality.GOOD, and even then devices with a year class of 2013 or lower get the
     * visible variant. The visible variant is the default task.
     */
    private void initLoaders() {
        Callable creatingCallable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                loader = DeviceInfo.getYearClass() <= 2013 ? new VisibleLoader(AttachFragment.this) : new CreatingLoader(AttachFragment.this);
                return null;
            }
        };
        Callable visibleCallable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                loader = new VisibleLoader(AttachFragment.this);
                return null;
            }
        };
        new ParallelTaskRunner.Builder<Void>(getContext())
                .setDefaultTask(visibleCallable)
                .addTask(ConnectionQuality.GOOD, creatingCallable)
                .build()
                .execute();
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

    /**
     * The holder decides whether this page is the one the gallery currently shows. Only that page
     * asks the host to load, and only it gets the open animation.
     */
    protected boolean isHolderCurrent() {
        return attachHolder.isCurrent();
    }

    /**
     * Binds the thumbnail preview first. When the open animation is wanted and a preview exists,
     * loading starts through onCreating and the animation waits for the first pre-draw, so the
     * layout has real screen positions for getStartRect and getClipBounds. Otherwise the views are
     * set up right away.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState) {
        final View contentView = inflater.inflate(getLayoutResId(), container, false);
        initViews(contentView);
        LOG.d("bitmap. onCreateView" + this);
        View attachContainer = contentView.findViewById(R.id.attach_container);
        ImageCacheManager cacheManager = ImageCacheManager.from(getActivity());
        ImageLoader imageCache = cacheManager.getImageLoader(mailAccount);
        AttachViewHelper attachViewHelper = new AttachViewHelper(getActivity(), imageCache);
        attachViewHelper.bindPreview(attachContainer, getAttach());

        if (animateOpen && AttachViewHelper.hasPreview(attachContainer, getAttach())) {
            getLoader().onCreating();

            final View previewContainer = contentView.findViewById(R.id.preview_container);
            previewContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing itself first keeps showPreview to a single run, even though
                    // pre-draw fires on every frame.
                    previewContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    showPreview(contentView, savedInstanceState);
                    return true;
                }
            });
        } else {
            requestLoading();
            setupViews(savedInstanceState, contentView);
            updateOptionsMenu();
        }
        return contentView;
    }

    /**
     * Only the current page with an attached host triggers the host's loading, so pages the pager
     * builds off-screen stay quiet.
     */
    private void requestLoading() {
        if (host != null && isHolderCurrent()) {
            host.startLoading();
        }
    }

    /**
     * Falls back to the static setup when the subclass cannot animate or a permission is pending,
     * so the denied screen is never covered by an animation.
     */
    private void showPreview(View contentView, Bundle savedInstanceState) {
        if (canAnimateOpen() && !hasPendingPermissions()) {
            LOG.d("ImageFragment: bitmap. measured");
            playOpenAnimation();
        } else {
            LOG.d("ImageFragment: bitmap. not measured");
            setupViews(savedInstanceState, contentView);
        }
    }

    protected void updateRects() {
        startRect = getStartRect();
        endRect = getTargetRect();
    }

    /**
     * Rectangles are computed first because the white view is sized from startRect. Example:
     * startRect (10, 20, 110, 220) gives a 100×200 white view with left margin 10 and top margin
     * 20.
     */
    private void prepareOpenAnimation() {
        updateRects();
        applyPreviewDrawable();
        setWhiteViewBounds(startRect);
        updateClipBounds();
    }

    /**
     * The window goes transparent so the screen underneath shows around the growing preview. If
     * the animating view's bounds change, the rectangles are recomputed and the drawable snaps to
     * the end rectangle.
     */
    protected void startOpenAnimation() {
        setWindowBackground(Color.TRANSPARENT);
        prepareOpenAnimation();
        getAnimatingView().setOnBoundsChangedListener(new AnimatingView.OnBoundsChangedListener() {
            @Override
            public void onBoundsChanged(int x, int y, int width, int height) {
                resetOpenAnimation();
            }
        });
    }

    @SuppressLint("NewApi")
    protected void updateClipBounds() {
        whiteViewLayout.setClipBounds(getClipBounds());
    }

    /**
     * Clips the white layout from the toolbar's bottom edge down to the visible right and bottom
     * of the animating layout. With a 56 px toolbar and the layout visible to (1080, 1920), the
     * clip is (0, 56, 1080, 1920).
     */
    protected Rect getClipBounds() {
        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
        Rect imageViewRect = new Rect();
        animatingImageLayout.getGlobalVisibleRect(imageViewRect);
        return new Rect(0, toolbarHeight, imageViewRect.right, imageViewRect.bottom);
    }

    /**
     * Converts the thumbnail's screen position into coordinates relative to the animating layout.
     * Example: preview startX 100 with the layout at screen x 20 gives left 80. Adding width 200
     * gives right 280.
     */
    private Rect getStartRect() {
        int[] popupLocationOnScreen = new int[2];
        animatingImageLayout.getLocationOnScreen(popupLocationOnScreen);
        int startX = getPreviewInfo().startX - popupLocationOnScreen[0];
        int startY = getPreviewInfo().startY - popupLocationOnScreen[1];

        return new Rect(startX, startY, getPreviewInfo().width + startX, getPreviewInfo().height + startY);
    }

    /**
     * The close starts from the fake background's current color, which the open animation may have
     * left partway. The default color is used when there is no drawable or the color is plain
     * white. The cast assumes the background is a ColorDrawable.
     */
    private int getBackgroundColor() {
        ColorDrawable colorDrawable = (ColorDrawable) fakeWindowBackground.getBackground();
        return (colorDrawable != null && colorDrawable.getColor() != Color.WHITE) ? colorDrawable.getColor() : getDefaultBackgroundColor();
    }

    private void setWhiteViewBounds(Rect rect) {
        RelativeLayout.LayoutParams whiteViewLayoutParams = new RelativeLayout.LayoutParams(
                rect.right - rect.left,
                rect.bottom - rect.top);
        whiteViewLayoutParams.setMargins(rect.left, rect.top, 0, 0);
        whiteView.setLayoutParams(whiteViewLayoutParams);
    }

    /**
     * Builds and starts the open AnimatorSet with subclass animators between startRect and
     * endRect. The AnimationCallback is told when the animation starts and ends. Its
     * ProgressInterpolator records how far the open got, which later sets the close duration.
     */
    private void playOpenAnimation() {
        startOpenAnimation();

        openAnimator = new AnimatorSet();
        openAnimator.addListener(new AnimatorListenerAdapter() {

            // Android calls onAnimationEnd after onAnimationCancel. This flag keeps a cancelled
            // open, as in closeWithAnimation, from running the full view setup.
            private boolean cancelled = false;

            @Override
            public void onAnimationEnd(Animator animation) {
                LOG.d("bitmap. endAnim " + isAdded());
                animationRunning = false;
                // The normal page views are built only after an uncancelled finish while still
                // attached. animationRunning is cleared in both paths.
                if (!cancelled && isAdded()) {
                    onOpenAnimationEndFinished();
                }
                onOpenAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                animationRunning = false;
                onOpenAnimationEnd();
            }
        });
        // The activity also listens to the open animation, so it must implement
        // Animator.AnimatorListener or this cast throws ClassCastException.
        openAnimator.addListener((Animator.AnimatorListener) getActivity());
        openAnimator.playTogether(createOpenAnimators(startRect, endRect));
        progressInterpolator = new ProgressInterpolator();
        openAnimator.setInterpolator(progressInterpolator);
        openAnimator.setDuration(getAnimationDuration());
        openAnimator.start();
        animationRunning = true;
        LOG.d("bitmap. startAnimation");
        onOpenAnimationStart();
    }

    private void onOpenAnimationEnd() {
        if (getCallback() != null) {
            getCallback().onAnimationFinished();
        }
    }

    private void onOpenAnimationStart() {
        if (getCallback() != null) {
            getCallback().onAnimationStarted();
        }
    }

    protected abstract int getLayoutResId();

    protected abstract Drawable getPreviewDrawable();

    protected abstract void applyBounds(Rect rect);

    protected abstract void showContent();

    protected abstract void showLoading();

    protected abstract void showError();

    protected abstract boolean canAnimateOpen();

    protected abstract int getDefaultBackgroundColor();

    protected abstract Rect getTargetRect();

    protected boolean isAnimationRunning() {
        return animationRunning;
    }

    /**
     * Shared open length, in milliseconds as required by Animator.setDuration. It is also the
     * duration passed to the default background animator.
     */
    protected long getAnimationDuration() {
        return 200;
    }

    /**
     * Base version fades only the fake background from fully transparent white to the subclass
     * default color. Subclasses can return more animators, for example from createBoundsAnimator,
     * to move the preview between the rectangles.
     */
    protected List<Animator> createOpenAnimators(Rect start, Rect end){
        return Arrays.<Animator>asList(createBackgroundAnimator(Color.argb(0, 255, 255, 255), getDefaultBackgroundColor(), getAnimationDuration()));
    }

    /**
     * Animates the background through setBackgroundColor. ColorEvaluator supplies the in-between
     * values, since a plain int evaluator would interpolate the packed ARGB number rather than the
     * channels.
     */
    protected ObjectAnimator createBackgroundAnimator(int startColor, int endColor, long duration){
        ObjectAnimator backgroundAnim = ObjectAnimator.ofInt(fakeWindowBackground, "backgroundColor", startColor, endColor);
        backgroundAnim.setEvaluator(new ColorEvaluator());
        backgroundAnim.setDuration(duration);
        return backgroundAnim;
    }

    /**
     * The cancel, retry and open buttons, the unsupported-format message and the size label are
     * looked up inside the unknown-file container. A layout must nest them there.
     */
    protected void initViews(View contentView) {
        errorContainer = contentView.findViewById(R.id.error_loading_container);
        permissionDeniedContainer = contentView.findViewById(R.id.permission_denied_container);
        progressBar = (ProgressBar) contentView.findViewById(R.id.determinate_progress);
        progressMessage = (TextView) contentView.findViewById(R.id.progress_message);
        unknownFileContainer = contentView.findViewById(R.id.unknown_file_container);

        cancelButton = (Button) unknownFileContainer.findViewById(R.id.cancel_btn);
        retryButton = (Button) unknownFileContainer.findViewById(R.id.retry_loading_btn);
        openButton = (Button) unknownFileContainer.findViewById(R.id.open_btn);
        unsupportedFormatMessage = unknownFileContainer.findViewById(R.id.unsupported_file_format_message);
        unknownFileSizeView = unknownFileContainer.findViewById(R.id.unknown_file_size);
        whiteView = contentView.findViewById(R.id.white_view);
        fakeWindowBackground = (RelativeLayout) contentView.findViewById(R.id.fake_window_background);
        animatingView = (AnimatingView) contentView.findViewById(R.id.animating_image_view);
        animatingImageLayout = (RelativeLayout) contentView.findViewById(R.id.animating_image_view_layout);
        whiteViewLayout = (RelativeLayout) contentView.findViewById(R.id.white_view_layout);

    }

    /**
     * Turns the window black for the current page or a restored one. Then it binds file info and
     * buttons, and only after that restores state, because restoreViews picks the visible state
     * from the restored file.
     */
    protected void setupViews(Bundle savedInstanceState, View contentView) {
        if (isHolderCurrent() || savedInstanceState != null) {
            setWindowBackground(Color.BLACK);
        }
        bindFileInfo();
        bindButtons();
        restoreState(savedInstanceState);
        bindAttachLinkIcon(contentView);
        updateOptionsMenu();
    }

    protected void setWindowBackground(int backgroundColor) {
        ColorDrawable colorDrawable = new ColorDrawable(backgroundColor);
        getActivity().getWindow().getDecorView().setBackgroundDrawable(colorDrawable);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuResId(), menu);
        inflater.inflate(R.menu.attachments_gallery_additional, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Enables or disables each item by download state, according to isFileDependentAction. Save to
     * cloud is removed entirely when the SAVE_TO_CLOUD feature is off, whatever the download
     * state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (isFileDependentAction(menu.getItem(i).getItemId())) {
                menu.getItem(i).setEnabled(isFileDownloaded());
            }
        }
        MenuItem saveToCloud = menu.findItem(R.id.toolbar_action_save_to_cloud);
        if (saveToCloud != null
                && !CommonDataManager.from(getActivity()).isFeatureEnabled(MailFeature.SAVE_TO_CLOUD, new Void[0])) {
            menu.removeItem(saveToCloud.getItemId());
        }
    }

    abstract int getMenuResId();

    // Every action outside this list needs the downloaded file to be enabled
    private static boolean isFileDependentAction(int actionId) {
        List<Integer> fileDependentActionIds = Arrays.asList(R.id.toolbar_action_save_to_cloud,
                R.id.toolbar_action_share_all_attachments, R.id.toolbar_action_save_all_attachments);
        return !fileDependentActionIds.contains(actionId);
    }

    /**
     * Save-as, open and share go through permission-checked events. Save attach writes straight
     * into the download directory through saveFile, which itself wraps the copy in a permission
     * event. Unknown items are passed to super but still reported as not consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.toolbar_action_save_to_cloud:
                saveToCloud();
                consumed = true;
                break;
            case R.id.toolbar_action_save_as:
                runAccessEvent(new SaveAsAttachEvent(this));
                consumed = true;
                break;
            case R.id.toolbar_action_save_attach:
                saveFile(AttachSaver.from(getContext()).getDownloadDirectory());
                consumed = true;
                break;
            case R.id.toolbar_action_open:
                runAccessEvent(new OpenAttachWithChoiceEvent(this));
                consumed = true;
                break;
            case R.id.toolbar_action_share:
                runAccessEvent(new ShareAttachEvent(this));
                consumed = true;
                break;
            default:
                super.onOptionsItemSelected(item);
                consumed = false;
                break;
        }
        return consumed;
    }

    /**
     * Opens the save-to-cloud dialog only for Attach instances; other attachment kinds get an
     * "unsupported" snackbar. An existing dialog is found by tag and reused, so repeated taps do
     * not stack dialogs. commitAllowingStateLoss lets the add go through after the state has been
     * saved.
     */
    @Analytics
    public void saveToCloud() {
        if ((getAttach() instanceof Attach)) {
            SaveToCloudDialog dialog = (SaveToCloudDialog) getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD");
            if (dialog == null) {
                dialog = CloudSaveDialogFactory.newInstance((Attach) getAttach());
                dialog.setTarget(this, RequestCode.SAVE_TO_CLOUD);
                getFragmentManager().beginTransaction().add(dialog, "SAVE_ATTACH_TO_CLOUD").commitAllowingStateLoss();
            }
        } else {
            SnackbarBuilder.from(getContext()).newMessage().setTextRes(R.string.save_to_cloud_unsupported_attachments_one).show();
        }

        // Analytics are sent only while the fragment is added. Otherwise a NullAnalyticsContext
        // marks the event as dropped. The same pattern records OpenExternal, Share, Save and
        // SaveAs below.
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> aMap = new LinkedHashMap<>();
        aMap.put("Action", "SaveToCloud");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Message_Attach_Action", aMap);
        }
    }

    /**
     * These four keys are read back by needsErrorArea, restoreFileFromState and onCreate.
     * loading_processed is written here but not read in this class.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("need_show_error_area", isErrorAreaVisible());
        outState.putBoolean("loading_processed", isProgressVisible());
        outState.putSerializable("new_success_download_for_file_custom", downloadedFile);
        outState.putBoolean("close_requested", closeRequested);
    }

    /**
     * Opens the downloaded file with its MIME type, wrapped in a chooser titled "Open" when
     * withChoice is true. Without a usable file the page switches to the error state instead.
     */
    @Analytics
    public void openExternal(boolean withChoice) {
        if (isFileDownloaded()) {
            Intent intent = createOpenIntent(downloadedFile);
            openFile(withChoice ? Intent.createChooser(intent, "Open") : intent);
        } else {
            resetOnError();
        }

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> aMap = new LinkedHashMap<>();
        aMap.put("Action", "OpenExternal");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Message_Attach_Action", aMap);
        }
    }

    /**
     * Shares the downloaded file through a chooser titled "Share", or shows the error state when
     * no usable file exists.
     */
    @Analytics
    public void shareFile() {
        if (isFileDownloaded()) {
            Intent shareIntent = createShareIntent(downloadedFile);
            openFile(Intent.createChooser(shareIntent, "Share"));
        } else {
            resetOnError();
        }

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> aMap = new LinkedHashMap<>();
        aMap.put("Action", "Share");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Message_Attach_Action", aMap);
        }
    }

    /**
     * The target file name is the attachment's full name after FileSizeFormatter.sanitizeFileName.
     * The copy itself runs in SaveAttachEvent once the permission check passes.
     */
    @Analytics
    public void saveFile(File directory) {
        if (isFileDownloaded()) {
            File destination = getDestinationFile(directory, getAttach());
            runAccessEvent(new SaveAttachEvent(this, directory, downloadedFile, destination));
        } else {
            resetOnError();
        }

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> aMap = new LinkedHashMap<>();
        aMap.put("Action", "Save");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Message_Attach_Action", aMap);
        }
    }

    /**
     * Opens the folder picker with extra_only_folder. The chosen folder comes back in
     * onActivityResult under SAVE_ATTACHMENT and goes through saveFile.
     */
    @Analytics
    public void saveAs() {
        Intent openFolder = new Intent(getActivity(), MailFileBrowserActivity.class);
        openFolder.putExtra("extra_only_folder", true);
        startForResult(openFolder, RequestCode.SAVE_ATTACHMENT);
        getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> aMap = new LinkedHashMap<>();
        aMap.put("Action", "SaveAs");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Message_Attach_Action", aMap);
        }
    }

    /**
     * For SAVE_TO_CLOUD, only a cancelled result whose data carries retry=true counts as a failed
     * upload. That shows the error snackbar with a retry action.
     */
    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SAVE_ATTACHMENT:
                if (resultCode == Activity.RESULT_OK) {
                    String attachPath = data.getStringExtra("EXT_FOLDER_FOR_SAVE");
                    LOG.d("Directory is '" + attachPath + "' to which downloaded attach will be saved");
                    saveFile(new File(attachPath));
                }
                break;
            case SAVE_TO_CLOUD:
                boolean needRetry = resultCode == Activity.RESULT_CANCELED &&
                        data != null && data.getBooleanExtra("retry", false);
                if (needRetry) {
                    showSaveToCloudError();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prefers the activity's own snackbar when it is a PermissionRequester, and falls back to the
     * mailbox dispatcher otherwise.
     */
    private void showSaveToCloudError() {
        MailboxAccessRequest request = new MailboxAccessRequest()
                .setMessage(getString(R.string.save_to_cloud_unable_to_upload_one)).setAction(getString(R.string.retry), retryListener)
                .setDuration(1500);
        if (getActivity() instanceof PermissionRequester) {
            ((PermissionRequester) getActivity()).showSnackbar(request);
        } else {
            MailboxAccessDispatcher.from(this).showSnackbar(request);
        }
    }

    /**
     * A file that was deleted or left empty counts as not downloaded. This keeps file-dependent
     * menu items disabled and sends actions to the error state.
     */
    public boolean isFileDownloaded() {
        return downloadedFile != null && downloadedFile.exists() && downloadedFile.length() > 0L;
    }

    public void onPreviewReady() {
    }

    public void updateOptionsMenu() {
        if (getActivity() != null) {
            setHasOptionsMenu(true);
        }
    }

    protected boolean needsErrorArea(Bundle savedInstanceState) {
        return savedInstanceState != null && savedInstanceState.getBoolean("need_show_error_area", false);
    }

    /**
     * Any rejected permission still in the set counts. Granting one clears the whole set in
     * onPermissionGranted.
     */
    protected boolean hasPendingPermissions() {
        return !pendingPermissions.isEmpty();
    }

    private boolean isProgressVisible() {
        return progressBar != null && progressBar.getVisibility() == View.VISIBLE;
    }

    protected AttachInformation getAttach() {
        return attachHolder.getAttach();
    }

    protected final View getUnknownFileContainer() {
        return unknownFileContainer;
    }

    protected final View getPermissionDeniedContainer() {
        return permissionDeniedContainer;
    }

    protected final ProgressBar getProgressBar() {
        return progressBar;
    }

    protected final TextView getProgressMessage() {
        return progressMessage;
    }


    protected final View getOpenButton() {
        return openButton;
    }

    protected final View getCancelButton() {
        return cancelButton;
    }

    protected final View getRetryButton() {
        return retryButton;
    }

    protected final View getUnsupportedFormatMessage() {
        return unsupportedFormatMessage;
    }

    protected final View getUnknownFileSizeView() {
        return unknownFileSizeView;
    }

    /**
     * Uses setViewsVisibility rather than setViewsVisible, so the denied screen appears at once
     * even during the open or close animation.
     */
    private void showPermissionDenied() {
        setViewsVisibility(true, getUnknownFileContainer(), getPermissionDeniedContainer(), getUnknownFileSizeView());
        setViewsVisible(false, getErrorContainer(), getProgressBar(), getProgressMessage(), getOpenButton(), getCancelButton(), getUnsupportedFormatMessage());
    }

    protected final View getErrorContainer() {
        return errorContainer;
    }

    /**
     * The file is stored before the menu is invalidated, so onPrepareOptionsMenu sees it as
     * downloaded and enables the file actions.
     */
    protected void onFileLoaded(File file) {
        setDownloadedFile(file);
        invalidateMenu();
        showContent();
    }

    protected void invalidateMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The loading state is shown first. restart then clears the loader's loaded flag, so a new
     * load event is issued even after an earlier success.
     */
    private void retryLoading() {
        showLoading();
        if (getAttach() != null) {
            getLoader().restart();
        }
    }

    /**
     * Dispatches only when the result matches the load request, carries exactly one permission and
     * storage is now granted. Otherwise the rejection is recorded only if the system will no
     * longer ask. A denial that can still be asked again leaves the state unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RequestCode.LOAD_ATTACH_PERMISSION.id() && permissions.length == 1
                && Permission.WRITE_EXTERNAL_STORAGE.isGranted(getContext())) {
            dispatchPermission(Permission.WRITE_EXTERNAL_STORAGE);
        } else if (Permission.WRITE_EXTERNAL_STORAGE.cannotBeRequested(getActivity())) {
            onPermissionRejected(Permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Iterates a copy of the fragment list, so listeners that add or remove fragments do not
     * disturb the loop. Each PermissionListener fragment, this one included, learns the result
     * from the current permission status rather than from the request.
     */
    private void dispatchPermission(Permission permission) {
        List<Fragment> fragments = getFragmentManager().getFragments();
        if (fragments != null) {
            List<Fragment> dispatchFragments = new ArrayList<>(fragments);
            for (Fragment fragment : dispatchFragments) {
                if (fragment instanceof PermissionListener) {
                    if (permission.isGranted(getContext())) {
                        ((PermissionListener) fragment).onPermissionGranted(permission);
                    } else {
                        ((PermissionListener) fragment).onPermissionRejected(permission);
                    }
                }
            }
        }
    }

    /**
     * Records the permission even when the page is not resumed. onBecameVisible shows the denied
     * screen later from the pending set.
     */
    @Override
    public void onPermissionRejected(Permission permission) {
        pendingPermissions.add(permission);
        if (isResumed()) {
            showPermissionDenied();
        }
    }

    /**
     * Clears every pending permission, hides the denied screen and retries loading. It also asks
     * the host to load when this page is the user-visible one.
     */
    @Override
    public void onPermissionGranted(Permission permission) {
        pendingPermissions.clear();
        setViewsVisible(false, getPermissionDeniedContainer());
        retryLoading();
        if (getAttachHost() != null && getUserVisibleHint()) {
            getAttachHost().startLoading();
        }
    }

    /**
     * Keeps the saved file only if it still exists and is non-empty. A null entry leaves
     * downloadedFile as it was.
     */
    private void restoreFileFromState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            File file = (File) savedInstanceState.getSerializable("new_success_download_for_file_custom");
            if (file != null) {
                file = file.exists() && file.length() > 0 ? file : null;
                setDownloadedFile(file);
            }
        }
    }

    /**
     * Priority order: a usable file without the error flag shows content, then pending permissions
     * show the denied screen, then a missing error flag shows loading and starts the creating
     * loader, and only the error flag shows the error.
     */
    protected void restoreViews(Bundle savedInstanceState) {
        if (!needsErrorArea(savedInstanceState) && isFileDownloaded()) {
            LOG.d("ImageFragment: bitmap. restore views. show content");
            showContent();
        } else if (hasPendingPermissions()) {
            LOG.d("ImageFragment: bitmap. restore views. show permission denied");
            showPermissionDenied();
        } else if (!needsErrorArea(savedInstanceState)) {
            LOG.d("ImageFragment: bitmap. restore views. show loading");
            showLoading();
            getLoader().onCreating();
        } else {
            LOG.d("ImageFragment: bitmap. restore views. show error");
            showError();
        }
    }

    /**
     * cancelListener is set only after a load command exists. Before that it is null, and the
     * button is left without a listener.
     */
    private void bindCancelButton() {
        Button cancelBtn = (Button) unknownFileContainer.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(cancelListener);
    }

    private void bindRetryButton() {
        getRetryButton().setOnClickListener(new RetryClickListener());
    }

    private void bindOpenButton() {
        Button openBtn = (Button) unknownFileContainer.findViewById(R.id.open_btn);
        openBtn.setOnClickListener(new OpenAttachClickListener());
    }

    private void bindPermissionButton() {
        Button requestPermissionBtn = (Button) permissionDeniedContainer.findViewById(R.id.request_permission_btn);
        requestPermissionBtn.setOnClickListener(new RequestPermissionClickListener());
    }

    private void setCancelCommand(ScaleRequest command) {
        cancelListener = new CancelCommandClickListener(command);
    }

    protected void hideActions() {
        updateActionVisibility(false);
    }

    /**
     * The flag is true when the format is supported or visible is false. Example: visible true
     * with an unsupported format hides the open button and shows the unsupported message. With
     * visible false the open button is requested visible and the message hidden.
     */
    protected void updateActionVisibility(boolean visible) {
        boolean unsupportedFormatsVisible = !AttachmentHelper.isUnsupportedAttachFormat(getActivity(), getAttach()) || !visible;
        setViewsVisible(unsupportedFormatsVisible, getOpenButton());
        setViewsVisible(!unsupportedFormatsVisible, getUnsupportedFormatMessage());
    }

    private boolean isErrorAreaVisible() {
        return errorContainer.getVisibility() == View.VISIBLE;
    }

    protected AttachLoader getLoader() {
        return loader;
    }

    @Keep
    private String getContentType() {
        return getAttach().getContentType();
    }

    /**
     * The link icon is shown for link attachments and for cloud attachments alike.
     */
    private void bindAttachLinkIcon(View contentView) {
        ImageView attachLinkIcon = (ImageView) contentView.findViewById(R.id.unknown_file_attachlink_icon);
        boolean visible = AttachmentHelper.isAttachLink(getAttach()) || AttachmentHelper.isCloudAttach(getAttach());
        setViewsVisible(visible, attachLinkIcon);
    }

    /**
     * A file type with icon resource 0 has no icon, so the extension label is shown in its place.
     * Full-color icons lose their top margin so they fill the icon container.
     */
    private void bindFileInfo() {
        String formatedFileSize = FileSizeFormatter.formatSize(getAttach().getFileSizeInBytes());
        TextView fileTitle = (TextView) unknownFileContainer.findViewById(R.id.unknown_file_title);
        TextView fileSize = (TextView) unknownFileContainer.findViewById(R.id.unknown_file_size);
        fileTitle.setText(getAttach().getFullName());
        fileSize.setText(formatedFileSize);
        FileTypeDetector fileType = new FileTypeDetector();
        FileType attachType = (FileType) fileType.getFileType(AttachmentHelper.getExtension(getAttach()), getActivity());
        RelativeLayout container = (RelativeLayout) unknownFileContainer.findViewById(R.id.unknown_file_icon_container);
        container.setBackgroundResource(attachType.getBackground());
        ImageView icon = (ImageView) unknownFileContainer.findViewById(R.id.attachment_attach_icon);
        TextView fileExt = (TextView) unknownFileContainer.findViewById(R.id.attachment_attach_extension);
        if (attachType.getRes() == 0) {
            icon.setVisibility(View.INVISIBLE);
            fileExt.setVisibility(View.VISIBLE);
            String attachFileExtension = AttachViewHelper.getExtensionLabel(getAttach());
            fileExt.setText(attachFileExtension);
        } else {
            icon.setVisibility(View.VISIBLE);
            fileExt.setVisibility(View.INVISIBLE);
            icon.setImageResource(attachType.getRes());
            boolean fullColorFileType = FileTypeDetector.isFullColorIcon(AttachmentHelper.getExtension(getAttach()), getActivity());
            if (fullColorFileType) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.bottomMargin);
                icon.setLayoutParams(layoutParams);
            }
        }

    }

    private void bindButtons() {
        bindRetryButton();
        bindOpenButton();
        bindCancelButton();
        bindPermissionButton();
    }

    private void restoreState(Bundle savedInstanceState) {
        restoreFileFromState(savedInstanceState);
        restoreViews(savedInstanceState);
    }

    /**
     * Returns RESULT_CANCELED with mail_deleted=true, so the caller can react to the attachment no
     * longer being on the server.
     */
    private void finishWithDeleted() {
        Intent data = new Intent().putExtra("mail_deleted", true);
        getActivity().setResult(Activity.RESULT_CANCELED, data);
        getActivity().finish();
    }

    /**
     * Adds a no-network snackbar, without a retry action, when offline. The error state is shown
     * for any cause, but only while the fragment has an activity.
     */
    private void showLoadError() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (!ConnectivityUtils.isConnected(activity)) {
                showNoConnectionError(null);
            }
            resetOnError();
        }
    }

    private void showNoConnectionError(View.OnClickListener retryListener) {
        MailboxAccessDispatcher.from(this).showSnackbar(new MailboxAccessRequest()
                .setMessage(getString(R.string.no_network)).setAction(getString(R.string.retry), retryListener));
    }

    private void resetOnError() {
        invalidateMenu();
        showError();
    }

    /**
     * The result map is keyed by the attachment URI. A missing entry or a file not on disk is
     * treated as a load error.
     */
    private void onDownloadResult(Map<String, File> result) {
        File file = result.get(attachHolder.getAttach().getUri());
        if (file == null || !file.exists()) {
            showLoadError();
        } else {
            // hasEnoughMemory(.9) is true when the heap already in use is above 90% of the
            // maximum. Example: max 256 MB and total 240 MB exceeds 230.4 MB, so the image memory
            // cache is cleared before the content is shown.
            if (hasEnoughMemory(.9)) {
                ImageCacheManager.from(getContext()).clearMemoryCache();
            }
            onFileLoaded(file);
        }
    }

    private boolean hasEnoughMemory(double perc) {
        final long maxMemory = Runtime.getRuntime().maxMemory();
        final long currentMemory = Runtime.getRuntime().totalMemory();
        return currentMemory > maxMemory * perc;
    }

    /**
     * A zero total size returns early, which avoids dividing by zero. Example: 512 of 2048 bytes
     * sets the bar to 25.
     */
    private void updateProgress(long loadedSize, long fullSize) {
        if (progressBar == null || fullSize == 0) {
            return;
        }
        String progress = String.format("%s / %s", FileSizeFormatter.formatProgressSize(getActivity(), loadedSize),
                FileSizeFormatter.formatProgressSize(getActivity(), fullSize));
        progressMessage.setText(progress);
        if (fullSize > 0) {
            int percentage = (int) ((loadedSize * 100) / fullSize);
            progressBar.setProgress(percentage);
        }
    }

    /**
     * A cancel button is bound, and loading shown, only while nothing is downloaded yet. The menu
     * is refreshed either way.
     */
    private void handleCommand(final ScaleRequest command) {
        if (!isFileDownloaded()) {
            bindCancelCommand(command);
        }

        invalidateMenu();
    }

    private void setDownloadedFile(File file) {
        this.downloadedFile = file;
    }

    /**
     * Survives the fragment's recreation through the detach and reattach of ProgressDetachable,
     * and forwards each download progress update to the fragment's bar and label.
     */
    @LogConfig(logLevel = Level.D, logTag = "ProgressHandler")
    private static class ProgressHandler extends ProgressDetachable<AttachFragment, FileDownloadCommand.Progress> {

        private static final transient Log LOG = Log.getLog(ProgressHandler.class);

        private static final long serialVersionUID = 6840020622746984536L;

        public ProgressHandler(AttachFragment progress) {
            super(progress);
        }

        @Override
        protected void onProgressUpdate(FileDownloadCommand.Progress progress) {
            AttachFragment target = getProgressTarget();
            target.updateProgress(progress.getLoadedBytes(), progress.getTotalBytes());
        }

    }

    /**
     * Runs the open action only after super.access returns without throwing. The same shape is
     * used by the open, share and save-as events below, each calling onEventComplete after its
     * action.
     */
    protected static class OpenAttachWithChoiceEvent extends PermissionCheckEvent<AttachFragment> {

        private static final long serialVersionUID = 4794063828358700142L;

        protected OpenAttachWithChoiceEvent(AttachFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessProcessor accessCallBackHolder) throws AccessibilityException {
            super.access(accessCallBackHolder);
            getFragmentOrThrow().openExternal(true);
            onEventComplete();
        }
    }

    public static class OpenAttachEvent extends PermissionCheckEvent<AttachFragment> {

        private static final long serialVersionUID = 3188967210413881025L;

        public OpenAttachEvent(AttachFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessProcessor accessCallBackHolder) throws AccessibilityException {
            super.access(accessCallBackHolder);
            getFragmentOrThrow().openExternal(false);
            onEventComplete();
        }
    }

    public static class ShareAttachEvent extends PermissionCheckEvent<AttachFragment> {

        private static final long serialVersionUID = -7996211981407718899L;

        public ShareAttachEvent(AttachFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessProcessor accessCallBackHolder) throws AccessibilityException {
            super.access(accessCallBackHolder);
            getFragmentOrThrow().shareFile();
            onEventComplete();
        }
    }

    public static class SaveAsAttachEvent extends PermissionCheckEvent<AttachFragment> {

        private static final long serialVersionUID = -1424307030847684984L;

        public SaveAsAttachEvent(AttachFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessProcessor accessCallBackHolder) throws AccessibilityException {
            super.access(accessCallBackHolder);
            getFragmentOrThrow().saveAs();
            onEventComplete();
        }
    }

    /**
     * Does nothing once a close animator exists and views are asked to show, so nothing appears
     * over a closing page. While animateOpen is set, hidden views fade in rather than pop. Hiding
     * is always immediate and uses INVISIBLE, which keeps the layout space.
     */
    protected void setViewsVisible(boolean visible, View... views) {
        if (views == null || views.length <= 0 || closeAnimator != null && visible) {
            return;
        }
        for (View view : views) {
            if (view != null) {
                if (visible && animateOpen) {
                    if (view.getVisibility() != View.VISIBLE) {
                        fadeInView(view);
                    }
                } else {
                    view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Plain visibility switch without fading and without the close-animation guard.
     */
    protected void setViewsVisibility(boolean visible, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Fades from full opacity over 200 ms and marks the view INVISIBLE only when the fade ends.
     */
    protected void fadeOutView(final View a) {
        a.setAlpha(1f);
        ViewPropertyAnimator animator = a.animate().
                alpha(0f);
        animator.setDuration(200);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                LOG.d("View.GONE onAnimationEnd   " + a.getId());
                a.setVisibility(View.INVISIBLE);
            }
        });
        animator.start();
    }

    /**
     * The view is made visible at alpha 0 before the 200 ms fade, so it does not flash at full
     * opacity.
     */
    private void fadeInView(final View a) {
        a.setVisibility(View.VISIBLE);
        a.setAlpha(0f);
        ViewPropertyAnimator animator = a.animate().
                alpha(1f);
        animator.setDuration(200);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LOG.d("View.VISIBLE onAnimationEnd " + a.getId());
            }
        });
        animator.start();
    }

    private static File getDestinationFile(File dir, AttachInformation fileInfo) {
        return new File(dir, FileSizeFormatter.sanitizeFileName(fileInfo.getFullName()));
    }

    /**
     * Records a Sharing_Provider_Action event with no parameters whenever a share intent is built
     * while the fragment is added.
     */
    @Analytics
    private Intent createShareIntent(@NonNull File downloadedFile) {
        Intent intent = new AttachmentGalleryHandler(getContext()).buildShareIntent(downloadedFile);

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> aMap = new LinkedHashMap<>();
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Sharing_Provider_Action", aMap);
        }

        return intent;
    }

    private Intent createOpenIntent(@NonNull File downloadedFile) {
        String mimeType = FileSizeFormatter.getMimeType(downloadedFile, false, null);
        return new AttachmentGalleryHandler(getContext(), mimeType).buildViewIntent(downloadedFile);
    }

    /**
     * Cancelling the command through this listener shows the error state before cancel is called.
     */
    private void bindCancelCommand(final ScaleRequest command) {
        Button cancelBtn = (Button) unknownFileContainer.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new CancelCommandClickListener(command));
        showLoading();
    }

    /**
     * With no app that can handle the intent, the open actions are re-evaluated through
     * updateActionVisibility(true). A SecurityException only shows the snackbar.
     */
    private void openFile(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorSnackbarBuilder.from(getContext()).newMessage().setText(R.string.application_unavailable_to_open_this_file)
                    .show();
            updateActionVisibility(true);
        } catch (SecurityException e) {
            ErrorSnackbarBuilder.from(getContext()).newMessage().setText(R.string.application_unavailable_to_open_this_file)
                    .show();
        }
    }

    /**
     * Animates a drawable's bounds from startRect to endRect through BoundsProperty and
     * RectEvaluator, with an accelerate-decelerate curve.
     */
    protected ObjectAnimator createBoundsAnimator(Drawable drawable, Rect startRect, Rect endRect, long duration) {
        ObjectAnimator backgroundAnim = ObjectAnimator.ofObject(drawable, new BoundsProperty(), new RectEvaluator(), startRect, endRect);
        backgroundAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        backgroundAnim.setDuration(duration);
        return backgroundAnim;
    }

    /**
     * Back is consumed in every path. When the host is not ready to close, navigation is prepared
     * and the close or finish runs 150 ms later.
     */
    @Override
    public boolean onBackPressed() {
        AttachHost host = getAttachHost();
        boolean delayed = false;
        if (host != null && !host.isReadyToClose()) {
            prepareBackNavigation();
            delayed = true;
        }
        if (shouldAnimateBack()) {
            runOnFragment(delayed, new CloseWithAnimationAction());
        } else {
            runOnFragment(delayed, new FinishActivityAction());
        }
        return true;
    }

    /**
     * The delayed run holds the fragment only weakly and skips the action if the fragment is no
     * longer added, so a fragment removed in the meantime is neither kept alive nor acted on.
     */
    private void runOnFragment(boolean delayed, FragmentAction<AttachFragment> action) {
        if (delayed) {
            new Handler().postDelayed(new ActionWeakWrapper<>(this, action), 150L);
        } else {
            action.accept(this);
        }
    }

    private static class CloseWithAnimationAction implements FragmentAction<AttachFragment> {
        @Override
        public void accept(@NonNull AttachFragment fragment) {
            fragment.closeWithAnimation();
        }
    }

    private static class FinishActivityAction implements FragmentAction<AttachFragment> {
        @Override
        public void accept(@NonNull AttachFragment fragment) {
            fragment.getActivity().finish();
        }
    }

    /**
     * Refreshes the menu and shows the host's immerse effect, so toolbar chrome is visible again
     * before closing or on the denied screen.
     */
    protected void prepareBackNavigation() {
        updateOptionsMenu();
        AttachHost host = getAttachHost();
        if (host != null && host.getImmerseEffect() != null) {
            host.getImmerseEffect().setShown(true);
        }
    }

    /**
     * Only the first call builds the close animator; later calls only cancel any open animation
     * still stored. The activity finishes when the close ends while the fragment is still added.
     * Setting animateOpen together with the non-null closeAnimator makes setViewsVisible ignore
     * show requests from here on.
     */
    protected void closeWithAnimation() {
        closeRequested = true;
        if (closeAnimator == null) {
            animateOpen = true;
            prepareForClose();
            if (isAdded()) {
                ((AttachmentGalleryActivity) getActivity()).onCloseAnimationStart();
            }
            closeAnimator = new AnimatorSet();
            closeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isAdded()) {
                        getActivity().finish();
                    }
                }
            });
            closeAnimator.addListener((Animator.AnimatorListener) getActivity());
            closeAnimator.playTogether(createCloseAnimators(startRect, endRect));
            closeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            closeAnimator.setDuration(getCloseDuration());
            closeAnimator.start();
        }
        // Cancelling triggers the open listener's cancel path, so the full view setup does not run
        // during the close.
        if (openAnimator != null) {
            openAnimator.cancel();
            openAnimator = null;
        }
    }

    @Nullable
    public AttachHost getAttachHost() {
        return host;
    }

    /**
     * Fraction the open animation had reached. It is 1 when no open animation ever ran.
     */
    protected float getAnimationScale() {
        return progressInterpolator == null ? 1f : progressInterpolator.getLastInterpolation();
    }

    /**
     * Example: an open cancelled at 0.4 gives an 80 ms close, and a finished open gives 200 ms.
     */
    protected long getCloseDuration() {
        return (long) (200f * getAnimationScale());
    }

    protected List<Animator> createCloseAnimators(Rect start, Rect end){
        return Arrays.<Animator>asList(createBackgroundAnimator(getBackgroundColor(), Color.argb(0, 255, 255, 255), getCloseDuration()));
    }

    /**
     * When no open animator is stored, the rectangles are computed and the drawable is placed at
     * the end rectangle, so the close starts from the full-size position.
     */
    protected void prepareForClose() {
        setWindowBackground(Color.TRANSPARENT);
        if (openAnimator == null) {
            prepareOpenAnimation();
            applyBounds(endRect);
        }
    }

    @Nullable
    public AnimationCallback getCallback() {
        return callback;
    }

    @Override
    public void setCallback(AnimationCallback callback) {
        this.callback = callback;
    }

    /**
     * Called as the page becomes visible. The menu is refreshed unless an open or close animation
     * owns the screen. Pending permissions show the denied screen while resumed. If every pending
     * permission was granted meanwhile, for example from system settings, the set is cleared and
     * loading retried.
     */
    public void onBecameVisible() {
        if (!animateOpen && !closeRequested) {
            updateOptionsMenu();
        }
        if (hasPendingPermissions() && isResumed()) {
            prepareBackNavigation();
            showPermissionDenied();
        }
        updateTitle();
        if (isVisible()) {
            getLoader().onVisible();
            if (allPendingPermissionsGranted()) {
                pendingPermissions.clear();
                retryLoading();
            }
        }
    }

    /**
     * Only an empty title is replaced, so a title already set on the activity is not overwritten.
     */
    private void updateTitle() {
        if (attachHolder != null && getActivity() != null && TextUtils.isEmpty(getActivity().getTitle())) {
            getActivity().setTitle(attachHolder.getAttach().getFullName());
        }
    }

    /**
     * An empty set returns false, so onBecameVisible does not retry loading without a pending
     * permission.
     */
    private boolean allPendingPermissionsGranted() {
        return hasPendingPermissions() && IterableUtils.matchesAll(pendingPermissions, new Predicate<Permission>() {
            @Override
            public boolean evaluate(Permission permission) {
                return permission.isGranted(getContext());
            }
        });
    }

    /**
     * setupViews runs while animateOpen is still true, so views it shows fade in over the finished
     * animation. The flag is cleared only afterwards.
     */
    protected void onOpenAnimationEndFinished() {
        LOG.d("bitmap. onAnimEnd");
        setupViews(null, getView());
        animateOpen = false;
    }

    /**
     * Animated back needs preview info, a page not restored from state and no pending permission.
     * Otherwise back just finishes the activity.
     */
    public boolean shouldAnimateBack() {
        return getPreviewInfo() != null && !restoredFromState && pendingPermissions.isEmpty();
    }

    protected void applyPreviewDrawable() {
        animatingView.setAnimatingDrawable(getPreviewDrawable());
    }

    /**
     * Starts the download from onCreating and ignores onVisible. The loaded flag in loadAttach
     * keeps a second call from issuing another event.
     */
    private static class CreatingLoader extends AttachLoader {

        public CreatingLoader(AttachFragment fragment) {
            super(fragment);
        }

        @Override
        public void onCreating() {
            LOG.d("Loading attach onCreating" + getFragment().getAttach().getFullName());
            loadAttach();
        }

        @Override
        public void onVisible() {
        }
    }

    /**
     * Waits for onVisible to download, so off-screen pages in the pager do not load.
     */
    private static class VisibleLoader extends AttachLoader {

        public VisibleLoader(AttachFragment fragment) {
            super(fragment);
        }

        @Override
        public void onCreating() {
        }

        @Override
        public void onVisible() {
            LOG.d("Loading attach onVisibleState " + getFragment().getAttach().getFullName());
            loadAttach();
        }
    }

    protected AttachmentGalleryActivity.PreviewInfo getPreviewInfo() {
        return attachHolder.getPreviewInfo();
    }

    /**
     * Download request for one attachment. It extends the storage event, so a denied permission
     * goes to the permission-denied flow rather than an error.
     */
    private static class LoadAttachEvent extends StoragePermissionEvent {

        private static final long serialVersionUID = 939329304102791265L;

        private final AttachInformation mAttach;

        private final ProgressHandler mProgressHandler;

        private final String mMailId;

        private final String mFrom;

        /**
         * Transient, so it is not serialized with the event. mIsCommandCreated records whether a
         * command was made.
         */
        private transient ScaleRequest command;

        private Boolean mIsCommandCreated;

        protected LoadAttachEvent(AttachFragment fragment, String mailId, AttachInformation attach, String from) {
            super(fragment);
            this.mAttach = attach;
            this.mMailId = mailId;
            this.mFrom = from;
            mProgressHandler = new ProgressHandler(fragment);
        }


        /**
         * Reports the event as not cancelled.
         */
        @Override
        public boolean onCancelled() {
            return false;
        }

        /**
         * After the permission check passes, the load command is created, its cancel listener
         * bound and the fragment switched to loading when nothing is downloaded yet.
         */
        @Override
        public void access(AccessProcessor accessCallBackHolder) throws AccessibilityException {
            super.access(accessCallBackHolder);
            command = createLoadCommand(accessCallBackHolder, getDataManagerOrThrow());
            bindCommand(getFragmentOrThrow());
            getFragmentOrThrow().handleCommand(command);
        }

        /**
         * An OK status carries the URI-to-file map. ERROR_ATTACH_NOT_FOUND closes the gallery with
         * mail_deleted. Any other result shows the load error.
         */
        @Override
        public void onComplete(@NonNull AttachFragment fragment, Command command) {
            Object result = command.getResult();
            if (CommandStatusHelper.statusOK(result)) {
                fragment.onDownloadResult((Map<String, File>) ((CommandStatus.OK) result).getData());
            } else if (result instanceof MailCommandStatus.ERROR_ATTACH_NOT_FOUND) {
                fragment.finishWithDeleted();
            } else {
                fragment.showLoadError();
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mProgressHandler.onDetach();
        }

        /**
         * On reattach to a recreated fragment, progress updates and the cancel listener are bound
         * to the new instance.
         */
        @Override
        public void onAttach(AttachFragment target) {
            super.onAttach(target);
            mProgressHandler.onAttach(target);
            bindCommand(target);
        }


        /**
         * Requests exactly one attachment and passes the progress handler and this event as the
         * completion target. The created flag is set only after loadAttaches returns without
         * throwing.
         */
        private ScaleRequest createLoadCommand(AccessProcessor accessCallBackHolder, CommonDataManager dataManager)
                throws AccessibilityException {
            ScaleRequest command = dataManager.loadAttaches(accessCallBackHolder, Collections.singletonList(mAttach),
                    mFrom, mMailId, null, mProgressHandler, this);
            setCommandCreated(true);
            return command;
        }

        /**
         * Null counts as false, so an event that never created a command binds no cancel listener.
         */
        private boolean isCommandCreated() {
            return mIsCommandCreated != null && mIsCommandCreated;
        }

        private void setCommandCreated(boolean commandCreated) {
            this.mIsCommandCreated = commandCreated;
        }

        private void bindCommand(AttachFragment fragment) {
            if (isCommandCreated()) {
                fragment.setCancelCommand(command);
            }
        }
    }

    /**
     * Decides when a page starts its download. onCreating and onVisible are the two moments a
     * subclass can choose.
     */
    protected abstract static class AttachLoader {

        protected boolean loaded = false;

        private AttachFragment fragment;

        public AttachLoader(AttachFragment fragment) {
            this.fragment = fragment;
        }

        public abstract void onCreating();

        public abstract void onVisible();

        public void restart() {
            loaded = false;
            loadAttach();
        }

        /**
         * loaded is read from the event right after runAccessEvent. If access has not created a
         * command by then, for example while a permission is pending, loaded stays false and a
         * later onCreating, onVisible or restart tries again.
         */
        protected void loadAttach() {
            if (!loaded) {
                LoadAttachEvent event = new LoadAttachEvent(getFragment(), getFragment().mailId, getFragment().getAttach(), getFragment().from);
                getFragment().runAccessEvent(event);
                loaded = event.isCommandCreated();
            }
        }

        protected AttachFragment getFragment() {
            return fragment;
        }
    }

    private class RetryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            retryLoading();
        }
    }

    private class OpenAttachClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            runAccessEvent(new OpenAttachEvent(AttachFragment.this));
        }
    }

    /**
     * Shows the error state, which holds the retry button, before cancelling the command.
     */
    private class CancelCommandClickListener implements View.OnClickListener {

        private final ScaleRequest command;

        public CancelCommandClickListener(final ScaleRequest command) {
            this.command = command;
        }

        @Override
        public void onClick(View v) {
            showError();
            command.cancel();
        }
    }

    /**
     * Requests again only the permissions that were rejected, with LOAD_ATTACH_PERMISSION so
     * onRequestPermissionsResult recognises the answer.
     */
    private class RequestPermissionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!pendingPermissions.isEmpty()) {
                askPermissions(new ArrayList<>(pendingPermissions), RequestCode.LOAD_ATTACH_PERMISSION);
            }
        }
    }

    private class SaveToCloudClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            saveToCloud();
        }
    }

    /**
     * Copies the downloaded file into the chosen folder under the sanitized name after the
     * permission check. The result is shown as a snackbar.
     */
    private static class SaveAttachEvent extends PermissionCheckEvent<AttachFragment> {


        private static final long serialVersionUID = -3213112158164842131L;

        private final File mTargetDir;

        private final File mSource;

        private final File mDest;

        SaveAttachEvent(AttachFragment fragment,  File targetDir, File source, File dest) {
            super(fragment);
            this.mTargetDir = targetDir;
            this.mSource = source;
            this.mDest = dest;
        }

        /**
         * The application context is handed to the save command, so the command does not hold the
         * activity.
         */
        @Override
        public void access(AccessProcessor accessCallBackHolder) throws AccessibilityException {
            super.access(accessCallBackHolder);
            Context context = getFragmentOrThrow().getActivity().getApplicationContext();
            getDataManagerOrThrow().executeCommand(createSaveCommand(context), this);
            onEventComplete();
        }

        @Override
        public void onComplete(@NonNull AttachFragment fragment, Command command) {
            super.onComplete(fragment, command);
            showSaveResult((CommandStatus<File>) command.getResult());
        }

        /**
         * The destination is split into its file name and its parent folder's absolute path for
         * SaveAttachCommand, which is wrapped so its result reaches onComplete.
         */
        private Command<?, ?> createSaveCommand(Context context) {

            SaveAttachCommand.Params params = new SaveAttachCommand.Params(mDest.getName(), mDest.getParentFile().getAbsolutePath(), mSource);
            SaveAttachCommand saveAttachCommand = new SaveAttachCommand(context, params);
            return new AttachCommandWrapper(saveAttachCommand);
        }

        /**
         * Success reports the saved file's path and failure reports the target folder. Nothing is
         * shown once the fragment is gone or detached.
         */
        private void showSaveResult(CommandStatus<File> status) {
            Fragment attachFragment = getFragment();
            if (attachFragment != null && attachFragment.isAdded()) {
                boolean result = CommandStatusHelper.statusOK(status);
                String message = attachFragment.getString(result ? R.string.file_saved_in_folder : R.string.error_file_loading,
                        result ? status.getData().getAbsolutePath() : mTargetDir.getAbsolutePath());
                FragmentActivity activity = attachFragment.getActivity();
                SnackbarBuilder.from(activity).newMessage().setHost(activity instanceof PermissionRequester
                        ? (PermissionRequester) activity : null).setText(message).setLongDuration().show();
            }
        }

    }

    /**
     * Lets ObjectAnimator set a Drawable's bounds as a Rect value. Each write invalidates the
     * drawable so it redraws on that frame.
     */
    private static class BoundsProperty extends Property<Object, Object> {

        public BoundsProperty() {
            super((Class) Rect.class, "bounds");
        }

        @Override
        public Object get(Object o) {
            return readBounds((Drawable) o);
        }

        @Override
        public void set(Object o, Object value) {
            writeBounds((Drawable) o, (Rect) value);
        }

        public Rect readBounds(Drawable drawable) {
            return drawable.getBounds();
        }

        public void writeBounds(Drawable drawable, Rect bounds) {
            drawable.setBounds(bounds);
            drawable.invalidateSelf();
        }
    }

    /**
     * Groups the single save command and copies its result into the group's own result, so
     * SaveAttachEvent.onComplete can read it through command.getResult().
     */
    private static class AttachCommandWrapper extends CommandGroup {

        public AttachCommandWrapper(@NonNull SaveAttachCommand command) {
            super();
            addCommand(command);
        }

        @Nullable
        @Override
        protected <T> T onExecuteCommand(Command<?, T> cmd, ExecutorSelector commandContext) {
            T result = super.onExecuteCommand(cmd, commandContext);
            setResult(result);
            return result;
        }
    }

    /**
     * Moves each edge linearly and rounds it. Example: left 0 to 100 at fraction 0.5 gives 50, and
     * right 200 to 300 at 0.25 gives 225.
     */
    protected static class RectEvaluator implements TypeEvaluator {

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolateRect(fraction, (Rect) startValue, (Rect) endValue);
        }

        public Rect interpolateRect(float fraction, Rect startValue,
                                    Rect endValue) {
            int left = Math.round(startValue.left
                    + (endValue.left - startValue.left) * fraction);
            int top = Math.round(startValue.top
                    + (endValue.top - startValue.top) * fraction);
            int right = Math.round(startValue.right
                    + (endValue.right - startValue.right) * fraction);
            int bottom = Math.round(startValue.bottom
                    + (endValue.bottom - startValue.bottom) * fraction);
            return new Rect(left, top, right, bottom);
        }
    }

    /**
     * Linear curve that also remembers its last input fraction, so getAnimationScale can tell how
     * far the open animation got.
     */
    private static class ProgressInterpolator extends LinearInterpolator {
        private float lastInterpolation;

        @Override
        public float getInterpolation(float input) {
            lastInterpolation = input;
            return super.getInterpolation(input);
        }

        public float getLastInterpolation() {
            return lastInterpolation;
        }
    }

    private interface FragmentAction<T> {
        void accept(@NonNull T fragment);
    }

    /**
     * Runnable for delayed fragment actions. It runs the action only when the fragment is still
     * referenced and added.
     */
    private static class ActionWeakWrapper<T extends Fragment> implements Runnable {

        private final WeakReference<T> mReference;

        private final FragmentAction<T> mAction;

        private ActionWeakWrapper(T fragment, FragmentAction<T> action) {
            mReference = new WeakReference<>(fragment);
            mAction = action;
        }

        @Override
        public void run() {
            T fragment = mReference.get();
            if (fragment != null && fragment.isAdded()) {
                mAction.accept(fragment);
            }
        }
    }

    /**
     * Activity-side contract: start loading for the current page, say whether it can close now,
     * and supply an optional immerse effect shown before closing.
     */
    public interface AttachHost {

        void startLoading();

        boolean isReadyToClose();

        @Nullable
        ImmerseEffect getImmerseEffect();
    }

    public AnimatingView getAnimatingView() {
        return animatingView;
    }

    public RelativeLayout getAnimatingImageLayout() {
        return animatingImageLayout;
    }

    public RelativeLayout getFakeWindowBackground() {
        return fakeWindowBackground;
    }

    /**
     * Called when the animating view's bounds change. Rectangles are recomputed and the drawable
     * placed at the new end rectangle, so the preview matches the new layout.
     */
    protected void resetOpenAnimation() {
        updateRects();
        applyBounds(endRect);
    }

    /**
     * Returns a freshly created default effect on every call.
     */
    @Override
    public ImmerseEffect getImmerseEffect() {
        return ImmerseEffect.createDefault();
    }
}
