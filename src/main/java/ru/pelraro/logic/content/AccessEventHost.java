package ru.pelraro.logic.content;

/**
 * A screen part that owns access events and runs them through its processor.
 */
public interface AccessEventHost {

    AccessProcessor getAccessProcessor();
}
