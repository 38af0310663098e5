/*
 * Keeps the files attached to a mail being written, plus a money list, and calls the change
 * listener after each edit. Files keep insertion order, and duplicates are skipped by equals. The
 * money list never holds more than one item, because addMoney clears it first. getState copies
 * both lists into a Serializable State, and the State constructor rebuilds an editor from one. The
 * copy constructor copies another editor's lists but not its listener.
 */
package ru.pelraro.fragments.adapter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;

/**
 * The attachments of the mail being written: its files and at most one money transfer. Every
 * change is told to the change listener; the state can be saved and restored.
 */
public class AttachmentsEditor {

    public interface ChangeListener {
        void onAttachmentsChanged();
    }

    public static class State implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Declared as ArrayList so the fields stay serializable whatever kind of List was passed
         * in.
         */
        private final ArrayList<MailAttacheEntry> attachments;
        private final ArrayList<AttachMoney> money;

        State(List<MailAttacheEntry> attachments, List<AttachMoney> money) {
            this.attachments = new ArrayList<>(attachments);
            this.money = new ArrayList<>(money);
        }

        /**
         * Returns the state's own list, not a copy.
         */
        public List<MailAttacheEntry> getAttachments() {
            return attachments;
        }
    }

    private final List<MailAttacheEntry> attachments = new ArrayList<>();
    private final List<AttachMoney> money = new ArrayList<>();
    private ChangeListener changeListener;

    public AttachmentsEditor() {
    }

    public AttachmentsEditor(State state) {
        attachments.addAll(state.attachments);
        money.addAll(state.money);
    }

    public AttachmentsEditor(AttachmentsEditor other) {
        attachments.addAll(other.attachments);
        money.addAll(other.money);
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Every edit calls this. With no listener set, the change goes unreported.
     */
    private void changed() {
        if (changeListener != null) {
            changeListener.onAttachmentsChanged();
        }
    }

    /**
     * The live list: editing it directly skips the duplicate check and the change listener.
     * getFileAttachments returns a copy instead.
     */
    public List<MailAttacheEntry> getAttachments() {
        return attachments;
    }

    public ArrayList<MailAttacheEntry> getFileAttachments() {
        return new ArrayList<>(attachments);
    }

    public List<AttachMoney> getMoney() {
        return money;
    }

    /** Money travels as a transaction, not as a file: it adds no attachment entries. */
    public List<MailAttacheEntry> getMoneyEntries() {
        return new ArrayList<>();
    }

    /**
     * Sums the file sizes: files of 300 and 700 bytes give 1000. An empty collection gives 0.
     */
    public long calculateSize(Collection<? extends MailAttacheEntry> entries) {
        long size = 0;
        for (MailAttacheEntry entry : entries) {
            size += entry.getFileSizeInBytes();
        }
        return size;
    }

    public boolean hasMoney() {
        return !money.isEmpty();
    }

    public boolean hasContent() {
        return !attachments.isEmpty() || hasMoney();
    }

    /**
     * Counts files only. An editor holding only money is empty by this test, yet hasContent is
     * true.
     */
    public boolean isEmpty() {
        return attachments.isEmpty();
    }

    /** Adds the files not attached yet. */
    public void addAttachments(Collection<? extends MailAttacheEntry> entries) {
        for (MailAttacheEntry entry : entries) {
            // contains uses the entries' equals, so a second entry for the same file is skipped
            // only if equals matches it.
            if (!attachments.contains(entry)) {
                attachments.add(entry);
            }
        }
        // Runs once per call, even when every entry was already present and nothing was added.
        changed();
    }

    public void addAttachment(File file) {
        addAttachments(java.util.Collections.singletonList(new MailAttacheEntryLocalFile(file.getAbsolutePath())));
    }

    public void removeAttachment(MailAttacheEntry entry) {
        // remove returns false when the entry was not in the list, and then no change is reported.
        if (attachments.remove(entry)) {
            changed();
        }
    }

    /** One transfer a mail: a new one replaces the old. */
    public void addMoney(AttachMoney attachMoney) {
        money.clear();
        money.add(attachMoney);
        changed();
    }

    public void removeMoney() {
        // Reports a change even when there was no money to remove.
        money.clear();
        changed();
    }

    /** The scaled copies of the images replace the files they were made from. */
    public void applyScaledAttachments(List<MailAttacheEntry> scaled) {
        // Replaces the whole file list, so any file missing from scaled is dropped.
        attachments.clear();
        attachments.addAll(scaled);
        changed();
    }

    public State getState() {
        // The State constructor copies both lists, so later edits leave a saved state unchanged.
        return new State(attachments, money);
    }
}
