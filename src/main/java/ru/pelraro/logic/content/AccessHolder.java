package ru.pelraro.logic.content;

/**
 * The party on whose behalf content is read; data calls take it so that their access checks are
 * made for it.
 */
public interface AccessHolder {
}
