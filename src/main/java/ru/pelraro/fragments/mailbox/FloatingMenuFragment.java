package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import park.hotm.email.app.R;
import ru.pelraro.utils.AttachMoneyUtils;

/**
 * A menu floating over the mail view: its button opens it, its items go to the host's Listener.
 * It can be collapsed (only the button shows) and hidden.
 */
public class FloatingMenuFragment extends Fragment {

    public interface Listener {
        void onReplyClicked();

        void onReplyAllClicked();

        void onForwardClicked();
    }

    private Listener listener;
    private View button;
    private View items;
    private boolean replyAvailable = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = AttachMoneyUtils.cast(activity, Listener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.floating_menu, container, false);
        button = view.findViewById(R.id.floating_menu_button);
        items = view.findViewById(R.id.floating_menu_items);
        button.setOnClickListener(v -> items.setVisibility(items.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        view.findViewById(R.id.reply).setOnClickListener(v -> {
            collapse();
            listener.onReplyClicked();
        });
        view.findViewById(R.id.reply_all).setOnClickListener(v -> {
            collapse();
            listener.onReplyAllClicked();
        });
        view.findViewById(R.id.forward).setOnClickListener(v -> {
            collapse();
            listener.onForwardClicked();
        });
        refresh();
        return view;
    }

    /** Closes the menu to its button. */
    public void collapse() {
        if (items != null) {
            items.setVisibility(View.GONE);
        }
    }

    public void hide() {
        collapse();
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    /** Shows the menu's button (over a mail view). */
    public void show() {
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
        refresh();
    }

    /** Shows the menu as it should be now: the reply items only where a reply is possible. */
    public void refresh() {
        if (getView() != null) {
            getView().findViewById(R.id.reply).setEnabled(replyAvailable);
            getView().findViewById(R.id.reply_all).setEnabled(replyAvailable);
        }
    }

    public void setReplyAvailable(boolean available) {
        replyAvailable = available;
        refresh();
    }
}
