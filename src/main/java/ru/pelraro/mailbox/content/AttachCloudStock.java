/*
 * Holds one cloud attachment's name, size in bytes, MIME type and URI, all fixed at construction,
 * and returns them unchanged through the AttachInformation getters.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * A file of a mail that lies in the cloud stock of the sender.
 */
public class AttachCloudStock implements AttachInformation {

    /**
     * A fixed serialVersionUID lets serialized instances still be read after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = -2861337046447395364L;

    private final String name;
    private final long size;
    private final String contentType;
    private final String uri;

    /**
     * No value is checked here; name is what getFullName returns and uri is what getUri returns.
     */
    public AttachCloudStock(String name, long size, String contentType, String uri) {
        this.name = name;
        this.size = size;
        this.contentType = contentType;
        this.uri = uri;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public long getFileSizeInBytes() {
        return size;
    }

    @Override
    public String getFullName() {
        return name;
    }

    @Override
    public String getUri() {
        return uri;
    }
}
