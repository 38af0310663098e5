package ru.pelraro.logic.content;

/**
 * A holder for a request nobody listens to: it hands out no callback.
 */
public class DefaultCallbackHolder<T> implements DataManager.CallbackHolder<T> {

    @Override
    public T getCallback() {
        return null;
    }
}
