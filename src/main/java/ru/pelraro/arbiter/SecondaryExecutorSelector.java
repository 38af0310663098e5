package ru.pelraro.arbiter;

/**
 * Executors apart from the primary ones, for slower work (such as a transport change) that must
 * not hold up the primary queue.
 */
public class SecondaryExecutorSelector extends PooledExecutorSelector {

    public SecondaryExecutorSelector() {
        super("Secondary");
    }
}
