/*
 * Shares every attachment of a mail in one send intent. The constructor sets the download folder
 * to shared/<messageId> under the cache directory and records each attachment's full name in
 * order. When the downloads succeed, each name is turned into a content URI under that folder and
 * offered through a chooser.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AttachInformation;

/**
 * Shares all attachments of a mail: they are downloaded into the program's cache, then handed to
 * the app the user picks.
 */
public class ShareAllAttachesEvent extends AbstractSaveAttachesEvent<MailViewFragment> {

    private static final long serialVersionUID = -4195632051271305233L;

    /**
     * The names are kept because the success callback gets only the folder path and must rebuild
     * each file's location.
     */
    private final ArrayList<String> names = new ArrayList<>();

    public ShareAllAttachesEvent(MailViewFragment fragment, Collection<AttachInformation> attaches, String messageId,
                                 String account) {
        super(fragment, attaches, messageId, account,
                new File(fragment.getActivity().getCacheDir(), "shared/" + messageId).getAbsolutePath());
        for (AttachInformation attach : attaches) {
            names.add(attach.getFullName());
        }
    }

    @Override
    public void onSuccessComplete(@NonNull MailViewFragment target, Command command, String path) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : names) {
            // The authority, package name plus ".files", must match a FileProvider declared by the
            // app; each file is assumed to be at path/name.
            uris.add(FileProvider.getUriForFile(target.getActivity(), target.getActivity().getPackageName() + ".files",
                    new File(path, name)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.startActivity(Intent.createChooser(intent, target.getString(park.hotm.email.app.R.string.share_title)));
    }
}
