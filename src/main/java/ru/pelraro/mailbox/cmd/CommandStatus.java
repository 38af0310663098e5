package ru.pelraro.mailbox.cmd;

/**
 * The outcome of a command, with optional data. Callers test the kind with instanceof.
 */
public class CommandStatus<T> {

    private final T data;

    public CommandStatus() {
        this(null);
    }

    public CommandStatus(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (data != null ? "(" + data + ")" : "");
    }

    public static class OK<T> extends CommandStatus<T> {
        public OK() {
        }

        public OK(T data) {
            super(data);
        }
    }

    /** Failed; the data, if any, says why. */
    public static class ERROR<T> extends CommandStatus<T> {
        public ERROR() {
        }

        public ERROR(T data) {
            super(data);
        }
    }

    /** The server could not be reached; the data is the IOException. */
    public static class NETWORK_ERROR<T> extends ERROR<T> {
        public NETWORK_ERROR() {
        }

        public NETWORK_ERROR(T data) {
            super(data);
        }
    }

    /** The server refused the account's credentials or session. */
    public static class NO_AUTH<T> extends CommandStatus<T> {
        public NO_AUTH() {
        }

        public NO_AUTH(T data) {
            super(data);
        }
    }

    /** The server refused the password of a protected folder. */
    public static class FOLDER_ACCESS_DENIED<T> extends CommandStatus<T> {
        public FOLDER_ACCESS_DENIED() {
        }

        public FOLDER_ACCESS_DENIED(T data) {
            super(data);
        }
    }
}
