package ru.pelraro.data.dao;

import android.database.Observable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Tells registered ResourceObservers about changed uris: a uri reaches the observers that listen
 * for one of the content types the uri mapper gives for it. Registration follows
 * android.database.Observable: a second registration or removing an unknown observer throws
 * IllegalStateException.
 */
public class ResourceObservable extends Observable<ResourceObserver> {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private MailUriMapper mUriMapper = new MailUriMapper();

    public void setUriMapper(MailUriMapper uriMapper) {
        mUriMapper = uriMapper;
    }

    private List<ResourceObserver> getObservers(Uri... uris) {
        List<ResourceObserver> observers = new ArrayList<>();
        synchronized (mObservers) {
            for (ResourceObserver observer : mObservers) {
                for (Uri uri : uris) {
                    Collection<String> types = mUriMapper.getContentTypes(uri);
                    if (observer.isInterestedIn(types)) {
                        observers.add(observer);
                        break;
                    }
                }
            }
        }
        return observers;
    }

    public void notifyResourceChanged(Uri... uris) {
        for (ResourceObserver observer : getObservers(uris)) {
            observer.onChanged();
        }
    }

    public void notifyResourceInvalidated(Uri... uris) {
        for (ResourceObserver observer : getObservers(uris)) {
            observer.onInvalidated();
        }
    }

    /**
     * Tells the observers that the resources were cleaned up, i.e. dropped together with their
     * account, rather than invalidated for a reload.
     */
    public void notifyCleanedUp(Uri... uris) {
        for (ResourceObserver observer : getObservers(uris)) {
            observer.onCleanedUp();
        }
    }

    /**
     * Notifies on the main thread.
     */
    public void postResourceChanged(final Uri uri) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyResourceChanged(uri);
            }
        });
    }
}
