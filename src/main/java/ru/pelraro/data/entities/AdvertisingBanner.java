package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A banner of a stored banners content; an expired banner is to be loaded again.
 */
@DatabaseTable(tableName = AdvertisingBanner.TABLE_NAME)
public class AdvertisingBanner {

    public static final String TABLE_NAME = "advertising_banner";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    @DatabaseField(columnName = "content", foreign = true)
    private BannersContent mContent;

    @DatabaseField(columnName = "expired")
    private boolean mExpired;

    @DatabaseField(columnName = "title")
    private String mTitle;

    /** The ad's link: its tracking address, which leads on to the advertised page or app. */
    @DatabaseField(columnName = "url")
    private String mUrl;

    AdvertisingBanner() {
    }

    public AdvertisingBanner(BannersContent content, String title, String url) {
        mContent = content;
        mTitle = title;
        mUrl = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isExpired() {
        return mExpired;
    }

    public void setExpired(boolean expired) {
        mExpired = expired;
    }

    /**
     * The ad networks that may serve the banner, tried in order; the stored banners name none.
     */
    private transient java.util.List<ru.pelraro.mailbox.content.AdsProvider> mProviders = new java.util.ArrayList<>();
    private transient int mProviderIndex = -1;

    /** Goes on to the next network; false when none is left. */
    public boolean moveToNext() {
        if (mProviders == null || mProviderIndex + 1 >= mProviders.size()) {
            return false;
        }
        mProviderIndex++;
        return true;
    }

    /** The network tried now, or null before the first or after the last. */
    public ru.pelraro.mailbox.content.AdsProvider getCurrentProvider() {
        return mProviders != null && mProviderIndex >= 0 && mProviderIndex < mProviders.size()
                ? mProviders.get(mProviderIndex) : null;
    }
}
