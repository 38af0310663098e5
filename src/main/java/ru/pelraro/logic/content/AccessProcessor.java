package ru.pelraro.logic.content;

/**
 * What runs an access event: the event's access method is given it to run its requests through.
 */
public interface AccessProcessor {
}
