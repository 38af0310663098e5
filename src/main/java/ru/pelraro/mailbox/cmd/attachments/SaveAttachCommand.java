/*
 * Picks a free file name in the target folder, creates the folder if it is missing, then streams
 * the source into the new file 8192 bytes at a time. The result is OK with the written file, or
 * ERROR when the folder cannot be made or the copy fails.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Copies a downloaded attachment into a folder under its name. A file of that name already there
 * is kept: the copy is then named "name (1).ext", "name (2).ext", ... OK carries the new file,
 * ERROR the IOException.
 */
public class SaveAttachCommand extends Command<SaveAttachCommand.Params, CommandStatus<File>> {

    public SaveAttachCommand(Context context, Params params) {
        super(params);
    }

    @Override
    protected CommandStatus<File> onExecute(ExecutorSelector selector) {
        File dir = new File(getParams().dir);
        File dest = new File(dir, getParams().name);
        // Splits at the last dot, and only when that dot is past the first character. So "a.b.txt"
        // gives "a.b" and ".txt", while ".hidden" has no extension and becomes ".hidden (1)".
        int dot = getParams().name.lastIndexOf('.');
        String base = dot > 0 ? getParams().name.substring(0, dot) : getParams().name;
        String extension = dot > 0 ? getParams().name.substring(dot) : "";
        // Counts up from 1 until a name is free. For example, with "doc.pdf" and "doc (1).pdf"
        // present, the copy becomes "doc (2).pdf".
        for (int i = 1; dest.exists(); i++) {
            dest = new File(dir, base + " (" + i + ")" + extension);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return new CommandStatus.ERROR<>();
        }
        try (InputStream in = new FileInputStream(getParams().source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Deletes the partly written copy, so a failed save leaves no truncated file under the
            // new name.
            dest.delete();
            return new CommandStatus.ERROR<>();
        }
        return new CommandStatus.OK<>(dest);
    }

    public static class Params {
        private final String name;
        private final String dir;
        private final File source;

        public Params(String name, String dir, File source) {
            this.name = name;
            this.dir = dir;
            this.source = source;
        }
    }
}
