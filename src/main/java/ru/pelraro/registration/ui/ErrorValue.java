package ru.pelraro.registration.ui;

import java.io.Serializable;

/**
 * One refusal of the registration service: the form field it concerns ("email", "phone",
 * "password", ...) and the reason ("exists", "invalid_email", ...).
 */
public class ErrorValue implements Serializable {
    private static final long serialVersionUID = 3150326585472911645L;

    private final String field;
    private final String error;

    public ErrorValue(String field, String error) {
        this.field = field;
        this.error = error;
    }

    public String getField() {
        return field;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return field + ":" + error;
    }
}
