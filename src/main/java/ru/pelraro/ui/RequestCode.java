package ru.pelraro.ui;

/**
 * Request codes of the activities the program starts for a result and of its permission
 * requests. The number of a code is its position plus one, small enough for a fragment's request.
 */
public enum RequestCode {
    WELCOME,
    CREATE_ACCOUNT,
    SAVE_SMART_LOCK_ACCOUNT,
    GET_EXTERNAL_STORAGE_PERMISSION,
    GET_CONTACTS_PERMISSION,
    TAKE_PHOTO,
    FILE_FROM_ANOTHER_APP,
    FILE_FROM_GALLERY_BROWSER,
    SELECT_AVATAR_SOURCE,
    CROP_AVATAR,
    CHOOSE_ACCOUNT;

    public int id() {
        return ordinal() + 1;
    }

    /**
     * The code with this number, or null for a number that is not one of these codes.
     */
    public static RequestCode from(int id) {
        RequestCode[] codes = values();
        return id > 0 && id <= codes.length ? codes[id - 1] : null;
    }
}
