package ru.pelraro.ui.attachmentsgallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * The gallery's pages: one AttachFragment per attachment of the mail, made from its holder with
 * the mail's id, account and the account it is read from.
 */
public class AttachPagerAdapter extends FragmentStatePagerAdapter {

    private final String mailId;
    private final String mailAccount;
    private final String from;
    private final List<AttachHolder> holders = new ArrayList<>();

    public AttachPagerAdapter(FragmentManager fm, String mailId, String mailAccount, String from) {
        super(fm);
        this.mailId = mailId;
        this.mailAccount = mailAccount;
        this.from = from;
    }

    public void setHolders(List<AttachHolder> holders) {
        this.holders.clear();
        this.holders.addAll(holders);
        notifyDataSetChanged();
    }

    public AttachHolder getHolder(int position) {
        return holders.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        AttachHolder holder = holders.get(position);
        Bundle args = new Bundle();
        args.putSerializable("attach_holder", holder);
        args.putString("mail_id", mailId);
        args.putString("mail_account", mailAccount);
        args.putString("from", from);
        return AttachFragment.newInstance(args);
    }

    @Override
    public Object instantiateItem(android.view.ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        holders.get(position).fragment = (AttachFragment) fragment;
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return holders.size();
    }

    /**
     * One attachment of the gallery with the on-screen place of its thumbnail in the mail (null
     * when unknown) and whether it is the one the gallery was opened on; it knows its page while
     * the page lives.
     */
    public static class AttachHolder implements Serializable {
        private static final long serialVersionUID = -2313645093318011290L;

        private final AttachInformation attach;
        private final AttachmentGalleryActivity.PreviewInfo previewInfo;
        private final boolean current;
        private transient AttachFragment fragment;

        public AttachHolder(AttachInformation attach, AttachmentGalleryActivity.PreviewInfo previewInfo, boolean current) {
            this.attach = attach;
            this.previewInfo = previewInfo;
            this.current = current;
        }

        public AttachInformation getAttach() {
            return attach;
        }

        public AttachmentGalleryActivity.PreviewInfo getPreviewInfo() {
            return previewInfo;
        }

        public boolean isCurrent() {
            return current;
        }

        public AttachFragment getFragment() {
            return fragment;
        }

        public void clearFragment() {
            fragment = null;
        }
    }
}
