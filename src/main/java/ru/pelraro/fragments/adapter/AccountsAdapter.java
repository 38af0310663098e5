/*
 * Lists the accounts, loaded once in the constructor, for a spinner and shows each by its login.
 * While fixedPosition is zero or more, the count is one and every position resolves to that
 * account; setFixedPosition(-1) brings back the full list. In both cases setFixedPosition calls
 * notifyDataSetChanged so the spinner redraws. selectedPosition is only stored for callers and
 * does not change what is shown.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * The accounts a mail can be sent from, for the compose screen's account spinner. While a
 * position is fixed (money attached), only that account is offered.
 */
public class AccountsAdapter extends BaseAdapter {
    private final Context context;
    private final List<MailboxProfile> accounts;
    private int selectedPosition;
    /**
     * -1 means no account is fixed. Any value of zero or more must be a valid index into accounts.
     */
    private int fixedPosition = -1;

    public AccountsAdapter(Context context) {
        this.context = context;
        this.accounts = CommonDataManager.from(context).getAccounts();
    }

    @Override
    public int getCount() {
        return fixedPosition >= 0 ? 1 : accounts.size();
    }

    @Override
    public Object getItem(int position) {
        // Example: with five accounts and a fixed position of 2, getCount is 1 and getItem(0)
        // returns accounts.get(2).
        return accounts.get(fixedPosition >= 0 ? fixedPosition : position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are adapter positions, so while an account is fixed the only id is 0, not that
        // account's index.
        return position;
    }

    /** The position of the account with this login, 0 when there is none. */
    public int getLoginPosition(String login) {
        for (int i = 0; i < accounts.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null login matches an account whose
            // login is null. The first match wins.
            if (TextUtils.equals(accounts.get(i).getLogin(), login)) {
                return i;
            }
        }
        return 0;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** -1 releases the fixed account. */
    public void setFixedPosition(int position) {
        fixedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is. The cast requires the root of the inflated layout to
        // be a TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false));
        view.setText(((MailboxProfile) getItem(position)).getLogin());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
        view.setText(((MailboxProfile) getItem(position)).getLogin());
        return view;
    }
}
