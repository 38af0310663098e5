/*
 * Models one per-item push filter row, stored through ORMLite and passed between components as a
 * Parcel. Each row ties an item id and a Type to an account, with an on/off state and an optional
 * title. The database-generated _id is the id seen through getId, while equality and hashing use
 * only the content fields.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.RawId;

@DatabaseTable(tableName = PushFilterEntity.TABLE_NAME)
public class PushFilterEntity implements BaseColumns, RawId<Long>, PushFilterItem {

    public static final Uri CONTENT_URI = Uri.parse("content://park.hotmail.mailbox.content");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.park.hotmail.mailbox.content.push_filter_item";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.park.hotmail.mailbox.content.push_filter_item";
    public static final String TABLE_NAME = "push_filter_item";
    public static final String ACCOUNT_INDEX = "push_filter_index";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_STATE = "state";
    public static final String COL_NAME_ITEM_TYPE = "item_type";
    public static final String COL_NAME_TITLE = "title";
    private static final long serialVersionUID = 1555694650847932266L;

    public static final Parcelable.Creator<PushFilterEntity> CREATOR = new Parcelable.Creator<PushFilterEntity>() {

        @Override
        public PushFilterEntity createFromParcel(Parcel in) {
            return new PushFilterEntity(in);
        }

        @Override
        public PushFilterEntity[] newArray(int size) {
            return new PushFilterEntity[size];
        }
    };

    /**
     * ORMLite fills this in on insert. getId and setId read and write this same value.
     */
    @DatabaseField(columnName = _ID, generatedId = true)
    private long _id;

    /**
     * The three uniqueCombo columns make item id, type and account unique together, so one item id
     * may appear once per type per account.
     */
    @DatabaseField(columnName = "id", uniqueCombo = true)
    private long mItemId;
    @DatabaseField(columnName = COL_NAME_ITEM_TYPE, uniqueCombo = true)
    private Type mType;
    @DatabaseField(columnName = COL_NAME_ACCOUNT, indexName = ACCOUNT_INDEX, uniqueCombo = true)
    private String mAccountName;
    @DatabaseField(columnName = COL_NAME_STATE)
    private boolean mState;
    @DatabaseField(columnName = COL_NAME_TITLE)
    private String mFilterTitle;

    /**
     * ORMLite needs this no-arg constructor to build rows. It starts with item id -1,
     * Type.SERVICE, no account, state true and no title.
     */
    public PushFilterEntity() {
        this(-1, Type.SERVICE);
    }

    /**
     * The shorter constructors fill missing values with a null account, a null title and state
     * true.
     */
    public PushFilterEntity(long itemId, Type type) {
        this(itemId, type, null, true, null);
    }

    public PushFilterEntity(long itemId, Type type, String account, String filterTitle) {
        this(itemId, type, account, true, filterTitle);
    }

    public PushFilterEntity(long itemId, Type type, String account, boolean state) {
        this(itemId, type, account, state, null);
    }

    public PushFilterEntity(long itemId, Type type, String account, boolean state, String filterTitle) {
        mItemId = itemId;
        mType = type;
        mAccountName = account;
        mState = state;
        mFilterTitle = filterTitle;
    }

    /**
     * Copies the content fields only. _id keeps its default of 0, yet the copy still equals its
     * source because equals ignores _id.
     */
    public PushFilterEntity(PushFilterEntity pushFilter) {
        this(pushFilter.mItemId, pushFilter.mType, pushFilter.mAccountName, pushFilter.mState, pushFilter.mFilterTitle);
    }

    @Override
    public Long getGeneratedId() {
        return _id;
    }

    @Override
    public void setGeneratedId(Long generatedId) {
        _id = generatedId;
    }

    @Override
    public Long getId() {
        return getGeneratedId();
    }

    @Override
    public void setId(Long id) {
        setGeneratedId(id);
    }

    @Override
    public String getAccount() {
        return mAccountName;
    }

    @Override
    public Type getFilterType() {
        return mType;
    }

    @Override
    public boolean getState() {
        return mState;
    }

    public void setState(boolean newState) {
        mState = newState;
    }

    @Override
    public String getTitle() {
        return mFilterTitle;
    }

    @Override
    public Long getItemId() {
        return mItemId;
    }

    @Override
    public String toString() {
        return "filter [ id = " + getId() + ", itemId = " + mItemId + ", account = " + mAccountName + ", filterType = " + mType + ", state = " + mState
                + ", title = " + mFilterTitle + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PushFilterEntity that = (PushFilterEntity) o;
        // Compares strings in a null-safe way, so two null accounts or two null titles count as
        // equal. _id is not compared, so rows with different ids but the same fields are equal.
        return mItemId == that.mItemId && mState == that.mState
                && !(mAccountName != null ? !mAccountName.equals(that.mAccountName) : that.mAccountName != null) && mType == that.mType
                && !(mFilterTitle != null ? !mFilterTitle.equals(that.mFilterTitle) : that.mFilterTitle != null);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit item id into 32 bits by XORing its high and low halves; for example,
        // item id 5 gives 5. It then mixes in the same fields that equals compares.
        int result = (int) (mItemId ^ (mItemId >>> 32));
        result = 31 * result + (mAccountName != null ? mAccountName.hashCode() : 0);
        result = 31 * result + mType.hashCode();
        result = 31 * result + (mState ? 1 : 0);
        result = 31 * result + (mFilterTitle != null ? mFilterTitle.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly, because Parcel data
        // carries no field names.
        dest.writeLong(_id);
        dest.writeLong(mItemId);
        dest.writeString(mAccountName);
        // The Type is sent as its ordinal, with -1 for null, so the order of the Type constants
        // must be the same when writing and reading.
        dest.writeInt(mType == null ? -1 : mType.ordinal());
        dest.writeByte(mState ? (byte) 1 : (byte) 0);
        dest.writeString(mFilterTitle);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them. A value of -1 restores a null
     * Type, and any other value indexes Type.values().
     */
    protected PushFilterEntity(Parcel in) {
        _id = in.readLong();
        mItemId = in.readLong();
        mAccountName = in.readString();
        int tmpMType = in.readInt();
        mType = tmpMType == -1 ? null : Type.values()[tmpMType];
        mState = in.readByte() != 0;
        mFilterTitle = in.readString();
    }
}
