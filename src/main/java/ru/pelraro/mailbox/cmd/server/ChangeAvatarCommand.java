package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.ProgressDetachable;

/**
 * Uploads a picture file as the signed-in account's avatar, telling the progress handler how much
 * of it has gone out. A file that cannot be read gives ERROR with the IOException.
 */
public class ChangeAvatarCommand extends MailboxCommand<String> {

    private final ProgressDetachable<?, Progress> progressHandler;
    private String avatar;

    public ChangeAvatarCommand(Context context, String login, String token, String path,
                               ProgressDetachable<?, Progress> progressHandler) {
        super(context, login, token, path);
        this.progressHandler = progressHandler;
    }

    @Override
    protected CommandStatus<?> onExecute(ExecutorSelector selector) {
        File file = new File(getParams());
        byte[] picture = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < picture.length) {
                int n = in.read(picture, read, picture.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } catch (IOException e) {
            return new CommandStatus.ERROR<>(e);
        }
        avatar = Base64.encodeToString(picture, Base64.NO_WRAP);
        return super.onExecute(selector);
    }

    @Override
    protected Uri.Builder buildUri(Uri.Builder base) {
        return base.appendEncodedPath("api/v1/avatar");
    }

    @Override
    protected Map<String, String> getPostParams() {
        return Collections.singletonMap("avatar", avatar);
    }

    @Override
    protected void onUploadProgress(long written, long total) {
        if (progressHandler != null) {
            progressHandler.updateProgress(new Progress(written, total));
        }
    }

    @Override
    protected CommandStatus<?> onResponse(JSONObject answer) {
        return new CommandStatus.OK<>(answer.optLong("size"));
    }

    public static class Progress {
        private final long progress;
        private final long total;

        public Progress(long progress, long total) {
            this.progress = progress;
            this.total = total;
        }

        public long getProgress() {
            return progress;
        }

        public long getTotal() {
            return total;
        }
    }
}
