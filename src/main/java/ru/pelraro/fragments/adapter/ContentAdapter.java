package ru.pelraro.fragments.adapter;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.fragments.mailbox.BannerPresenter;

/**
 * Binds an ad network's banner into the ad view under a mail: it keeps the ad parameters, the
 * view and its footer slot, and hears the mail's scrolling.
 */
public class ContentAdapter {

    /** Hears that the content around the banner scrolled. */
    public interface ScrollObserver {
        void onContentScrolled();
    }

    /** Told of a scroll of the mail view. */
    public interface ScrollHandler {
        void onScroll();
    }

    private final AdvertisingBanner banner;
    private AdvertisingParameters parameters;
    private Binding binding;
    private int scrolls;

    public ContentAdapter(AdvertisingBanner banner) {
        this.banner = banner;
    }

    public void setParameters(AdvertisingParameters parameters) {
        this.parameters = parameters;
    }

    /** Loads the banner into the binding's ad view, asking the ad network for it by its title. */
    public void setBinding(Binding binding) {
        this.binding = binding;
        binding.adView.loadAd(new PublisherAdRequest.Builder().addCustomTargeting("title", banner.getTitle()).build());
    }

    public ScrollObserver getScrollListener() {
        return new ScrollObserver() {
            @Override
            public void onContentScrolled() {
                scrolls++;
            }
        };
    }

    public ScrollHandler getScrollHandler() {
        return new ScrollHandler() {
            @Override
            public void onScroll() {
                scrolls++;
            }
        };
    }

    /** Drops the view, its slot and the parameters. */
    public void release() {
        binding = null;
        parameters = null;
    }

    /**
     * Where the banner goes: the ad view, and the footer slot holding it.
     */
    public static class Binding {
        private final PublisherAdView adView;
        private BannerPresenter<?> slot;

        private Binding(PublisherAdView adView) {
            this.adView = adView;
        }

        public Binding withSlot(BannerPresenter<?> slot) {
            this.slot = slot;
            return this;
        }
    }

    public static class Builder {
        private Builder() {
        }

        public static Binding create(PublisherAdView adView) {
            return new Binding(adView);
        }
    }
}
