/*
 * Maps one phone number row through ORMLite, linked to its contact by a foreign key stored in the
 * contact column, which the provider's subqueries and orphan cleanup filter on. Equality and
 * hashing use the type and a lazily cached normalized number but ignore the contact, so a
 * contact's equals and hashCode over its phones don't loop back into the contact.
 */
package ru.pelraro.mailbox.content.contact;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = Phone.TABLE_NAME)
public class Phone implements Serializable {
    private static final long serialVersionUID = -3622411584336898623L;

    public static final String TABLE_NAME = "contact_phone";

    public static final String COL_NAME_CONTACT = "contact";

    public static final String COL_NAME_TYPE = "type";

    public static final String COL_NAME_PHONE_NUMBER = "phone_number";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.park.hotmail.mailbox.contacts.contact_phone";

    public static final String URI_PART = "contact_phones";

    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    private long mId;

    @DatabaseField(columnName = COL_NAME_CONTACT, foreign = true)
    private Contact mContact;

    @DatabaseField(columnName = COL_NAME_TYPE, dataType = DataType.INTEGER)
    private int mType;

    @DatabaseField(columnName = COL_NAME_PHONE_NUMBER)
    private String mPhoneNumber;
    
    private String mNormalized;
    
    public Phone() {
        
    }
    
    public Phone(Contact contact, int type, String phoneNumber) {
        mContact = contact;
        mType = type;
        mPhoneNumber = phoneNumber;
    }
    
    public Contact getContact() {
        return mContact;
    }
    
    public int getType() {
        return mType;
    }
    
    public String getPhoneNumber() {
        return mPhoneNumber;
    }
    
    public String getNormalizedPhone() {
        if (mNormalized == null) {
            // Example: "+7 (912) 345-67-89" becomes "+79123456789". Throws when the number is
            // null; the cache stays valid because the number has no setter.
            mNormalized = mPhoneNumber.replaceAll("[^+0-9]", ""); // keep only digits and '+'
        }
        return mNormalized;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Class identity rather than instanceof, so a subclass instance never equals a Phone.
        if (o == null || getClass() != o.getClass())
            return false;

        Phone phone = (Phone) o;
        //do not care about contact field to avoid circular reference
        return mType == phone.mType && getNormalizedPhone().equals(phone.getNormalizedPhone());
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int result = mType;
        //do not care about contact field to avoid circular reference
        result = 31 * result + getNormalizedPhone().hashCode();
        return result;
    }
}
