package ru.pelraro.fragments.adapter;

/**
 * The banners shown with a read mail.
 */
public final class ReadEmailAdAdapter {

    private ReadEmailAdAdapter() {
    }

    /** How a banner is drawn. */
    public enum BannerType {
        DEFAULT_BANNER, BIG_GOOGLE_BANNER, BIG_FACEBOOK_BANNER, BIG_RB_BANNER
    }

    /** The mail view's side of a banner being loaded into it. */
    public interface Callbacks {
        AdViewHolderCallback<AdItemHolder.BannerViewHolder> getHolderCallback();

        boolean isActive();

        void registerPlacement(AdPlacementCallback callback);

        void onBannerTypeResolved(BannerType bannerType, AdItemHolder.BannerViewHolder holder);

        void onBannerLoaded(AdItemHolder.BannerViewHolder holder);

        void onBannerRemoved();
    }
}
