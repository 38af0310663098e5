package ru.pelraro.fragments.mailbox;

/**
 * The mail view for mails of the virtual folder 500000 (mails gathered from several folders).
 */
public class VirtualFolderMailViewFragment extends MailViewFragment {
}
