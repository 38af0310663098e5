/*
 * Answers each header query it overrides by asking the wrapped MailViewFragment.HeaderInfo, and
 * the two setters write through to it too, so the wrapper keeps no header state of its own.
 * Parcelling writes only the wrapped header, and the parcel constructor reads it back. A subclass
 * that carries its own fields must therefore write them after super.writeToParcel and read them
 * after super(parcel), in the same order.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * A mail's header that wraps another one: it answers with the wrapped header's values, so a
 * subclass adds only what it carries beside them. The wrapped header is parcelled first.
 */
public abstract class HeaderInfoWrapper<T extends Parcelable> extends MailViewFragment.HeaderInfo<T> {

    private static final long serialVersionUID = 1L;
    private final MailViewFragment.HeaderInfo<T> wrapped;

    public HeaderInfoWrapper(MailViewFragment.HeaderInfo<T> wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Reads the wrapped header from where writeToParcel put it, so this must run before a subclass
     * reads its own fields.
     */
    protected HeaderInfoWrapper(Parcel parcel) {
        wrapped = parcel.readParcelable(MailViewFragment.HeaderInfo.class.getClassLoader());
    }

    public MailViewFragment.HeaderInfo<T> getWrapped() {
        return wrapped;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also records the wrapped header's class name, so readParcelable can
        // rebuild the concrete HeaderInfo subclass.
        dest.writeParcelable(wrapped, flags);
    }

    @Override
    public String getMailMessageId() {
        return wrapped.getMailMessageId();
    }

    @Override
    public String getSubject() {
        return wrapped.getSubject();
    }

    @Override
    public String getFrom() {
        return wrapped.getFrom();
    }

    @Override
    public String getTo() {
        return wrapped.getTo();
    }

    @Override
    public String getCc() {
        return wrapped.getCc();
    }

    @Override
    public String getDate(Context context) {
        return wrapped.getDate(context);
    }

    @Override
    public Date getDate() {
        return wrapped.getDate();
    }

    @Override
    public boolean hasAttachments() {
        return wrapped.hasAttachments();
    }

    @Override
    public boolean isFlagged() {
        return wrapped.isFlagged();
    }

    /**
     * Writes through: after setFlagged(true), isFlagged on this wrapper and on the wrapped header
     * both return true.
     */
    @Override
    public void setFlagged(boolean flagged) {
        wrapped.setFlagged(flagged);
    }

    @Override
    public boolean isNew() {
        return wrapped.isNew();
    }

    /**
     * Same write-through as setFlagged: the new state is stored only in the wrapped header.
     */
    @Override
    public void setIsNew(boolean isNew) {
        wrapped.setIsNew(isNew);
    }

    @Override
    public long getFolderId() {
        return wrapped.getFolderId();
    }

    @Override
    public MailItemTransactionCategory getMailCategory() {
        return wrapped.getMailCategory();
    }

    @Override
    public String getAccountName() {
        return wrapped.getAccountName();
    }

    @Override
    public String getThreadId() {
        return wrapped.getThreadId();
    }

    @Override
    public long getSendDate() {
        return wrapped.getSendDate();
    }
}
