package ru.pelraro.ui.fragments.settings

import android.os.Bundle
import android.preference.PreferenceActivity

/**
 * A settings screen made of the preferences of one xml resource. onPreferencesLoaded follows their
 * loading, onPreferencesHidden the screen going out of sight.
 */
abstract class SettingsActivity : PreferenceActivity() {

    abstract val preferencesResId: Int

    abstract fun onPreferencesLoaded()

    abstract fun onPreferencesHidden()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(preferencesResId)
        onPreferencesLoaded()
    }

    override fun onStop() {
        super.onStop()
        onPreferencesHidden()
    }
}
