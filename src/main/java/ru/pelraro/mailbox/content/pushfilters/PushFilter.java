/*
 * Defines the shared contract for push notification filters, which can be parceled, serialized and
 * identified by a Long id. The nested Type enum links each filter category to a string key and a
 * string resource id, and fromKey maps a key back to its category.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.os.Parcelable;

import java.io.Serializable;

import park.hotm.email.app.R;

import ru.pelraro.mailbox.content.Identifier;

/**
 * Push notification filter, filters push notification based on rules
 * */
public interface PushFilter extends Parcelable, Serializable, Identifier<Long> {

    enum Type {
        SOCIAL("push_filtration_social_screen", R.string.push_filter_social_networks_not_found), SERVICE("push_filtration_coupon_screen",
                R.string.push_filter_coupon_services_not_found), FOLDER("push_filtration_folder_screen", R.string.push_filter_folders_not_found);

        private final String mKey;
        private final int mEmptyTitleId;

        Type(String key, int resId) {
            mKey = key;
            mEmptyTitleId = resId;
        }

        /**
         * Searches all constants for an exact key match. An unknown or null key matches nothing
         * and ends in IllegalArgumentException, so callers never get null back.
         */
        public static Type fromKey(String key) {
            for (Type type : values()) {
                if (type.mKey.equals(key)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("No support for this switchKey");
        }

        public int getEmptyTitleId() {
            return mEmptyTitleId;
        }

        public String getKey() {
            return mKey;
        }
    }

    String getTitle();

    Type getFilterType();

    boolean getState();
}
