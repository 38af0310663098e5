/*
 * Each constant fills or clears the CARD slot of a BannerPresenter. The two offers build a
 * MailInfo from string resources, ask the Listener for a MailInfoBar bound to it with a click
 * handler, and put that bar in the slot. A press on the bar's button goes back to the Listener's
 * unsubscribe or add-contact method. DISABLED takes the card out.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import park.hotm.email.app.R;
import ru.pelraro.mailbox.content.MailInfo;
import ru.pelraro.mailbox.content.MetaContact;

/**
 * The card under a mail's body: an offer to unsubscribe from a mailing, to add the sender to the
 * contacts, or none.
 */
public enum MailFooterState {

    UNSUBSCRIBE {
        @Override
        public void apply(Context context, String from, MetaContact contact, final Listener listener,
                          BannerPresenter<MailViewFragment.AdSlot> presenter) {
            // The unsubscribe text takes no arguments, so from and contact are not used here.
            MailInfo info = new MailInfo(context.getString(R.string.mailview_footer_unsubscribe_text),
                    context.getString(R.string.mailview_footer_unsubscribe_action));
            presenter.setSlotView(listener.getMailInfoBar(info, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onUnsubscribeRequested();
                }
            }), MailViewFragment.AdSlot.CARD);
        }
    },

    ADD_CONTACT {
        @Override
        public void apply(Context context, String from, MetaContact contact, final Listener listener,
                          BannerPresenter<MailViewFragment.AdSlot> presenter) {
            // Prefers the contact's name; when there is no contact or its name is empty, the raw
            // from string is put into the text instead.
            String name = contact == null || TextUtils.isEmpty(contact.getName()) ? from : contact.getName();
            MailInfo info = new MailInfo(context.getString(R.string.mailview_footer_add_contact_text, name),
                    context.getString(R.string.mailview_footer_add_contact_action));
            presenter.setSlotView(listener.getMailInfoBar(info, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddContactRequested();
                }
            }), MailViewFragment.AdSlot.CARD);
        }
    },

    DISABLED {
        @Override
        public void apply(Context context, String from, MetaContact contact, Listener listener,
                          BannerPresenter<MailViewFragment.AdSlot> presenter) {
            // Releasing the slot removes a card placed earlier, so switching from an offer to
            // DISABLED clears the bar.
            presenter.release(MailViewFragment.AdSlot.CARD);
        }
    };

    public abstract void apply(Context context, String from, MetaContact contact, Listener listener,
                               BannerPresenter<MailViewFragment.AdSlot> presenter);

    /**
     * The mail view: it builds the card's bar and acts on its button.
     */
    public interface Listener {

        /**
         * The returned bar goes straight into the CARD slot, with the given click listener already
         * bound to its button.
         */
        MailInfoBar getMailInfoBar(MailInfo info, View.OnClickListener listener);

        void onUnsubscribeRequested();

        void onAddContactRequested();
    }
}
