package ru.pelraro.arbiter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Each executor name ("DATABASE", ...) gets one thread of its own, made on first use, so commands
 * of one name run one at a time in order; all other commands share a pool.
 */
public class PooledExecutorSelector implements ExecutorSelector {

    private static final int DEFAULT_POOL_SIZE = 4;

    private final String name;
    private final Map<String, CodeExecutor> named = new HashMap<>();
    private final CodeExecutor defaultExecutor;

    public PooledExecutorSelector(String name) {
        this.name = name;
        this.defaultExecutor = PoolCodeExecutor.pool(name, DEFAULT_POOL_SIZE);
    }

    @Override
    public synchronized CodeExecutor getExecutor(String executorName) {
        CodeExecutor executor = named.get(executorName);
        if (executor == null) {
            executor = PoolCodeExecutor.singleThread(name + "-" + executorName);
            named.put(executorName, executor);
        }
        return executor;
    }

    @Override
    public CodeExecutor getDefaultExecutor() {
        return defaultExecutor;
    }

    /** Ends every thread of its executors, when the process ends (only an emulated one ends so). */
    public void shutdown() {
        // The code running may still ask for an executor, so none is waited for under the lock.
        List<CodeExecutor> executors;
        synchronized (this) {
            executors = new ArrayList<>(named.values());
        }
        executors.add(defaultExecutor);
        for (CodeExecutor executor : executors) {
            ((PoolCodeExecutor) executor).shutdown();
        }
    }
}
