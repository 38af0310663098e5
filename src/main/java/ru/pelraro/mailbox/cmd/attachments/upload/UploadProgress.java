package ru.pelraro.mailbox.cmd.attachments.upload;

/**
 * How far the upload of an attachment has got: the file's name, bytes sent, and the total when
 * known (0 when not).
 */
public class UploadProgress {
    private final String fileName;
    private final long progress;
    private final long max;

    public UploadProgress(String fileName, long progress, long max) {
        this.fileName = fileName;
        this.progress = progress;
        this.max = max;
    }

    public String getFileName() {
        return fileName;
    }

    public long getProgress() {
        return progress;
    }

    public boolean hasMax() {
        return max > 0;
    }

    public long getMax() {
        return max;
    }
}
