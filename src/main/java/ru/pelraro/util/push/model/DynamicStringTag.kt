/*
 * A push tag whose title is a key into configuration strings rather than literal text, paired with
 * an integer pusher id. convertToJSON and fromJson use the same two JSON keys, so a tag written by
 * one can be read back by the other.
 */
package ru.pelraro.util.push.model

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

import ru.pelraro.config.ConfigProvider
import ru.pelraro.data.cache.CacheKeyFactory
import ru.pelraro.portal.app.adapter.notification.push.PushTag

data class DynamicStringTag(private val titleDynamicStringKey: String, private val idForPusher: Int) : PushTag {

    @Throws(JSONException::class)
    override fun convertToJSON(): JSONObject = JSONObject().apply {
        put(JSON_KEY_DYNAMIC_STRING_TITLE, titleDynamicStringKey)
        put(JSON_KEY_PUSHER_ID, idForPusher)
    }

    /**
     * Looked up on every call through a cache key built from the stored key and the current
     * resource Configuration, so the text can follow locale changes. A missing string yields "".
     */
    override fun getTitle(context: Context): String =
            ConfigProvider.from(context)
                    .getConfiguration()
                    .settings()
                    .getString(CacheKeyFactory.key(titleDynamicStringKey), context.getResources().getConfiguration()) ?: ""

    override fun getIdForPusher(): Int = idForPusher

    companion object {

        private const val JSON_KEY_DYNAMIC_STRING_TITLE: String = "dynamic_string_key_title"
        private const val JSON_KEY_PUSHER_ID: String = "pusher_id"

        /**
         * Throws JSONException if either key is absent or getInt cannot read the pusher id as an
         * integer.
         */
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): PushTag = DynamicStringTag(json.getString(JSON_KEY_DYNAMIC_STRING_TITLE), json.getInt(JSON_KEY_PUSHER_ID))
    }
}
