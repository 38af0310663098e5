package ru.pelraro.logic.content;

/**
 * A fragment that owns access events: they are attached to it while it lives and detached when it
 * goes.
 */
public interface AccessEventHost {
}
