package ru.pelraro.util.reporter.details.report;

/**
 * One error report: where it comes from, its message and the details added to it.
 */
public class ErrorReport {

    private final String tag;
    private final String message;
    private final StringBuilder details = new StringBuilder();

    public ErrorReport(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    public ErrorReport addDetails(String text) {
        details.append(text).append('\n');
        return this;
    }

    @Override
    public String toString() {
        return tag + ": " + message + (details.length() > 0 ? "\n" + details : "");
    }
}
