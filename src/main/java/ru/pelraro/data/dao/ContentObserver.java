package ru.pelraro.data.dao;

/**
 * An observer of the mail store's content (a model of a list, a folder, a mail), registered through
 * {@link ObservableContent}: told when content of its types changes.
 */
public abstract class ContentObserver extends ResourceObserver {

    public ContentObserver(String... contentTypes) {
        super(contentTypes);
    }
}
