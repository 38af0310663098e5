package ru.pelraro.ui.auth.qr

import android.app.AlertDialog
import android.support.v4.app.FragmentActivity
import park.hotm.email.app.R
import ru.pelraro.ui.auth.qr.popup.PopupMessage

/**
 * Shows a popup message over a screen, closed by its OK button.
 */
object PopupDisplayer {
    fun show(activity: FragmentActivity, message: PopupMessage) {
        AlertDialog.Builder(activity)
                .setTitle(message.titleRes)
                .setMessage(activity.getString(message.textRes, *message.textArgs))
                .setPositiveButton(R.string.ok, null)
                .show()
    }
}
