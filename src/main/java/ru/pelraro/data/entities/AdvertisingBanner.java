package ru.pelraro.data.entities;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import ru.pelraro.mailbox.content.AdsProvider;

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

    /** The ad networks that may serve the banner, in order: their type names, separated by commas. */
    @DatabaseField(columnName = "providers")
    private String mProviderTypes;

    AdvertisingBanner() {
    }

    public AdvertisingBanner(BannersContent content, String title, String url, List<AdsProvider.Type> providerTypes) {
        mContent = content;
        mTitle = title;
        mUrl = url;
        mProviderTypes = TextUtils.join(",", providerTypes);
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
     * The ad networks that may serve the banner, tried in order; made from the stored type names.
     */
    private transient java.util.List<ru.pelraro.mailbox.content.AdsProvider> mProviders;
    private transient int mProviderIndex = -1;

    private List<AdsProvider> getProviders() {
        if (mProviders == null) {
            mProviders = new java.util.ArrayList<>();
            for (String type : TextUtils.split(mProviderTypes, ",")) {
                mProviders.add(new AdsProvider(AdsProvider.Type.valueOf(type)));
            }
        }
        return mProviders;
    }

    /** Goes on to the next network; false when none is left. */
    public boolean moveToNext() {
        if (mProviderIndex + 1 >= getProviders().size()) {
            return false;
        }
        mProviderIndex++;
        return true;
    }

    /** The network tried now, or null before the first or after the last. */
    public ru.pelraro.mailbox.content.AdsProvider getCurrentProvider() {
        return mProviderIndex >= 0 && mProviderIndex < getProviders().size()
                ? mProviders.get(mProviderIndex) : null;
    }
}
