package ru.pelraro.fragments.mailbox;

/**
 * The floating menu of the main screen's mail view: reply, reply all, forward.
 */
public class ReplyMessageMenuFragment extends FloatingMenuFragment {
}
