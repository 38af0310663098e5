package ru.pelraro.logic.content;

/**
 * Hands out the callback a request reports to; subclasses say how it is made.
 */
public abstract class CallbackHolderBase<T> implements DataManager.CallbackHolder<T> {

    protected abstract T createCallback();

    @Override
    public T getCallback() {
        return createCallback();
    }
}
