/*
 * Contract supplying a non-null device identifier string.
 */
package ru.pelraro.util.push.provider

interface DeviceIdProvider {

    fun getDeviceId(): String
}
