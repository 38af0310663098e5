/*
 * Holds one outcome, either a value or an error, and is built only through ok() or error(). The ok
 * flag tells which, not a null check, so ok(null) is still a success.
 */
package ru.pelraro.mailbox.cmd;

/**
 * A command's outcome as either a value or an error.
 */
public final class CommandResult<V, E> {

    private final V value;
    private final E error;
    /**
     * Set only by the factories: true from ok(), false from error().
     */
    private final boolean ok;

    private CommandResult(V value, E error, boolean ok) {
        this.value = value;
        this.error = error;
        this.ok = ok;
    }

    public static <V, E> CommandResult<V, E> ok(V value) {
        return new CommandResult<>(value, null, true);
    }

    public static <V, E> CommandResult<V, E> error(E error) {
        return new CommandResult<>(null, error, false);
    }

    public boolean isOk() {
        return ok;
    }

    public V getValue() {
        return value;
    }

    public E getError() {
        return error;
    }
}
