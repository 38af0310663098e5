package ru.pelraro.arbiter;

/**
 * Executors for the data manager's own foreground work.
 */
public class PrimaryExecutorSelector extends PooledExecutorSelector {

    public PrimaryExecutorSelector() {
        super("Primary");
    }
}
