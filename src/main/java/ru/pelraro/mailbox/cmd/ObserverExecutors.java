package ru.pelraro.mailbox.cmd;

/**
 * Executors for observers outside the command framework (e.g. configuration observers).
 */
public final class ObserverExecutors {

    private ObserverExecutors() {
    }

    public static Scheduler main() {
        return Schedulers.mainThread();
    }
}
