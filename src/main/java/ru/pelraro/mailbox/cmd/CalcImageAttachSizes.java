package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.logic.content.MailboxContext;
import ru.pelraro.mailbox.content.MailAttacheEntry;

/**
 * Measures the attached images before a send: an image whose longer side exceeds a scale's size
 * can be made smaller. The result tells which images can be scaled and the mail's size at each
 * scale (other files counted as they are).
 */
public class CalcImageAttachSizes extends Command<List<MailAttacheEntry>, Object> {

    /** The scales offered, by the longer side of the image in pixels. */
    public enum Scale {
        SMALL(640), MEDIUM(1280), LARGE(2048);

        private final int maxSide;

        Scale(int maxSide) {
            this.maxSide = maxSide;
        }

        public int getMaxSide() {
            return maxSide;
        }
    }

    public CalcImageAttachSizes(Context context, MailboxContext mailboxContext, List<MailAttacheEntry> files) {
        super(files);
    }

    @Override
    protected Object onExecute(ExecutorSelector selector) {
        AttachScalesData data = new AttachScalesData(getParams());
        for (MailAttacheEntry entry : getParams()) {
            if (entry.getContentType().startsWith("image/")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(entry.getFile().getAbsolutePath(), options);
                data.addImage(entry, Math.max(options.outWidth, options.outHeight));
            }
        }
        return data;
    }

    /** The images that can be scaled, with their longer side, and the files' sizes. */
    public static class AttachScalesData implements Serializable {
        private static final long serialVersionUID = 1L;
        private final ArrayList<MailAttacheEntry> attachments;
        private final ArrayList<MailAttacheEntry> images = new ArrayList<>();
        private final ArrayList<Integer> sides = new ArrayList<>();

        AttachScalesData(List<MailAttacheEntry> attachments) {
            this.attachments = new ArrayList<>(attachments);
        }

        void addImage(MailAttacheEntry image, int longerSide) {
            if (longerSide > Scale.SMALL.getMaxSide()) {
                images.add(image);
                sides.add(longerSide);
            }
        }

        public boolean hasScaledAttachments() {
            return !images.isEmpty();
        }

        public List<MailAttacheEntry> getAttachments() {
            return attachments;
        }

        public boolean isScalable(MailAttacheEntry entry) {
            return images.contains(entry);
        }

        /** The longer side of a scalable image, or 0. */
        public int getLongerSide(MailAttacheEntry entry) {
            int at = images.indexOf(entry);
            return at < 0 ? 0 : sides.get(at);
        }

        /** The mail's size with its images at the scale (null: as they are), estimated by area. */
        public long getEstimatedSize(Scale scale) {
            long size = 0;
            for (MailAttacheEntry entry : attachments) {
                long fileSize = entry.getFileSizeInBytes();
                int side = getLongerSide(entry);
                if (scale != null && side > scale.getMaxSide()) {
                    double ratio = (double) scale.getMaxSide() / side;
                    fileSize = (long) (fileSize * ratio * ratio);
                }
                size += fileSize;
            }
            return size;
        }
    }
}
