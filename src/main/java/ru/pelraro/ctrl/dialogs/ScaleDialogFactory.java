package ru.pelraro.ctrl.dialogs;

import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;

/**
 * Makes the dialog that offers to scale the attached images down.
 */
public final class ScaleDialogFactory {

    /** The mail's attachment limit without cloud upload (25 MB). */
    static final long SIZE_LIMIT = 26214400L;

    private ScaleDialogFactory() {
    }

    public static class ScaleDialogBuilder {
        private final CalcImageAttachSizes.AttachScalesData data;
        private final boolean cloudUploadSupported;

        public ScaleDialogBuilder(CalcImageAttachSizes.AttachScalesData data, boolean cloudUploadSupported) {
            this.data = data;
            this.cloudUploadSupported = cloudUploadSupported;
        }

        /** Only when some scale lets the mail fit (always with cloud upload). */
        public boolean canShow() {
            return cloudUploadSupported || data.getEstimatedSize(CalcImageAttachSizes.Scale.SMALL) <= SIZE_LIMIT;
        }

        public CompressDialog create(int title) {
            return CompressDialog.newInstance(title, data, cloudUploadSupported);
        }
    }
}
