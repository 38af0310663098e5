/*
 * Builds a possibly null JSON capabilities object for a user from optional enabled push tags.
 */
package ru.pelraro.util.push.provider

import org.json.JSONObject

import ru.pelraro.portal.app.adapter.notification.push.PushTag

interface CapabilitiesProvider {

    fun getCapabilities(userIdentifier: String, enabledTags: Collection<PushTag>?): JSONObject?
}
