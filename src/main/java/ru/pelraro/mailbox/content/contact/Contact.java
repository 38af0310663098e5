/*
 * Maps one contact row through ORMLite, holding email, names, nick, priority, owning account,
 * avatar path and an eagerly loaded phone collection, while display name, selection flag and
 * connect data live only in memory. Search keys are built by getEmailWords and getNameWords as
 * divider-bounded lists of split words, the whole string and their transliterations, and are
 * computed on first request when the stored value is null. The display name is derived lazily from
 * the names, falls back to the email and is then cached. Equality and hashing use the email and
 * phones, ordering uses only the email.
 */
package ru.pelraro.mailbox.content.contact;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.MediaStore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.cache.Copyable;
import ru.pelraro.utils.CyrillicTransliterator;

/**
 * Email and account together form a unique combination, so one email can appear once per account;
 * the provider's account-plus-email subquery relies on this to find at most one row.
 */
@DatabaseTable(daoClass = ContactDao.class, tableName = Contact.TABLE_NAME)
public class Contact implements MediaStore.MediaColumns , Serializable, Comparable<Contact>, Identifier<Long>, Copyable<Contact>{

    private static final long serialVersionUID = -3622413584336898623L;

    public static final Uri CONTENT_URI = Uri.parse("content://park.hotmail.mailbox.contacts");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.park.hotmail.mailbox.contacts.contact";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.park.hotmail.mailbox.contacts.contact";

    public static final String TABLE_NAME = "contact";

    public static final String COL_NAME_ACCOUNT = "account";

    public static final String COL_NAME_EMAIL = "email";

    public static final String COL_NAME_LAST_NAME = "lastname";

    public static final String COL_NAME_NAME = "name";

    public static final String COL_NAME_NICK = "display_name";

    public static final String COL_NAME_PHONE = "phone";

    public static final String COL_NAME_PRIORITY = "priority";

    public static final String COL_NAME_EMAIL_WORDS = "email_words";

    public static final String COL_NAME_NAME_WORDS = "name_words";

    /**
     * Separators for splitting names and mailbox parts into words: '@', whitespace, comma,
     * semicolon, hyphen, dot and double quote. String.split drops trailing empty pieces but keeps
     * inner and leading ones, so "a..b" gives a, an empty string, b.
     */
    private static Pattern sWordsSplitPattern = Pattern.compile("@|\\s|,|;|-|\\.|\"");

    /**
     * The greedy group takes everything before the last '@', so "a@b@c" yields "a@b"; a string
     * with no '@', or with nothing before it, does not match.
     */
    private static Pattern sEmailWordsPattern = Pattern.compile("^(.+)@.*");

    /**
     * Every entry in a words string is wrapped by this divider on both sides, so a whole entry can
     * be matched by including the dividers around it.
     */
    public static final String WORDS_DIVIDER = "*";

    @DatabaseField(columnName = MediaStore.MediaColumns._ID, generatedId = true)
    private long mId;

    @DatabaseField(columnName = COL_NAME_EMAIL, uniqueCombo = true)
    private String mEmail;

    @DatabaseField(columnName = COL_NAME_NAME)
    private String mName;

    @DatabaseField(columnName = COL_NAME_LAST_NAME)
    private String mLastName;

    @DatabaseField(columnName = COL_NAME_NICK)
    private String mNick;

    @DatabaseField(columnName = COL_NAME_NAME_WORDS)
    private String mNameWords;

    @DatabaseField(columnName = COL_NAME_EMAIL_WORDS)
    private String mEmailWords;

    @DatabaseField(columnName = COL_NAME_PRIORITY)
    private int mPriority;
    
    //account that this contact belongs to
    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccount;

    private boolean mSelected;

    @ForeignCollectionField(columnName = COL_NAME_PHONE, eager = true)
    private Collection<Phone> mPhones = new ArrayList<Phone>();
    
    @DatabaseField(columnName = MediaStore.MediaColumns.DATA)
    private String mAvatarUri;

    /**
     * Not persisted; cached by getDisplayName and replaceable through setDisplayName.
     */
    private String mDisplayName;

    private String mConnectData;

    public Contact() {

    }

    public static String getEmailWords(String email) {
        String lowerCase = email.toLowerCase();
        Matcher matcher = sEmailWordsPattern.matcher(lowerCase);
        if (matcher.find()) {
            String mboxName = matcher.group(1);
            String[] relativeWords = sWordsSplitPattern.split(mboxName);
            return getWordsWithDivider(mboxName, relativeWords, lowerCase);
        }
        // Addresses without a usable mailbox part produce an empty string rather than null, so
        // getEmailWords caches it and does not recompute.
        return ""; //TODO return null?
    }

    private static String getWordsWithDivider(String mboxName, String[] relativeWords, String string) {

        StringBuilder words = new StringBuilder();
        words.append(WORDS_DIVIDER);
        // The whole mailbox is added only when splitting found more than one piece; getNameWords
        // passes null here, so a full name appears only through the final entry.
        if (relativeWords.length > 1 && mboxName != null) {
            words.append(mboxName + WORDS_DIVIDER);
            // also add transliterated
            words.append(CyrillicTransliterator.getInstance().transliterate(mboxName) + WORDS_DIVIDER);
        }
        for (String word : relativeWords) {
            words.append(word + WORDS_DIVIDER);
            //also add transliterated
            words.append(CyrillicTransliterator.getInstance().transliterate(word) + WORDS_DIVIDER);
        }
        // The full input goes last, lowercased, and its transliteration is lowercased after
        // transliterating, so names passed in original case still end up lowercase.
        words.append(string.toLowerCase() + WORDS_DIVIDER);
        //also add transliterated
        words.append(CyrillicTransliterator.getInstance().transliterate(string).toLowerCase() + WORDS_DIVIDER);
        return words.toString();
    }

    private static String getWordsWithDivider(String[] relativeWords, String string) {
        return getWordsWithDivider(null, relativeWords, string);
    }

    public static String getNameWords(String name) {
        String lowerCase = name.toLowerCase();
        // Words come from the lowercased name while the original name is passed on and lowercased
        // at the end.
        String[] relativeWords = sWordsSplitPattern.split(lowerCase);
        return getWordsWithDivider(relativeWords, name);
    }

    public Contact(String email, String name, String lastName, String nick, int priority, String account) {
        this.mEmail = email;
        this.mName = name;
        this.mLastName = lastName;
        this.mNick = nick;
        this.mPriority = priority;
        this.mAccount = account;
        // Word strings start null so the getters compute them from the fields on first use.
        mNameWords = null;
        mEmailWords = null;
    }
    public Contact(Contact contact) {
        this.mEmail = contact.mEmail;
        this.mName = contact.mName;
        this.mLastName = contact.mLastName;
        this.mNick = contact.mNick;
        this.mPriority = contact.mPriority;
        this.mAccount = contact.mAccount;
        // Id, avatar, display name, word caches, selection and connect data are not copied, so the
        // copy has id 0; the phone list is new but holds the same Phone objects.
        mPhones.addAll(contact.getPhones());
    }
    /* 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Uses the same fields as equals: email and the phone collection, and with the default
        // ArrayList the order of phones matters.
        int result = prime + (mEmail == null ? 0 : mEmail.hashCode());
        result = prime * result + mPhones.hashCode();
        return result;
    }

    /* 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) o;
        return ((mEmail == null)? (other.mEmail == null) : mEmail.equals(other.mEmail)) && mPhones.equals(other.getPhones());
    }

    @SuppressLint("FieldGetter")
    @Override
    public String toString() {
        return getDisplayName() + "<" + getEmail() + ">";
    }

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public void setId(Long id) {
        this.mId = id;
    }

    /* 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Contact another) {
        // Ordering uses only the email and throws when this contact's email is null, so contacts
        // with equal emails compare as 0 even when their phones differ.
        return mEmail.compareTo(another.getEmail());
    }

    @Override
    public Contact copy() {
        return new Contact(this);
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public String getAvatarUri() {
        return mAvatarUri;
    }

    public String getNick() {
        return mNick;
    }

    public void setNick(String nick) {
        this.mNick = nick;
    }

    public void setAvatarUri(String avatarUri) {
        this.mAvatarUri = avatarUri;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        this.mAccount = account;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getConnectData() {
        return mConnectData;
    }

    public void setConnectData(String mConnectData) {
        this.mConnectData = mConnectData;
    }

    public String getDisplayName() {
        if (mDisplayName == null) {
            // Cached on first call; later setName, setLastName, setNick or setEmail calls do not
            // refresh it unless setDisplayName(null) clears the cache.
            mDisplayName = getDisplayName(mEmail, mName, mLastName, mNick);
        }
        return mDisplayName;
    }

    public static String getDisplayName(String email, String name, String lastName, String nick) {
        // Priority: "lastName name" when both are non-empty (Petrov and Ivan give "Petrov Ivan"),
        // then name, last name, nick, then email; a null email with no names gives an empty
        // string.
        String displayName = null;
        if (name != null && !name.equals("") && lastName != null && !lastName.equals("")) {
            displayName = lastName + " " + name;
        } else if (name != null && !name.equals("")) {
            displayName = name;
        } else if (lastName != null && !lastName.equals("")) {
            displayName = lastName;
        } else if (nick != null && !nick.equals("")) {
            displayName = nick;
        } else {
            displayName = email;
        }
        if (displayName == null) {
            displayName = "";
        }
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }
    
    public String getEmailWords() {
        if (mEmailWords == null) {
            mEmailWords = getEmailWords(mEmail);
        }
        return mEmailWords;
    }

    public String getNameWords() {
        if (mNameWords == null) {
            // Built from the display name, so a contact with no names gets name words from its
            // nick or email.
            mNameWords = getNameWords(getDisplayName());
        }
        return mNameWords;
    }

    public void setPhones(Collection<Phone> phones) {
        this.mPhones = phones;
    }
    
    public Collection<Phone> getPhones() {
        return mPhones;
    }
}
