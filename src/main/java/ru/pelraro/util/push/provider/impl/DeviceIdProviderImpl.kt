/*
 * Supplies the device id by creating a new DeviceIdentifier on each call and querying it with the
 * held context.
 */
package ru.pelraro.util.push.provider.impl

import android.content.Context

import ru.pelraro.deviceinfo.DeviceIdentifier
import ru.pelraro.util.push.provider.DeviceIdProvider

class DeviceIdProviderImpl(private val context: Context) : DeviceIdProvider {

    override fun getDeviceId(): String {
        return DeviceIdentifier().getDeviceId(context)
    }
}
