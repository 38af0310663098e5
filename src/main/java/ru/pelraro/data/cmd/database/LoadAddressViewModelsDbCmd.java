/*
 * Extends DatabaseCommandBase instead of DatabaseCommand because its DAO comes from the contacts
 * provider, not the mail store, yet it still runs on the "DATABASE" executor.
 */
package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.ContactsProvider;

/**
 * Reads what the active account's address book holds for an address: its contacts with that
 * email, from the contacts store.
 */
public class LoadAddressViewModelsDbCmd extends DatabaseCommandBase<LoadAddressViewModelsDbCmd.Params, Contact, Long> {

    public LoadAddressViewModelsDbCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected DatabaseCommands.CommonResponse<Contact, Long> onExecute(ExecutorSelector selector) {
        Dao<Contact, Long> dao = ContactsProvider.getDao(getContext(), Contact.class);
        try {
            // Both conditions must hold, so a contact with the same email saved under another
            // account is left out. No match gives an empty list: count 0, and getItem returns
            // null.
            return new DatabaseCommands.CommonResponse<>(dao.queryBuilder().where()
                    .eq(Contact.COL_NAME_ACCOUNT, new SelectArg(getParams().activeLogin))
                    .and().eq(Contact.COL_NAME_EMAIL, new SelectArg(getParams().address)).query());
        } catch (SQLException e) {
            // A query error becomes a failed answer instead of being thrown.
            return new DatabaseCommands.CommonResponse<>(e);
        }
    }

    public static class Params {

        private final String activeLogin;
        private final String address;

        public Params(String activeLogin, String address) {
            this.activeLogin = activeLogin;
            this.address = address;
        }
    }
}
