/*
 * Activity hosting information settings that also acts as a SettingsListenerHost. It keeps destroy
 * listeners and notifies each of them once when it is destroyed.
 */
package ru.pelraro.ui.fragments.settings.information

import android.os.Bundle
import android.preference.PreferenceManager
import park.hotm.email.app.R
import ru.pelraro.ui.BaseMailActivity
import ru.pelraro.ui.fragments.settings.SettingsListenerHost

class InformationSettingsActivity : BaseMailActivity(), SettingsListenerHost {

    private val listeners = ArrayList<PreferenceManager.OnActivityDestroyListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.settings_activity)
        replaceFragment(com.vk.auth.client.R.id.fragment_container, InformationSettingsFragment())
    }

    override fun addActivityDestroyListener(listener: PreferenceManager.OnActivityDestroyListener?) {
        // Null listeners are dropped; a listener added twice is stored and notified twice.
        if (listener != null) {
            listeners.add(listener)
        }
    }

    override fun removeActivityDestroyListener(listener: PreferenceManager.OnActivityDestroyListener?) {
        listeners.remove(listener)
    }

    override fun onDestroy() {
        // Iterates over a copy so a listener can remove itself from the list during its callback
        // without breaking the loop.
        for (listener in ArrayList(listeners)) {
            listener.onActivityDestroy()
        }
        listeners.clear()
        super.onDestroy()
    }

}
