/*
 * Models the on/off switch for a whole filter category, stored through ORMLite and passed around
 * as a Parcel. Because the item type column is unique, the table holds at most one row per Type.
 * The entity carries no account or title. Equality and hashing look only at type and state, so the
 * generated id has no effect on them.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.RawId;

@DatabaseTable(tableName = PushGroupFilterEntity.TABLE_NAME)
public class PushGroupFilterEntity implements BaseColumns, Serializable, RawId<Long>, PushFilter {

    public static final Uri CONTENT_URI = Uri.parse("content://park.hotmail.mailbox.content");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.park.hotmail.mailbox.content.push_filter_group";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.park.hotmail.mailbox.content.push_filter_group";
    public static final String TABLE_NAME = "push_filter_group";
    public static final String COL_NAME_STATE = "state";
    public static final String COL_NAME_ITEM_TYPE = "item_type";
    private static final long serialVersionUID = -7301280405338696448L;

    public static final Parcelable.Creator<PushGroupFilterEntity> CREATOR = new Parcelable.Creator<PushGroupFilterEntity>() {

        @Override
        public PushGroupFilterEntity createFromParcel(Parcel in) {
            return new PushGroupFilterEntity(in);
        }

        @Override
        public PushGroupFilterEntity[] newArray(int size) {
            return new PushGroupFilterEntity[size];
        }
    };
    /**
     * ORMLite generates this on insert. Constructors that take no id start it at -1.
     */
    @DatabaseField(columnName = _ID, generatedId = true)
    private long mId;

    /**
     * With unique set, the database rejects a second row with the same Type.
     */
    @DatabaseField(columnName = COL_NAME_ITEM_TYPE, unique = true)
    private Type mItemType;
    @DatabaseField(columnName = COL_NAME_STATE)
    private boolean mState;

    /**
     * ORMLite needs this no-arg constructor. It starts with id -1, Type.FOLDER and state false.
     */
    public PushGroupFilterEntity() {
        this(-1, Type.FOLDER, false);
    }

    public PushGroupFilterEntity(long id, Type itemType, boolean state) {
        mId = id;
        mItemType = itemType;
        mState = state;
    }

    public PushGroupFilterEntity(Type itemType, boolean state) {
        this(-1, itemType, state);
    }

    @Override
    public Long getGeneratedId() {
        return mId;
    }

    @Override
    public void setGeneratedId(Long generatedId) {
        mId = generatedId;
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
    public Type getFilterType() {
        return mItemType;
    }

    @Override
    public boolean getState() {
        return mState;
    }

    /**
     * A group switch has no title of its own, so this always returns null.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PushGroupFilterEntity that = (PushGroupFilterEntity) o;
        if (mState != that.mState) {
            return false;
        }
        // mId is not compared, so two rows with the same Type and state are equal whatever their
        // ids.
        return mItemType == that.mItemType;
    }

    @Override
    public int hashCode() {
        int result = mItemType.hashCode();
        result = 31 * result + (mState ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "filterGroup [ id = " + mId + ", itemType = " + mItemType + ", state = " + mState + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. The Type goes as its ordinal, with -1 for
        // null.
        dest.writeLong(mId);
        dest.writeInt(mItemType == null ? -1 : mItemType.ordinal());
        dest.writeByte(mState ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields back in write order. A value of -1 restores a null Type, and any other
     * value indexes Type.values(), so the order of the Type constants must not change between
     * writing and reading.
     */
    protected PushGroupFilterEntity(Parcel in) {
        mId = in.readLong();
        int tmpMType = in.readInt();
        mItemType = tmpMType == -1 ? null : Type.values()[tmpMType];
        mState = in.readByte() != 0;
    }
}
