package ru.pelraro.fragments.mailbox;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The mail view's image presenter. When pictures may load by themselves, or the reader let them
 * in, showImages lets them in at once. Otherwise the first call offers the "show images" bar, and
 * a call while the bar is offered (the reader pressed it) lets them in and draws the body again.
 */
public class MailViewImagePresenterImpl implements ImagePresenter {

    private final ImageLoadingSettings settings;
    private MailContentCallback callback;
    private State state = new State();

    public MailViewImagePresenterImpl(ImageLoadingSettings settings, MailContentCallback callback) {
        this.settings = settings;
        this.callback = callback;
    }

    @Override
    public void showImages() {
        if (callback == null) {
            return;
        }
        if (settings.isAutoLoadEnabled() || state.enabled) {
            state.enabled = true;
            callback.onImagesEnabled();
        } else if (state.offered) {
            state.enabled = true;
            callback.onImagesEnabled();
            callback.renderBody();
        } else {
            state.offered = true;
            callback.onShowImagesAvailable();
        }
    }

    /**
     * Back on screen: the bar stays offered, or the pictures stay let in.
     */
    @Override
    public void resume() {
        if (callback == null) {
            return;
        }
        if (state.enabled) {
            callback.onImagesEnabled();
        } else if (state.offered) {
            callback.onShowImagesAvailable();
        }
    }

    @Override
    public void release() {
        callback = null;
    }

    @Override
    public Parcelable getState() {
        return state;
    }

    @Override
    public void restoreState(State state) {
        this.state = state;
    }

    /**
     * Whether the bar was offered and whether the pictures were let in.
     */
    public static class State implements Parcelable {

        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel in) {
                State state = new State();
                state.offered = in.readByte() == 1;
                state.enabled = in.readByte() == 1;
                return state;
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };

        private boolean offered;
        private boolean enabled;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (offered ? 1 : 0));
            dest.writeByte((byte) (enabled ? 1 : 0));
        }
    }
}
