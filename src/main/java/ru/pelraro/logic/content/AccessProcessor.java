package ru.pelraro.logic.content;

/**
 * Runs access events; it is also the holder passed to the data calls an event makes.
 */
public interface AccessProcessor extends AccessHolder {

    void process(AccessCallBack event);
}
