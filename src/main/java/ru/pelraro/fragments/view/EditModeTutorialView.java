package ru.pelraro.fragments.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import park.hotm.email.app.R;

/**
 * The edit-mode tutorial laid over the mail list: it points at the avatar that starts edit mode.
 */
public class EditModeTutorialView extends TextView {

    public EditModeTutorialView(Context context) {
        super(context);
        setText(R.string.edit_mode_tutorial);
    }

    /** Places the hint beside the avatar. */
    public void setAvatarsParams(AvatarsParams params) {
        setPadding(params.left, params.top, 0, 0);
    }

    /** Where the first avatar of the list is on screen. */
    public static class AvatarsParams implements Parcelable {
        final int left;
        final int top;

        public AvatarsParams(int left, int top) {
            this.left = left;
            this.top = top;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(left);
            dest.writeInt(top);
        }

        public static final Creator<AvatarsParams> CREATOR = new Creator<AvatarsParams>() {
            @Override
            public AvatarsParams createFromParcel(Parcel in) {
                return new AvatarsParams(in.readInt(), in.readInt());
            }

            @Override
            public AvatarsParams[] newArray(int size) {
                return new AvatarsParams[size];
            }
        };
    }
}
