package ru.pelraro.mailbox.cmd;

/**
 * Runs the code at once on the thread that executes the command.
 */
public class DefaultCodeExecutor implements CodeExecutor {

    @Override
    public void execute(Runnable code) {
        code.run();
    }
}
