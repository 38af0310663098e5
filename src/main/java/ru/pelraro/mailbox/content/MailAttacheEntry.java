package ru.pelraro.mailbox.content;

import java.io.File;
import java.io.Serializable;

import ru.pelraro.fragments.adapter.AttachmentItem;

/**
 * A file attached to a mail being written: its name, size, MIME type and how it is uploaded.
 */
public abstract class MailAttacheEntry implements AttachmentItem, Serializable {
    private static final long serialVersionUID = 1L;
    private UploadType uploadType = UploadType.DEFAULT;

    /** The file's content on this device. */
    public abstract File getFile();

    public String getFullName() {
        return getFile().getName();
    }

    public long getFileSizeInBytes() {
        return getFile().length();
    }

    public abstract String getContentType();

    public UploadType getUploadType() {
        return uploadType;
    }

    public void setUploadType(UploadType uploadType) {
        this.uploadType = uploadType;
    }
}
