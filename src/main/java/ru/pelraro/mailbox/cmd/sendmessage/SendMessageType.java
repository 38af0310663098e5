package ru.pelraro.mailbox.cmd.sendmessage;

/**
 * How a message relates to another: a new mail, a reply (to the sender, to all, a smart reply),
 * a forward or a redirect of the original.
 */
public enum SendMessageType {
    NEW_MAIL, REPLY, REPLY_ALL, SMART_REPLY, FORWARD, REDIRECT
}
