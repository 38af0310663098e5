package ru.pelraro.mailbox.cmd;

/**
 * Called once the command is over, whether it succeeded, failed or was cancelled; the command's
 * getResult() and isCancelled() tell which.
 */
public abstract class CompletionObserver<T> implements ObservableFuture.Observer<T> {

    public abstract void onComplete();

    @Override
    public void onDone(T result) {
        onComplete();
    }

    @Override
    public void onError(Throwable error) {
        onComplete();
    }

    @Override
    public void onCancelled() {
        onComplete();
    }
}
