/*
 * Access event that reloads the current account's folders. access picks a context, takes the data
 * manager for it and runs refreshFolders through a DataManagerAccessor. A refusal for a not
 * signed-in account is only logged, and onAccessed does nothing.
 */
package ru.pelraro.ui;

import android.content.Context;

import java.io.Serializable;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessHolder;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.DataManagerAccessor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Applies the current account to the screen that runs it (the holder, a screen of the program):
 * the account must be signed in; its folders are loaded from the mail service.
 */
@LogConfig(logLevel = Level.D, logTag = "ChangeAccountAccessEvent")
public class ChangeAccountAccessEvent implements AccessCallBack, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log LOG = Log.getLog(ChangeAccountAccessEvent.class);

    /**
     * Transient, so a deserialized event has no holder and falls back to the processor that runs
     * it.
     */
    private final transient AccessHolder holder;

    public ChangeAccountAccessEvent(AccessHolder holder) {
        this.holder = holder;
    }

    @Override
    public void access(AccessProcessor processor) throws AccessibilityException {
        // Whichever object is chosen must be a Context, such as an AccessActivity, or the cast
        // throws ClassCastException.
        Context context = (Context) (holder != null ? holder : processor);
        final CommonDataManager dataManager = CommonDataManager.from(context);
        // The refresh runs through the accessor rather than being called directly, so it goes
        // through the accessor's handling for this context.
        new DataManagerAccessor<>(context, dataManager).doAction(dataManager::refreshFolders);
    }

    @Override
    public void onAccessed() {
    }

    @Override
    public void onAuthAccessDenied(AccessCallBack accessCallBack, MailboxProfile mailboxProfile) {
        // The login is read only when a profile came with the refusal; a null profile logs as
        // "null".
        LOG.w("Account not signed in: " + (mailboxProfile == null ? null : mailboxProfile.getLogin()));
    }
}
