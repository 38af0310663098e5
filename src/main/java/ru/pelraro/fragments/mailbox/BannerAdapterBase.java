package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.widget.TextView;

import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.ScrollRegistry;

import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.fragments.adapter.AdItemHolder;
import ru.pelraro.fragments.adapter.AdPlacementCallback;
import ru.pelraro.fragments.adapter.ReadEmailAdAdapter;
import ru.pelraro.logic.content.Advertising;

/**
 * Keeps a banner shown in a mail view placed as the mail scrolls: on each scroll the subclass
 * says where the banner stands, and the placement hears it.
 */
public abstract class BannerAdapterBase implements ScrollRegistry.OnScrollListener {

    private final AdPlacementCallback callback;

    protected BannerAdapterBase(Context context, Advertising.Location location, AdPlacementCallback callback) {
        this.callback = callback;
    }

    /** Where the banner's view stands within the mail view. */
    abstract void updateItemRect(AdItemHolder.BannerViewHolder holder, RectF rect);

    @Override
    public ScrollRegistry.ListenerState onScrolled(MailMessageContainer view, int scrollX, int scrollY) {
        RectF rect = new RectF();
        updateItemRect(callback.getHolder(), rect);
        callback.onPlacementChanged(rect);
        return ScrollRegistry.ListenerState.LISTENING;
    }

    /**
     * Loads a banner of a read mail into a view (its title) and hands it to the mail view.
     */
    static Runnable createScrollRestoreRunner(final Activity activity, final AdvertisingBanner banner,
                                              final ReadEmailAdAdapter.Callbacks callbacks, Advertising.Location location) {
        return new Runnable() {
            @Override
            public void run() {
                if (!callbacks.isActive()) {
                    return;
                }
                TextView view = new TextView(activity);
                view.setText(banner.getTitle());
                final AdItemHolder.BannerViewHolder holder = new AdItemHolder.BannerViewHolder(view, banner);
                callbacks.getHolderCallback().onBind(holder);
                callbacks.onBannerTypeResolved(ReadEmailAdAdapter.BannerType.DEFAULT_BANNER, holder);
                callbacks.onBannerLoaded(holder);
                callbacks.registerPlacement(new AdPlacementCallback() {
                    @Override
                    public AdItemHolder.BannerViewHolder getHolder() {
                        return holder;
                    }

                    @Override
                    public void onPlacementChanged(RectF rect) {
                    }
                });
            }
        };
    }
}
