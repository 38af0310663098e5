/*
 * Groups the holders of ad views; the private constructor prevents instances of the outer class.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.pelraro.data.entities.AdvertisingBanner;

/**
 * The holders of ad views.
 */
public final class AdItemHolder {

    private AdItemHolder() {
    }

    /** A banner's view. */
    public static class BannerViewHolder extends RecyclerView.ViewHolder {
        /**
         * Public and final, so callers can reach the same view that itemView refers to.
         */
        public final View view;
        /**
         * Final, so the holder stays tied to one banner for its whole life and a different banner
         * needs a new holder.
         */
        private final AdvertisingBanner banner;

        public BannerViewHolder(View view, AdvertisingBanner banner) {
            super(view);
            this.view = view;
            this.banner = banner;
        }

        public AdvertisingBanner getBanner() {
            return banner;
        }
    }
}
