package ru.pelraro.mailbox.cmd;

/**
 * Told when a command has finished; the command's result is then in getResult().
 */
public interface ExecutionListener {

    void onCommandComplete(Command command);
}
