package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * The messages waiting to be sent (or saved as drafts), one file each in the app's files folder,
 * so they outlive the process. A message's id is the time it was queued (ms), made unique.
 */
public class SendMessageQueue {
    private final File folder;

    public SendMessageQueue(Context context) {
        folder = new File(context.getFilesDir(), "send_queue");
    }

    private File file(long id) {
        return new File(folder, id + ".msg");
    }

    /** Stores the message under a new id, which it is given. */
    public synchronized SendMessagePersistParamsImpl add(SendMessagePersistParamsImpl params) throws IOException {
        folder.mkdirs();
        long id = System.currentTimeMillis();
        while (file(id).exists()) {
            id++;
        }
        params.setId(id);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(id)))) {
            out.writeObject(params);
        }
        return params;
    }

    /** The queued message with this id, or null. */
    public synchronized SendMessagePersistParamsImpl get(long id) {
        File file = file(id);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (SendMessagePersistParamsImpl) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public synchronized boolean remove(long id) {
        return file(id).delete();
    }

    /** The queued messages of an account, oldest first. */
    public synchronized List<SendMessagePersistParamsImpl> getAll(String login) {
        List<SendMessagePersistParamsImpl> messages = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                SendMessagePersistParamsImpl params = get(Long.parseLong(file.getName().replace(".msg", "")));
                if (params != null && (login == null || login.equals(params.getLogin()))) {
                    messages.add(params);
                }
            }
        }
        return messages;
    }
}
