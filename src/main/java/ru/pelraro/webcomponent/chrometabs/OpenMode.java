package ru.pelraro.webcomponent.chrometabs;

/**
 * How a link opens: in a custom tab of the browser, or in the browser itself.
 */
public enum OpenMode {
    CUSTOM_TAB,
    BROWSER
}
