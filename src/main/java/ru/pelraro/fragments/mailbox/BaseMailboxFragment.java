package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.DetachableCompleteListener;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.SingleDetach;
import ru.pelraro.ui.RequestCode;

/**
 * Base of the mailbox screens' fragments. It runs access events (runAccessEvent): the event's
 * access does its work after the data manager's checks; a refused permission goes to the event's
 * onPermissionDenied, a signed-out account to onAuthAccessDenied. Events and command listeners
 * that are still open are detached when the fragment goes, so late results reach no dead view.
 * Results of activities started for a RequestCode arrive in onActivityResult(RequestCode, ...).
 */
public abstract class BaseMailboxFragment extends Fragment implements AccessProcessor {

    private final List<FragmentAccessEvent<?>> openEvents = new ArrayList<>();
    private final List<DetachableCompleteListener<?>> completeListeners = new ArrayList<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void runAccessEvent(FragmentAccessEvent<?> event) {
        ((FragmentAccessEvent) event).onAttach(this);
        openEvents.add(event);
        process(event);
    }

    @Override
    public void process(AccessCallBack event) {
        FragmentAccessEvent.process(this, event);
    }

    /**
     * Called by an event when it has done its work.
     */
    public void onEventComplete(FragmentAccessEvent<?> event) {
        openEvents.remove(event);
    }

    public void addCompleteListener(DetachableCompleteListener<?> listener) {
        completeListeners.add(listener);
    }

    public void removeCompleteListener(DetachableCompleteListener<?> listener) {
        completeListeners.remove(listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        for (FragmentAccessEvent<?> event : new ArrayList<>(openEvents)) {
            event.onDetach();
        }
        openEvents.clear();
        for (DetachableCompleteListener<?> listener : completeListeners) {
            listener.onDetach();
        }
        completeListeners.clear();
    }

    public Context getAppContext() {
        Activity activity = getActivity();
        return activity == null ? null : activity.getApplicationContext();
    }

    public CommonDataManager getDataManager() {
        return CommonDataManager.from(getActivity());
    }

    /**
     * The folder the data manager has open.
     */
    public long getCurrentFolderId() {
        return getDataManager().getFolderId();
    }

    public void startForResult(Intent intent, RequestCode requestCode) {
        startActivityForResult(intent, requestCode.id());
    }

    public void askPermissions(List<Permission> permissions, RequestCode requestCode) {
        requestPermissions(Permission.permissionsToNames(getActivity(), permissions), requestCode.id());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RequestCode code = RequestCode.from(requestCode);
        if (code != null) {
            onActivityResult(code, resultCode, data);
        }
    }

    /**
     * The result of an activity or dialog started for a RequestCode.
     */
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
    }

    /**
     * The data manager could not be started: the screen cannot show its content.
     */
    protected void onInitializationError() {
    }

    /**
     * Runs the event; with a single detach, an event of the same kind still open is dropped first.
     */
    public void submitDetachableEvent(FragmentAccessEvent<?> event, SingleDetach detach) {
        if (detach.isSingle()) {
            for (FragmentAccessEvent<?> open : new ArrayList<>(openEvents)) {
                if (open.getClass() == event.getClass()) {
                    open.onDetach();
                    openEvents.remove(open);
                }
            }
        }
        runAccessEvent(event);
    }

    /**
     * Runs the event after what the main thread is doing now.
     */
    public void postEvent(final FragmentAccessEvent<?> event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    runAccessEvent(event);
                }
            }
        });
    }

    /**
     * Where the dialogs and operations this screen starts report their results.
     */
    public BaseMailboxFragment getResultReceiver() {
        return this;
    }

    /**
     * A result the screen got is also the result of its activity (for a caller waiting on it).
     */
    protected void processResultIntent(Intent data) {
        if (data != null && getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, data);
        }
    }
}
