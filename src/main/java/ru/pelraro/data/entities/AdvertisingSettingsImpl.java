package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;

/**
 * Where and when banners are shown: the folders that allow them (ids separated by commas) and
 * whether they reload when the app comes to the foreground.
 */
@DatabaseTable(tableName = AdvertisingSettingsImpl.TABLE_NAME)
public class AdvertisingSettingsImpl {

    public static final String TABLE_NAME = "advertising_settings";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    @DatabaseField(columnName = "folders")
    private String mFolders;

    @DatabaseField(columnName = "foreground_reload")
    private boolean mForegroundReloadEnabled;

    AdvertisingSettingsImpl() {
    }

    public AdvertisingSettingsImpl(String folders, boolean foregroundReloadEnabled) {
        mFolders = folders;
        mForegroundReloadEnabled = foregroundReloadEnabled;
    }

    public boolean isFolderAllowed(long folderId) {
        return mFolders != null && Arrays.asList(mFolders.split(",")).contains(String.valueOf(folderId));
    }

    public boolean isForegroundReloadEnabled() {
        return mForegroundReloadEnabled;
    }
}
