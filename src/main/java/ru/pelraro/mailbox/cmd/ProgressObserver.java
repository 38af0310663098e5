package ru.pelraro.mailbox.cmd;

/**
 * Told how many of a batch's commands have finished.
 */
public interface ProgressObserver {

    void onProgressUpdate(int done, int total);
}
