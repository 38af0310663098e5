/*
 * Builds a vertical menu with three text entries, always in the order send, copy, find. Each entry
 * dismisses the popup before calling its Listener method. The popup is sized to its entries and is
 * focusable, so it takes key events such as Back.
 */
package ru.pelraro.fragments.view;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import park.hotm.email.app.R;
import ru.pelraro.utils.address.AddressItem;

/**
 * The menu of an address bubble in a mail's header: write to the address, copy it, or find the
 * mails from it.
 */
public class BubblePopupWindow extends PopupWindow {

    /** What the menu's entries do. */
    public interface Listener {
        /**
         * Only this entry gets the whole AddressItem; the other two get just its email.
         */
        void onAddressClick(AddressItem item);

        void copyEmail(String email);

        void searchMailsFrom(String email);
    }

    public BubblePopupWindow(Activity activity, final AddressItem item, final Listener listener) {
        super(activity);
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        // item and listener are final so the anonymous runnables can capture them.
        addEntry(activity, menu, R.string.action_email_send, new Runnable() {
            @Override
            public void run() {
                listener.onAddressClick(item);
            }
        });
        addEntry(activity, menu, R.string.action_email_copy, new Runnable() {
            @Override
            public void run() {
                listener.copyEmail(item.getEmail());
            }
        });
        addEntry(activity, menu, R.string.action_email_find, new Runnable() {
            @Override
            public void run() {
                listener.searchMailsFrom(item.getEmail());
            }
        });
        setContentView(menu);
        // WRAP_CONTENT sizes the popup to the widest entry and the sum of the entries' heights.
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
    }

    private void addEntry(Activity activity, LinearLayout menu, int textRes, final Runnable action) {
        TextView entry = new TextView(activity);
        entry.setText(textRes);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the popup is closed even when the action opens another
                // screen or throws.
                dismiss();
                action.run();
            }
        });
        menu.addView(entry);
    }
}
