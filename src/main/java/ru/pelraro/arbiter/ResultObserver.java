package ru.pelraro.arbiter;

import ru.pelraro.mailbox.cmd.ObservableFuture;
import ru.pelraro.util.log.Log;

/**
 * Observes only a command's result: onDone is called when the command succeeded; a failure is
 * logged and a cancellation ignored.
 */
public abstract class ResultObserver<T> implements ObservableFuture.Observer<T> {

    private static final Log log = Log.getLog(ResultObserver.class);

    @Override
    public abstract void onDone(T result);

    @Override
    public void onError(Throwable error) {
        log.e("Command failed", error);
    }

    @Override
    public void onCancelled() {
    }
}
