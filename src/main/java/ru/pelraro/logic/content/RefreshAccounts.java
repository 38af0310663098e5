/*
 * Brings mailbox profiles in the database and the platform account manager into line, running on
 * the DATABASE executor. request runs three steps in a fixed order. First it reloads every stored
 * profile from the database. Then it inserts or reloads each profile given to the constructor.
 * Finally it compares all stored logins with the names of accounts of the app's account type and
 * adds an account for each missing login. Listing account names also gives default user data to
 * accounts that have no "type" value, and the outcome of the last step is kept for isReady.
 */
package ru.pelraro.logic.content;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.cmd.accounts.AddAccountRequest;
import ru.pelraro.data.cmd.database.DatabaseCommand;
import ru.pelraro.data.cmd.database.DatabaseCommandBase;
import ru.pelraro.mailbox.content.contact.ContactsProvider;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reconciles mailbox profiles with the database and with the system account manager. isReady
 * reports whether every profile missing from the account manager could be added back.
 */
@LogConfig(logTag = "RefreshAccounts", logLevel = Level.D)
public class RefreshAccounts extends DatabaseCommand<Collection<MailboxProfile>, MailboxProfile, String> implements CommonDataManager.RefreshCheck {
    private static final Log log = Log.getLog(RefreshAccounts.class);
    /**
     * Starts true, so isReady reads true before request has run.
     */
    private boolean lastRefreshSucceeded = true;

    /**
     * The collection becomes the command's params; syncParamsToDb later reads it back as a
     * collection of profiles.
     */
    public RefreshAccounts(Context context, Collection<MailboxProfile> collection) {
        super(context, MailboxProfile.class, collection);
    }

    /**
     * Registers one profile as an account whose name is the login, so getAccountNames will match
     * it on the next run. On success sync is switched on for two authorities; on failure the
     * in-memory password is cleared and false is returned.
     */
    private boolean addAccount(MailboxProfile mailboxProfile) {
        log.d(mailboxProfile + " was not found in account manager and will be added explicitly");
        AccountManagerWrapper accountManager = getAccountManager();
        Account account = new Account(mailboxProfile.getLogin(), "park.hotm.email.app");
        AddAccountRequest addAccountRequest = new AddAccountRequest(accountManager, account, mailboxProfile.getPassword());
        // Type and transport type are stored via toString, so both must be non-null here.
        addAccountRequest.putUserData("order_number", String.valueOf(mailboxProfile.getOrderNumber())).putUserData("type", mailboxProfile.getType().toString()).putUserData("transport_type", mailboxProfile.getTransportType().toString());
        if (addAccountRequest.execute()) {
            // Syncable value 1 plus automatic sync, first for the contacts authority and then for
            // the mailbox content authority.
            ContentResolver.setIsSyncable(account, ContactsProvider.CONTACTS_AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, ContactsProvider.CONTACTS_AUTHORITY, true);
            ContentResolver.setIsSyncable(account, "park.hotmail.mailbox.content", 1);
            ContentResolver.setSyncAutomatically(account, "park.hotmail.mailbox.content", true);
            return true;
        }
        mailboxProfile.clearPassword();
        return false;
    }

    /**
     * Tries every profile even after a failure, so one failed account does not stop the rest; an
     * empty list gives true.
     */
    private boolean addAccounts(List<MailboxProfile> list) {
        boolean allAdded = true;
        for (MailboxProfile mailboxProfile : list) {
            if (!addAccount(mailboxProfile)) {
                allAdded = false;
            }
        }
        return allAdded;
    }

    /**
     * A profile is missing when no account of this type has its login as name. If the query fails
     * no account is added and the result is false.
     */
    private boolean addMissingAccounts(Dao<MailboxProfile, String> dao) {
        List<MailboxProfile> missing = new ArrayList<>();
        // Read before the query, so accounts lacking a type value are initialised even when the
        // query then fails.
        List<String> accountNames = getAccountNames();
        try {
            for (MailboxProfile mailboxProfile : dao.queryForAll()) {
                if (!accountNames.contains(mailboxProfile.getLogin())) {
                    missing.add(mailboxProfile);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return addAccounts(missing);
    }

    private AccountManagerWrapper getAccountManager() {
        return Authenticator.getAccountManager(getContext().getApplicationContext());
    }

    /**
     * The account manager is refreshed first so the name list is current; a profile whose login
     * equals any returned name counts as present.
     */
    private List<String> getAccountNames() {
        List<String> names = new ArrayList<>();
        AccountManagerWrapper accountManager = getAccountManager();
        accountManager.refresh();
        for (Account account : accountManager.getAccountsByType("park.hotm.email.app")) {
            names.add(account.name);
            if (!hasUserDataType(account)) {
                initAccountUserData(account);
            }
        }
        return names;
    }

    private boolean hasUserDataType(Account account) {
        return getAccountManager().getUserData(account, "type") != null;
    }

    /**
     * For each passed profile, a row whose _id equals the login decides the path: none found means
     * insert, otherwise the object is overwritten from the stored row. A SQLException is printed
     * and the loop moves on to the next profile.
     */
    private void syncParamsToDb(Dao<MailboxProfile, String> dao) {
        log.d("Refreshing accounts passed as parameters: " + getParams());
        for (MailboxProfile mailboxProfile : (Collection<MailboxProfile>) getParams()) {
            try {
                if (dao.queryForEq("_id", mailboxProfile.getLogin()).size() == 0) {
                    log.d("Adding profile " + mailboxProfile + " to DB");
                    dao.create(mailboxProfile);
                } else {
                    refreshProfile(dao, mailboxProfile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshProfile(Dao<MailboxProfile, String> dao, MailboxProfile mailboxProfile) {
        try {
            log.d("Refreshing profile " + mailboxProfile + " from DB");
            // setRefreshed below runs only when this reload did not throw.
            dao.refresh(mailboxProfile);
            log.d(mailboxProfile + " refreshed from DB");
            mailboxProfile.setRefreshed();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void refreshProfiles(Dao<MailboxProfile, String> dao, Collection<MailboxProfile> collection) {
        log.d("Refreshing accounts from DB...");
        for (MailboxProfile mailboxProfile : collection) {
            refreshProfile(dao, mailboxProfile);
        }
    }

    // Accounts without a type get the default type and are marked as unauthorized
    private void initAccountUserData(Account account) {
        AccountManagerWrapper accountManager = getAccountManager();
        accountManager.setUserData(account, "type", Authenticator.Type.getDefaultType().name());
        accountManager.setUserData(account, "key_unauthorized", "value_unauthorized");
    }

    @Override
    public boolean isReady() {
        return this.lastRefreshSucceeded;
    }

    @Override
    public DatabaseCommandBase.Result<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) {
        log.d("Profiles refresh started");
        try {
            refreshProfiles(dao, dao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        syncParamsToDb(dao);
        this.lastRefreshSucceeded = addMissingAccounts(dao);
        return new DatabaseCommandBase.Result<>(0);
    }

    @Override
    protected CodeExecutor selectCodeExecutor(ExecutorSelector selector) {
        return selector.getExecutor("DATABASE");
    }
}
