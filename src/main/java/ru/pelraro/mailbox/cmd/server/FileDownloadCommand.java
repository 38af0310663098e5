package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.ProgressDetachable;

/**
 * Downloads one attachment of a mail (GET api/v1/messages/attachment?mail=..&id=..) into the
 * target file, telling the progress handler the bytes loaded of the total. OK carries the file;
 * 404 gives ERROR_ATTACH_NOT_FOUND; a cancelled download leaves no file behind.
 */
public class FileDownloadCommand extends MailboxCommand<FileDownloadCommand.Params> {

    private final ProgressDetachable<?, Progress> progressHandler;

    public FileDownloadCommand(Context context, String login, String token, Params params,
                               ProgressDetachable<?, Progress> progressHandler) {
        super(context, login, token, params);
        this.progressHandler = progressHandler;
    }

    @Override
    protected Uri.Builder buildUri(Uri.Builder base) {
        return base.appendEncodedPath("api/v1/messages/attachment")
                .appendQueryParameter("mail", getParams().mailId)
                .appendQueryParameter("id", getParams().attachId);
    }

    @Override
    protected CommandStatus<?> onResponse(JSONObject answer) {
        return new CommandStatus.OK<>(getParams().target);
    }

    @Override
    protected CommandStatus<?> onExecute(ExecutorSelector selector) {
        File target = getParams().target;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(buildUri(mailApi(getContext()).getUrlBuilder()).build().toString());
            connection = (HttpURLConnection) url.openConnection();
            addHeaders(connection);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new CommandStatus.NO_AUTH<>();
            } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return new MailCommandStatus.ERROR_ATTACH_NOT_FOUND<>(getParams().attachId);
            } else if (code != HttpURLConnection.HTTP_OK) {
                return new CommandStatus.ERROR<>("HTTP " + code);
            }
            long total = connection.getContentLengthLong();
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long loaded = 0;
                int read;
                while ((read = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, read);
                    loaded += read;
                    onDownloadProgress(loaded, total);
                }
            }
            if (isCancelled()) {
                target.delete();
                return new CommandStatus.ERROR<>("cancelled");
            }
            return onResponse(null);
        } catch (IOException e) {
            target.delete();
            return new CommandStatus.NETWORK_ERROR<>(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected void onDownloadProgress(long loaded, long total) {
        if (progressHandler != null) {
            progressHandler.updateProgress(new Progress(loaded, total));
        }
    }

    public static class Params {
        private final String mailId;
        private final String attachId;
        private final File target;

        public Params(String mailId, String attachId, File target) {
            this.mailId = mailId;
            this.attachId = attachId;
            this.target = target;
        }
    }

    public static class Progress {
        private final long loadedBytes;
        private final long totalBytes;

        public Progress(long loadedBytes, long totalBytes) {
            this.loadedBytes = loadedBytes;
            this.totalBytes = totalBytes;
        }

        public long getLoadedBytes() {
            return loadedBytes;
        }

        public long getTotalBytes() {
            return totalBytes;
        }
    }
}
