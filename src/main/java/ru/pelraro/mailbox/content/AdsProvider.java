package ru.pelraro.mailbox.content;

import android.content.Context;

import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.fragments.adapter.ContentAdapter;

/**
 * One of the ad networks a banner can be served by, in the order the banner tries them.
 */
public class AdsProvider {

    /** The ad networks. */
    public enum Type {
        GOOGLE_DFP;

        /** Makes the binders that put this network's ads into the program's views. */
        public BinderFactory getBinderFactory() {
            return new BinderFactory();
        }
    }

    private final Type type;

    public AdsProvider(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public static class BinderFactory {
        public ContentAdapter createReadEmailBannerBinder(Context context, AdvertisingBanner banner) {
            return new ContentAdapter(banner);
        }
    }
}
