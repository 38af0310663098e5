package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import ru.pelraro.data.entities.Attach;

/**
 * Makes the dialog that saves an attachment to the cloud.
 */
public final class CloudSaveDialogFactory {

    private CloudSaveDialogFactory() {
    }

    public static SaveToCloudDialog newInstance(Attach attach) {
        SaveToCloudDialog dialog = new SaveToCloudDialog();
        Bundle args = new Bundle();
        args.putSerializable("attach", attach);
        dialog.setArguments(args);
        return dialog;
    }
}
