/*
 * Activity hosting application settings in the shared settings layout, which opens protection
 * settings once a PIN check succeeds.
 */
package ru.pelraro.ui.fragments.settings.application

import android.content.Intent
import android.os.Bundle
import park.hotm.email.app.R
import ru.pelraro.ui.BaseMailActivity
import ru.pelraro.ui.RequestCode
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity

class ApplicationSettingsActivity : BaseMailActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.settings_activity)
        replaceFragment(com.vk.auth.client.R.id.fragment_container, ApplicationSettingsFragment())
    }

    /**
     * Runs the base handling first, then reacts only to VALIDATE_PIN_BEFORE_ENTER_SETTINGS. With
     * RESULT_OK it starts ProtectionSettingsActivity, while a cancelled or failed check, a null
     * request code or any other code does nothing.
     */
    override fun handleActivityResult(requestCode: RequestCode?, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            RequestCode.VALIDATE_PIN_BEFORE_ENTER_SETTINGS -> {
                if (resultCode == RESULT_OK) {
                    val intent = Intent(this, ProtectionSettingsActivity::class.java)
                    startActivity(intent)
                }
            }
            else -> {}
        }
    }

}
