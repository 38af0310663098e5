/*
 * Receives save-attachments progress and mirrors it into the progress dialog that the target
 * fragment holds under the tag "save_all_attaches_dialog". Each update looks the dialog up again
 * by that tag, so an update is skipped while the dialog is absent or not showing. The dialog
 * message names the file being saved, and its bar tracks loaded against total.
 */
package ru.pelraro.fragments.mailbox;

import android.text.TextUtils;
import android.widget.TextView;

import park.hotm.email.app.R;

import ru.pelraro.ctrl.dialogs.ProgressDialog;
import ru.pelraro.mailbox.cmd.server.SaveAttachesCommand;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SaveAttachesProgressHandler")
public class SaveAttachesProgressHandler<T extends BaseMailboxFragment> extends ProgressDetachable<T, SaveAttachesCommand.Progress> {
    private static final long serialVersionUID = 7932657260586580446L;
    private static final transient Log LOG = Log.getLog(SaveAttachesProgressHandler.class);

    public SaveAttachesProgressHandler(T target) {
        super(target);
    }

    @Override
    protected void onProgressUpdate(SaveAttachesCommand.Progress progress) {
        updateProgressDialog(progress.getPath(), progress.getLoaded(), progress.getTotal());
    }

    private ProgressDialog findProgressDialog(T fragment, String tag) {
        // Finds the dialog in the target's fragment manager by tag; the result is null when no
        // such fragment is added.
        return (ProgressDialog) fragment.getFragmentManager().findFragmentByTag(tag);
    }

    private void updateProgressDialog(String path, long loaded, long total) {
        final ProgressDialog dialog = findProgressDialog(getProgressTarget(), "save_all_attaches_dialog");
        if (dialog != null && dialog.isShowing()) {
            final TextView progressMessage = dialog.getMessageView();
            // Cuts the path at the end with an ellipsis to fit the message view's current width,
            // so a long path is shortened instead of wrapping.
            final CharSequence truncatedPath = TextUtils.ellipsize(path, progressMessage.getPaint(), progressMessage.getWidth(), TextUtils.TruncateAt.END);

            // The message is the downloading label, a platform line break, then the shortened
            // path.
            dialog.setMessage((CharSequence) String.format("%s%n%s", getProgressTarget().getResources().getString(R.string.downloading_attachment), truncatedPath));
            // The long byte counts are narrowed to int for the dialog's max and progress.
            dialog.setMax((int) total);
            dialog.setProgress((int) loaded);
        }
    }
}
