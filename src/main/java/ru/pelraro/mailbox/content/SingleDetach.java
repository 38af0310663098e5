package ru.pelraro.mailbox.content;

/**
 * Whether a detachable event may stay the only one of its kind while its fragment is away:
 * with True, an event of the same class still open is replaced by the new one.
 */
public interface SingleDetach {

    boolean isSingle();

    class True implements SingleDetach {
        @Override
        public boolean isSingle() {
            return true;
        }
    }
}
