/*
 * Settings screen built from the dev_prefs XML; its load and hide callbacks do nothing.
 */
package ru.pelraro.ui.fragments.settings

import park.hotm.email.app.R

class DeveloperSettingsActivity : SettingsActivity() {

    override val preferencesResId: Int
        get() = R.xml.dev_prefs

    override fun onPreferencesLoaded() {
    }

    override fun onPreferencesHidden() {
    }

}
