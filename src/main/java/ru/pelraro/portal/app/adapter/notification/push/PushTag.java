package ru.pelraro.portal.app.adapter.notification.push;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kind of push the pusher tells apart by its id, with a title shown to the user; stored as JSON.
 */
public interface PushTag {

    JSONObject convertToJSON() throws JSONException;

    String getTitle(Context context);

    int getIdForPusher();
}
