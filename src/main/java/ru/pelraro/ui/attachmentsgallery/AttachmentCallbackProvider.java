package ru.pelraro.ui.attachmentsgallery;

/**
 * A gallery page that tells a callback when its open animation starts and ends.
 */
public interface AttachmentCallbackProvider {

    void setCallback(AnimationCallback callback);

    interface AnimationCallback {
        void onAnimationStarted();

        void onAnimationFinished();
    }
}
