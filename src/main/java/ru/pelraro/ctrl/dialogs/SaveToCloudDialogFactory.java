/*
 * Builds save-to-cloud dialogs whose only argument is a plural title chosen by how many
 * attachments are meant.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.res.Resources;
import android.os.Bundle;

import park.hotm.email.app.R;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.MailMessageContent;

/**
 * Makes the save-to-cloud dialog for all attachments of a mail or for one of them.
 */
public final class SaveToCloudDialogFactory {

    private SaveToCloudDialogFactory() {
    }

    public static SaveToCloudDialog create(Resources resources, MailMessageContent content) {
        // The mail's attachment count picks the plural form; with 3 attachments, quantity 3 is
        // passed.
        return create(resources.getQuantityString(R.plurals.save_attachments_to_cloud, content.getAttachCount()));
    }

    public static SaveToCloudDialog create(Resources resources, Attach attach) {
        // A single attachment always takes quantity 1.
        return create(resources.getQuantityString(R.plurals.save_attachments_to_cloud, 1));
    }

    private static SaveToCloudDialog create(String title) {
        // The title goes into the arguments so the dialog reads it back in onCreateDialog.
        Bundle args = new Bundle();
        args.putString(SaveToCloudDialog.EXTRA_TITLE, title);
        SaveToCloudDialog dialog = new SaveToCloudDialog();
        dialog.setArguments(args);
        return dialog;
    }
}
