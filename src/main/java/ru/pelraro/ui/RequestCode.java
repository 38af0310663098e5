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
    SAVE_ATTACHMENT,
    SAVE_TO_CLOUD,
    LOAD_ATTACH_PERMISSION,
    // settings
    VALIDATE_PIN_BEFORE_ENTER_SETTINGS,
    GET_SOUND_FILE,
    DELETE_FILTER,
    CREATE_FOLDER,
    RENAME_FOLDER,
    DELETE_FOLDER,
    // writing mail
    SELECT_ADDRESS_FOR_TO_FIELD,
    SELECT_ADDRESS_FOR_CC_FIELD,
    SELECT_ADDRESS_FOR_BCC_FIELD,
    SELECT_ADDRESS_FOR_CC_BCC_FIELD,
    GET_ATTACH_FROM_FILE_BROWSER,
    GET_ATTACH_FROM_ANOTHER_APP,
    GET_ATTACH_FROM_GALLERY_BROWSER,
    GET_ATTACH_FROM_CLOUD,
    SAVE_DRAFT,
    ATTACH_MONEY,
    CANCEL_TRANSACTION,
    SELECT_SCALE,
    SELECT_DRAFT_SCALE,
    CANCEL_LOADING,
    COLLECT_DEBUG_INFO,
    FACEBOOK_LIKE,
    PLUS_ONE,
    // reading mail
    ADD_CONTACT,
    ATTACHMENTS_ACTIVITY,
    CONTEXT_MENU,
    MOVE_DIALOG,
    SPAM_DIALOG,
    NO_SPAM_DIALOG,
    REMOVE_DIALOG,
    REMOVE_FROM_TRASH_DIALOG,
    SAVE_ATTACHMENTS_TO_CLOUD,
    ARCHIVE_MAIL,
    UNSUBSCRIBE_MAIL;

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
