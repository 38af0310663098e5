package ru.pelraro.mailbox.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Runs its commands one after another, each on the executor it picks, and waits for each before
 * starting the next. The group's result is the last command's result. A command that fails stops
 * the group, which then fails with that command's error; cancelling the group cancels the command
 * that is running and skips the rest.
 */
public class CommandGroup extends Command<Void, Object> {

    private final List<Command<?, ?>> commands = new ArrayList<>();

    public CommandGroup() {
        super(null);
    }

    public void addCommand(Command<?, ?> command) {
        synchronized (commands) {
            commands.add(command);
        }
    }

    @Override
    protected Object onExecute(ExecutorSelector selector) {
        List<Command<?, ?>> toRun;
        synchronized (commands) {
            toRun = new ArrayList<>(commands);
        }
        Object last = null;
        for (Command<?, ?> command : toRun) {
            if (isCancelled()) {
                break;
            }
            last = onExecuteCommand(command, selector);
        }
        return last;
    }

    protected <R> R onExecuteCommand(Command<?, R> command, ExecutorSelector selector) {
        try {
            return command.execute(selector).getOrThrow();
        } catch (InterruptedException e) {
            command.cancel();
            throw new CancellationException("Command group interrupted");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
