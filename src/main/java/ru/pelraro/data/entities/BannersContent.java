/*
 * The parent row of a place's banners. Each AdvertisingBanner points back here through its foreign
 * content column, and the eager foreign collection loads them all with this row.
 * foreignAutoRefresh fetches the settings row too, so getSettings returns filled fields, not just
 * an id.
 */
package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.logic.content.Advertising;
import ru.pelraro.logic.content.AdvertisingContent;

/**
 * Stored banners content of a place: its banners and the settings they are shown under.
 */
@DatabaseTable(tableName = BannersContent.TABLE_NAME)
public class BannersContent implements AdvertisingContent<AdvertisingBanner> {

    public static final String TABLE_NAME = "banners_content";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    @DatabaseField(columnName = "settings", foreign = true, foreignAutoRefresh = true)
    private AdvertisingSettingsImpl mSettings;

    @DatabaseField(columnName = "location")
    private Advertising.Location mLocation;

    /**
     * Starts as an empty list, so a new unsaved instance never returns null here. ORMLite sets the
     * loaded collection when it reads the row.
     */
    @ForeignCollectionField(eager = true)
    private Collection<AdvertisingBanner> mBanners = new ArrayList<>();

    /**
     * Package-private no-argument constructor that ORMLite uses to build rows on load.
     */
    BannersContent() {
    }

    public BannersContent(Advertising.Location location, AdvertisingSettingsImpl settings) {
        mLocation = location;
        mSettings = settings;
    }

    @Override
    public Advertising.Type getType() {
        // This is BANNERS for every location.
        return Advertising.Type.BANNERS;
    }

    public Advertising.Location getLocation() {
        return mLocation;
    }

    public AdvertisingSettingsImpl getSettings() {
        return mSettings;
    }

    public Collection<AdvertisingBanner> getBanners() {
        return mBanners;
    }
}
