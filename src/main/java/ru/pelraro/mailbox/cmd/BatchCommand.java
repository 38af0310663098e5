package ru.pelraro.mailbox.cmd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Runs a list of commands one after another, each on the executor it picks. Unlike a
 * CommandGroup it goes on after a failed command: the result maps each command, in order, to its
 * result or to the error it failed with. After each command the progress observer, if set, is told
 * on its scheduler.
 */
public class BatchCommand extends Command<List<Command<?, ?>>, Map<Command<?, ?>, Object>> {

    private volatile Scheduler progressScheduler;
    private volatile ProgressObserver progressObserver;

    public BatchCommand(List<? extends Command<?, ?>> commands) {
        super(Collections.unmodifiableList(new ArrayList<Command<?, ?>>(commands)));
    }

    public void setProgressObserver(Scheduler scheduler, ProgressObserver observer) {
        this.progressScheduler = scheduler;
        this.progressObserver = observer;
    }

    @Override
    protected Map<Command<?, ?>, Object> onExecute(ExecutorSelector selector) {
        Map<Command<?, ?>, Object> results = new LinkedHashMap<>();
        final int total = getParams().size();
        for (Command<?, ?> command : getParams()) {
            if (isCancelled()) {
                break;
            }
            try {
                results.put(command, command.execute(selector).getOrThrow());
            } catch (InterruptedException e) {
                command.cancel();
                break;
            } catch (ExecutionException e) {
                results.put(command, e.getCause());
            }
            reportProgress(results.size(), total);
        }
        return results;
    }

    private void reportProgress(final int done, final int total) {
        final ProgressObserver observer = progressObserver;
        if (observer != null) {
            progressScheduler.execute(new Runnable() {
                @Override
                public void run() {
                    observer.onProgressUpdate(done, total);
                }
            });
        }
    }
}
