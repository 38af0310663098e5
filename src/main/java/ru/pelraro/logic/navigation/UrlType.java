package ru.pelraro.logic.navigation;

/**
 * The parts of the mail service's web apps that the program opens, by the type named in a link.
 */
public enum UrlType {
    CALENDAR("calendar"),
    TODO("todo");

    public final String type;

    UrlType(String type) {
        this.type = type;
    }
}
