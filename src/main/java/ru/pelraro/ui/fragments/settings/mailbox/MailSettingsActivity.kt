/*
 * Activity hosting mailbox settings: on creation it inflates the shared settings layout and places
 * a MailSettingsFragment into its fragment container.
 */
package ru.pelraro.ui.fragments.settings.mailbox

import android.os.Bundle
import park.hotm.email.app.R
import ru.pelraro.ui.BaseMailActivity

class MailSettingsActivity : BaseMailActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.settings_activity)
        replaceFragment(com.vk.auth.client.R.id.fragment_container, MailSettingsFragment())
    }
}
