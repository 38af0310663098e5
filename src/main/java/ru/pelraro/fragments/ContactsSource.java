package ru.pelraro.fragments;

import java.util.List;

/**
 * Where the compose screen's address suggestions come from.
 */
public interface ContactsSource {

    List<String> getAddresses();
}
