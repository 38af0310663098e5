package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stored banners content: its banners and the settings they are shown under.
 */
@DatabaseTable(tableName = BannersContent.TABLE_NAME)
public class BannersContent {

    public static final String TABLE_NAME = "banners_content";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    @DatabaseField(columnName = "settings", foreign = true, foreignAutoRefresh = true)
    private AdvertisingSettingsImpl mSettings;

    @ForeignCollectionField(eager = true)
    private Collection<AdvertisingBanner> mBanners = new ArrayList<>();

    public AdvertisingSettingsImpl getSettings() {
        return mSettings;
    }

    public Collection<AdvertisingBanner> getBanners() {
        return mBanners;
    }
}
