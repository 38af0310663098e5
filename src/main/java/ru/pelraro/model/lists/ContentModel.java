package ru.pelraro.model.lists;

import java.sql.SQLException;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.arbiter.ResultObserver;
import ru.pelraro.data.dao.ContentObserver;
import ru.pelraro.data.dao.ObservableContent;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.ContentAccessor;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.Schedulers;
import ru.pelraro.utils.Locator;

/**
 * Content a screen shows: from start until stop the model reads its data on the database thread,
 * hands it to its listener on the main thread, and reads it again whenever content of its types
 * changes. A failed read is logged and leaves the listener's data as it was.
 *
 * @param <T> the data read
 */
public abstract class ContentModel<T> {

    public interface Listener<T> {
        void onLoaded(T data);
    }

    private final ObservableContent content;
    private final ContentAccessor accessor;
    private final ContentObserver observer;
    private Listener<T> listener;

    ContentModel(ObservableContent content, ContentAccessor accessor, String... contentTypes) {
        this.content = content;
        this.accessor = accessor;
        this.observer = new ContentObserver(contentTypes) {
            @Override
            public void onChanged() {
                load();
            }
        };
    }

    public void start(Listener<T> listener) {
        this.listener = listener;
        content.observe(observer);
        load();
    }

    public void stop() {
        content.release(observer);
        listener = null;
    }

    ContentAccessor getAccessor() {
        return accessor;
    }

    /**
     * Reads the data; runs on the database thread.
     */
    abstract T read() throws SQLException, AccessibilityException;

    private void load() {
        new LoadCommand<>(this)
                .execute(Locator.locate(accessor.getDataManager().getApplication(), RequestArbiter.class))
                .observe(Schedulers.mainThread(), new ResultObserver<T>() {
                    @Override
                    public void onDone(T data) {
                        if (listener != null) {
                            listener.onLoaded(data);
                        }
                    }
                });
    }

    private static class LoadCommand<T> extends Command<ContentModel<T>, T> {

        LoadCommand(ContentModel<T> model) {
            super(model);
        }

        @Override
        protected CodeExecutor selectCodeExecutor(ExecutorSelector selector) {
            return selector.getExecutor("DATABASE");
        }

        @Override
        protected T onExecute(ExecutorSelector selector) {
            try {
                return getParams().read();
            } catch (SQLException | AccessibilityException e) {
                throw new IllegalStateException("Unable to read " + getParams().getClass().getSimpleName(), e);
            }
        }
    }
}
