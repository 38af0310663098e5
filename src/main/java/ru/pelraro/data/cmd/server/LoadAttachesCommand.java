/*
 * Downloads a list of attachments one at a time through the signed-in request path. For each
 * attachment, onExecute picks the target file, puts the attachment and its download parameters in
 * fields, and calls super.onExecute. createRequest reads those fields to build a
 * FileDownloadCommand whose progress goes to the optional handler. The fields are rewritten for
 * every attachment, so one instance handles one download at a time.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.server.FileDownloadCommand;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.utils.FileSizeFormatter;

/**
 * Downloads attachments of a mail of an account, one after another, into a folder under their
 * names, or without one into the program's cache (attachments/<mail>/<attachment id>/<name>). OK carries a map from each attachment's URI to its
 * file; the first refusal (e.g. ERROR_ATTACH_NOT_FOUND) stops the loading and is the result.
 */
public class LoadAttachesCommand extends SignedInCommand<List<AttachInformation>> {

    private final String mailId;
    private final File folder;
    /**
     * May be null, in which case progress reports are dropped.
     */
    private final ProgressDetachable<?, FileDownloadCommand.Progress> progressHandler;
    private AttachInformation currentAttach;
    /**
     * Set by onExecute before each download and read by createRequest.
     */
    private FileDownloadCommand.Params current;

    public LoadAttachesCommand(Context context, String login, String mailId, List<AttachInformation> attaches,
                               File folder, ProgressDetachable<?, FileDownloadCommand.Progress> progressHandler) {
        super(context, login, attaches);
        this.mailId = mailId;
        this.folder = folder;
        this.progressHandler = progressHandler;
    }

    private static File getCacheFile(Context context, String mailId, AttachInformation attach) {
        // Each part is sanitized on its own, and the attachment URI gets its own directory, so two
        // attachments with the same name in one mail land in different files.
        return new File(context.getCacheDir(), "attachments/" + FileSizeFormatter.sanitizeFileName(mailId) + "/"
                + FileSizeFormatter.sanitizeFileName(attach.getUri()) + "/" + FileSizeFormatter.sanitizeFileName(attach.getFullName()));
    }

    @Override
    protected MailboxCommand<?> createRequest(String token) {
        // Copied to a final local so that the progress callback names the attachment this request
        // was made for.
        final AttachInformation attach = currentAttach;
        return new FileDownloadCommand(getContext(), getLogin(), token, current, null) {
            @Override
            protected void onDownloadProgress(long loaded, long total) {
                LoadAttachesCommand.this.onDownloadProgress(attach, loaded, total);
            }
        };
    }

    protected void onDownloadProgress(AttachInformation attach, long loaded, long total) {
        if (progressHandler != null) {
            progressHandler.updateProgress(new FileDownloadCommand.Progress(loaded, total));
        }
    }

    @Override
    protected CommandStatus<?> onExecute(ExecutorSelector selector) {
        Map<String, File> files = new LinkedHashMap<>();
        for (AttachInformation attach : getParams()) {
            // In a chosen folder only the sanitized name is used, so attachments that share a name
            // map to one file.
            File file = folder != null ? new File(folder, FileSizeFormatter.sanitizeFileName(attach.getFullName()))
                    : getCacheFile(getContext(), mailId, attach);
            currentAttach = attach;
            current = new FileDownloadCommand.Params(mailId, attach.getUri(), file);
            CommandStatus<?> status = super.onExecute(selector);
            // A cancellation returns the last status, even when it is OK, without the map of files
            // already fetched.
            if (!(status instanceof CommandStatus.OK) || isCancelled()) {
                return status;
            }
            files.put(attach.getUri(), file);
        }
        return new CommandStatus.OK<>(files);
    }
}
