package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import ru.pelraro.data.cmd.server.LoadAttachesCommand;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.attachments.SaveAttachCommand;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.utils.FileSizeFormatter;

/**
 * Downloads every given attachment of a mail and saves each into the folder, telling the progress
 * handler which file is loading and how far. OK carries a map from each attachment's URI to its
 * saved file (without a folder, its file in the program's cache); the first failure is the result.
 */
public class SaveAttachesCommand extends LoadAttachesCommand {

    private final String folderPath;
    private final ProgressDetachable<?, Progress> progressHandler;

    public SaveAttachesCommand(Context context, String login, String mailId, List<AttachInformation> attaches,
                               String folderPath, ProgressDetachable<?, Progress> progressHandler) {
        super(context, login, mailId, attaches, null, null);
        this.folderPath = folderPath;
        this.progressHandler = progressHandler;
    }

    @Override
    protected void onDownloadProgress(AttachInformation attach, long loaded, long total) {
        if (progressHandler != null) {
            String path = new File(folderPath, FileSizeFormatter.sanitizeFileName(attach.getFullName())).getPath();
            progressHandler.updateProgress(new Progress(path, loaded, total));
        }
    }

    @Override
    protected CommandStatus<?> onExecute(ExecutorSelector selector) {
        CommandStatus<?> loaded = super.onExecute(selector);
        if (!(loaded instanceof CommandStatus.OK) || folderPath == null) {
            return loaded;
        }
        Map<?, ?> files = (Map<?, ?>) loaded.getData();
        HashMap<String, File> saved = new HashMap<>();
        for (AttachInformation attach : new ArrayList<>(getParams())) {
            SaveAttachCommand.Params params = new SaveAttachCommand.Params(
                    FileSizeFormatter.sanitizeFileName(attach.getFullName()), folderPath, (File) files.get(attach.getUri()));
            try {
                CommandStatus<File> status = new SaveAttachCommand(getContext(), params).execute(selector).getOrThrow();
                if (!(status instanceof CommandStatus.OK)) {
                    return status;
                }
                saved.put(attach.getUri(), status.getData());
            } catch (InterruptedException | ExecutionException e) {
                return new CommandStatus.ERROR<>(e);
            }
        }
        return new CommandStatus.OK<>(saved);
    }

    public static class Progress {
        private final String path;
        private final long loaded;
        private final long total;

        public Progress(String path, long loaded, long total) {
            this.path = path;
            this.loaded = loaded;
            this.total = total;
        }

        public String getPath() {
            return path;
        }

        public long getLoaded() {
            return loaded;
        }

        public long getTotal() {
            return total;
        }
    }
}
