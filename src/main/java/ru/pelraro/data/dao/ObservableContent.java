package ru.pelraro.data.dao;

/**
 * The side of a {@link ResourceObservable} that the models see: they observe and release their
 * content observers through it, and notify nothing. Registration follows the observable's rules.
 */
public class ObservableContent {

    private final ResourceObservable mObservable;

    public ObservableContent(ResourceObservable observable) {
        mObservable = observable;
    }

    public void observe(ContentObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void release(ContentObserver observer) {
        mObservable.unregisterObserver(observer);
    }
}
