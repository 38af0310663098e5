/*
 * Reports whether Google Play Services can be used on this device. checkForAvailability runs a
 * handler through a SafePackageManager task, with an AvailabilityCheckResultNotAvailable instance
 * passed to onErrorReturn. The handler asks GoogleApiAvailability for a status code and wraps it
 * in a result object. That object answers availability and user recoverability, and shows the Play
 * Services error notification, all from that one stored code.
 */
package ru.pelraro.util.push.gcm

import android.content.Context
import android.content.pm.PackageManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import ru.pelraro.util.push.AvailabilityCheckResult
import ru.pelraro.util.push.AvailabilityCheckResultNotAvailable
import ru.pelraro.util.push.AvailabilityChecker
import ru.pelraro.utils.safeutils.SafeFunction
import ru.pelraro.utils.safeutils.SafePackageManager

class GCMAvailabilityChecker(private val context: Context) : AvailabilityChecker {

    /**
     * Built once per checker from the constructor context, so each check reuses the same task
     * factory.
     */
    private val packageManager: SafePackageManager.SafePackageManagerTask = SafePackageManager.create(context)

    override fun checkForAvailability(): AvailabilityCheckResult {
        return packageManager.doWithPackageManager(AvailabilityCheckHandler(context))
                .onErrorReturn(AvailabilityCheckResultNotAvailable())
                .perform()
    }

    private class AvailabilityCheckHandler(private val context: Context)
        : SafeFunction<PackageManager, AvailabilityCheckResult> {

        override fun call(parameter: PackageManager): AvailabilityCheckResult {
            val resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            return PlayServicesAvailabilityCheckResult(resultCode)
        }
    }

    /**
     * Availability, recoverability and the notification are all derived from this one code, so
     * they stay consistent with a single check. Only ConnectionResult.SUCCESS counts as available;
     * any other code may still be user-resolvable.
     */
    private class PlayServicesAvailabilityCheckResult(private val resultCode: Int): AvailabilityCheckResult {
        override fun isAvailable(): Boolean {
            return resultCode == ConnectionResult.SUCCESS
        }

        override fun isUserRecoverable(): Boolean {
            return GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)
        }

        /**
         * Uses the context given here, not the one the check was made with.
         */
        override fun showUserRecoveryNotification(context: Context) {
            GoogleApiAvailability.getInstance().showErrorNotification(context, resultCode)
        }
    }
}
