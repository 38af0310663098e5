package ru.pelraro.mailbox.cmd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps copies of files a sent mail carried (the feedback's debug information) in the app's
 * attachments folder next to them, so they outlive the cache. OK gives the copies; a file that
 * cannot be copied gives ERROR.
 */
public class AddAttachmentsCommand extends Command<List<File>, CommandStatus<?>> {

    public AddAttachmentsCommand(List<File> files) {
        super(files);
    }

    @Override
    protected CommandStatus<?> onExecute(ExecutorSelector selector) {
        List<File> copies = new ArrayList<>();
        for (File file : getParams()) {
            File folder = new File(file.getParentFile().getParentFile(), "attachments");
            folder.mkdirs();
            File copy = new File(folder, System.currentTimeMillis() + "_" + file.getName());
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                return new CommandStatus.ERROR<>(e);
            }
            copies.add(copy);
        }
        return new CommandStatus.OK<>(copies);
    }
}
