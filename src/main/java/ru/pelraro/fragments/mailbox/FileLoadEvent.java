/*
 * access runs the parent's access, then hands a Download of url into path to the data manager with
 * this event as listener. Download does the HTTP GET and writes the file on the command's
 * executor. onComplete calls onSuccess only for an OK status, so other results end here without a
 * call.
 */
package ru.pelraro.fragments.mailbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Downloads a file a mail's body links to (a picture) into a local file, once the storage
 * permission is granted; the subclass then acts on the file.
 */
public abstract class FileLoadEvent<T> extends PermissionCheckEvent<T> {

    private static final long serialVersionUID = -2566911633893224431L;

    private final String url;
    private final String path;

    protected FileLoadEvent(T owner, String account, String url, String path) {
        super(owner);
        this.url = url;
        this.path = path;
    }

    /**
     * Given the source address and the local file that was written.
     */
    abstract void onSuccess(T owner, String cachePath, File localFile);

    @Override
    public void access(AccessProcessor accessProcessor) throws AccessibilityException {
        super.access(accessProcessor);
        getDataManagerOrThrow().executeCommand(new Download(url, new File(path)), this);
    }

    @Override
    public void onComplete(T owner, Command command) {
        // ERROR (a reply other than 200) and NETWORK_ERROR both skip onSuccess.
        if (command.getResult() instanceof CommandStatus.OK) {
            onSuccess(owner, url, new File(path));
        }
    }

    /**
     * GET of the address into the file; OK once it is written, NETWORK_ERROR otherwise.
     */
    private static class Download extends Command<String, CommandStatus<?>> {
        /**
         * 15 seconds for connecting and for each read. A timeout throws an IOException, which
         * becomes NETWORK_ERROR.
         */
        private static final int TIMEOUT_MS = 15000;
        private final File target;

        Download(String url, File target) {
            super(url);
            this.target = target;
        }

        @Override
        protected CommandStatus<?> onExecute(ExecutorSelector selector) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(getParams()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Any code other than 200, such as 404, returns ERROR with that code before the
                // file is opened.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return new CommandStatus.ERROR<>("HTTP " + connection.getResponseCode());
                }
                // Creates missing parent folders. If that fails, opening the output stream throws,
                // and the result is NETWORK_ERROR.
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // Copies 8 KB at a time until read returns -1; only the count read is written,
                    // since the last chunk is usually shorter.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                return new CommandStatus.OK<>(target);
            } catch (IOException e) {
                return new CommandStatus.NETWORK_ERROR<>(e);
            } finally {
                // Runs on every path, including the early ERROR return and a thrown IOException.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
