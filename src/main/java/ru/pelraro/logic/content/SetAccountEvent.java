/*
 * An access event that makes one stored profile the data manager's current account, and also
 * handles the account screen's buttons. Sign-in and disconnect act on that same profile.
 * Disconnect passes this object as the logout listener, so onLogout follows and, unless told to
 * stay on screen, opens the splash screen with the login and finishes the activity. Denied access
 * is forwarded to the optional listener.
 */
package ru.pelraro.logic.content;

import android.app.Activity;

import java.io.Serializable;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.DataManagerAccessor;
import ru.pelraro.mailapp.SplashScreenActivity;

public abstract class SetAccountEvent<T extends Activity> extends AuthAccessEvent<T> implements DataManager.LogoutListener, Serializable {
    private static final long serialVersionUID = 2760691669111855038L;
    private MailboxProfile mProfile;
    /**
     * Transient, so after deserialization it is null and denied-access reports are dropped.
     */
    private transient AccessDeniedListener callback;

    public SetAccountEvent(T activity, AccessDeniedListener accountVerification, MailboxProfile mailboxProfile) {
        super(activity);
        this.mProfile = mailboxProfile;
        this.callback = accountVerification;
    }

    private void openSplashAndFinish(String login) {
        Activity activity = getActivity();
        // With no activity, nothing is opened and nothing is finished.
        if (activity != null) {
            SplashScreenActivity.startWithLogin(activity, login);
            activity.finish();
        }
    }

    @Override
    public void access(AccessProcessor accessProvider) throws AccessibilityException {
        final CommonDataManager dataManager = getDataManager();
        // The accessor is configured with withoutAuthorizedAccessCheck before it runs the account
        // switch on the data manager taken above.
        new DataManagerAccessor<>(getActivity(), dataManager).withoutAuthorizedAccessCheck().doAction(new AccessibilityActions.Action() {
            @Override
            public void run() throws AccessibilityException {
                dataManager.setAccount(SetAccountEvent.this.mProfile);
            }
        });
    }

    protected CommonDataManager getDataManager() {
        return CommonDataManager.from(getActivity());
    }

    protected String getLogin() {
        return this.mProfile.getLogin();
    }

    @Override
    public void onAuthAccessDenied(AccessCallBack accessCallBack, MailboxProfile mailboxProfile) {
        AccessDeniedListener listener = this.callback;
        if (listener != null) {
            listener.onAccessDenied(mailboxProfile);
        }
    }

    public void onCancelButtonClick() {
    }

    public void onDisconnectButtonClick() {
        getDataManager().logout(this.mProfile, this);
    }

    @Override
    public void onLogout(MailboxProfile mailboxProfile, boolean stayOnScreen) {
        if (!stayOnScreen) {
            openSplashAndFinish(mailboxProfile.getLogin());
        }
    }

    public void onSignInButtonClick() {
        getDataManager().signIn(this.mProfile);
    }
}
