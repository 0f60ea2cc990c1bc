package org.zennovia.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores locally-cached data on zennovia.
 * Note that JsonData object should not contain any sensitive information, since encryption is not
 * currently applied.
 */
public class ZennoviaLocalStorage {

    public SharedPreferences prefs;

    public ZennoviaLocalStorage(Context context) {
        this.prefs = context.getSharedPreferences("zennovia_data", Context.MODE_PRIVATE);
    }

    /**
     * True only for an entry that is present, parseable, unexpired and has a non-null payload.
     */
    public boolean contains(String key) {
        return get(key) != null;
    }

    public void put(String key, JsonMappable value) {
        // A null time unit means the entry never expires.
        put(key, value, 0, null);
    }

    public void put(String key, JsonMappable value, long timeToLive, TimeUnit timeUnit) {
        // Stored as {createdAt, payload, timeToLive?} with timeToLive in milliseconds, e.g. 5
        // minutes is stored as 300000.
        JsonData wrapper = new JsonData()
                .put("createdAt", System.currentTimeMillis())
                .put("payload", value);
        if (timeUnit != null) {
            wrapper.put("timeToLive", timeUnit.toMillis(timeToLive));
        }
        // apply updates the in-memory value at once and writes to disk asynchronously.
        prefs.edit().putString(key, wrapper.toJson().toString()).apply();
    }

    /**
     * Gets the JSONObject stored under such key.
     * @param key such key to search.
     * @return returnd JsonData, if available, or null.
     */
    public JsonData get(String key) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }

        JsonData wrapper;
        try {
            wrapper = JsonData.fromJSON(new JSONObject(json));
        } catch (JSONException err) {
            // Unparseable stored text is treated as absent but left in place.
            return null;
        }

        if (wrapper.has("timeToLive")) {
            long createdAt = wrapper.getLong("createdAt");
            long timeToLive = wrapper.getLong("timeToLive");
            // Expired entries are removed on read, e.g. createdAt 1000 with timeToLive 500 counts
            // as expired after 1500.
            if (createdAt + timeToLive < System.currentTimeMillis()) {
                remove(key);
                return null;
            }
        }
        // The payload comes back as JsonData, not as the original JsonMappable type.
        return wrapper.get("payload");
    }

    public void remove(String key) {
        prefs.edit()
                .remove(key)
                .apply();
    }

    @SuppressLint("ApplySharedPref")
    public boolean clear() {
        // returns true if work is "really" done.
        return prefs.edit()
                .clear()
                .commit();
    }
}
