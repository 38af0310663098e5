package ru.pelraro.logic.header;

import android.os.Parcelable;

/**
 * What a mail screen knows of the mail it shows before its content is loaded: the mail's id and
 * its folder. It travels in fragment arguments, so it is Parcelable.
 */
public abstract class HeaderInfo implements Parcelable {

    public abstract String getMailMessageId();

    public abstract long getFolderId();
}
