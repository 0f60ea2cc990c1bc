/*
 * Mutable string-keyed map that serves as the SDK's JSON model. fromJsonValue recursively turns
 * org.json trees into JsonData and List values. toJsonObject goes the other way through
 * toJsonCompatible, which turns nested JsonMappable, Collection and Map values back into
 * JSONObject and JSONArray. The put and maybePut builders return the same instance so calls can
 * chain, and maybePut skips null values. The typed getters coerce numbers and numeric strings and
 * throw ClassCastException for anything else.
 */
package org.zennovia.sdk.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonData implements JsonMappable {

    public Map<String, Object> data;

    public static JsonData fromJSON(JSONObject org) {
        // A JSONObject input always comes back as JsonData, so the cast holds; a null input
        // returns null.
        return (JsonData) fromJsonValue(org);
    }

    public static Object fromJsonValue(Object value) {
        if (value instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) value;
            JsonData data = new JsonData();
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                String key = iter.next();
                // JSONObject.NULL values pass through unchanged as that sentinel object, not as
                // Java null.
                data.put(key, fromJsonValue(jsonObject.opt(key)));
            }
            return data;
        }
        if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            List<Object> list = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(fromJsonValue(jsonArray.opt(i)));
            }
            return list;
        }
        // Scalars such as strings, numbers, booleans and JSONObject.NULL are returned as they are.
        return value;
    }

    public JsonData() {
        data = new HashMap<>();
    }

    public JsonData(Map<String, ?> original) {
        // The map itself is copied, so later puts don't touch the caller's map, but nested values
        // are shared.
        this.data = new HashMap<>(original);
    }

    public JsonData put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    /**
     * Chosen when the argument's static type is JsonMappable, and it stores the converted
     * JsonData. The argument must be non-null; use maybePut for optional values.
     */
    public JsonData put(String key, JsonMappable mappable) {
        data.put(key, mappable.toJson());
        return this;
    }

    public JsonData maybePut(String key, @Nullable Object value) {
        if (value != null) {
            data.put(key, value);
        }
        return this;
    }

    public JsonData maybePut(String key, @Nullable JsonMappable mappable) {
        if (mappable != null) {
            data.put(key, mappable.toJson());
        }
        return this;
    }

    @Nullable
    public <T> T get(String key) {
        // Unchecked cast: if T is wrong, the ClassCastException surfaces at the caller's
        // assignment, not here.
        return (T) data.get(key);
    }

    @Nullable
    public String getString(String key) {
        Object tmp;
        // Any non-null value is rendered with toString, so 42L becomes "42".
        return (tmp = data.get(key)) != null ? tmp.toString() : null;
    }

    @NonNull
    public Long getLong(String key) {
        Object tmp;
        // Other Numbers are truncated by longValue, so 3.9 gives 3. Strings are parsed as double
        // and then cast, so "12.7" gives 12. A missing key or an unparseable string falls through
        // to the ClassCastException.
        if ((tmp = data.get(key)) instanceof Long) {
            return (Long) tmp;
        } else if (tmp instanceof Number) {
            return ((Number) tmp).longValue();
        } else if (tmp instanceof String) {
            try {
                return (long) Double.parseDouble((String) tmp);
            } catch (NumberFormatException ignored) {
            }
        }
        throw new ClassCastException(key + " is not long.");
    }

    @NonNull
    public Integer getInt(String key) {
        Object tmp;
        // Same coercion as getLong, but intValue narrows: a stored Long of 4294967297 yields 1.
        if ((tmp = data.get(key)) instanceof Integer) {
            return (Integer) tmp;
        } else if (tmp instanceof Number) {
            return ((Number) tmp).intValue();
        } else if (tmp instanceof String) {
            try {
                return (int) Double.parseDouble((String) tmp);
            } catch (NumberFormatException ignored) {
            }
        }
        throw new ClassCastException(key + " is not int.");
    }

    public boolean has(String key) {
        return data.containsKey(key);
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    /**
     * Values are cast without conversion, and keys already present in other are overwritten.
     */
    public <T> void copyToMap(Map<String, T> other) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
          other.put(entry.getKey(), (T) entry.getValue());
        }
    }

    public JSONObject toJsonObject() {
        JSONObject jsonData = new JSONObject();
        // Each value is converted by toJsonCompatible. An entry whose put throws JSONException,
        // such as a NaN or infinite double, is silently left out.
        for (String key : data.keySet()) {
            Object value = get(key);
            try {
                jsonData.put(key, toJsonCompatible(value));
            } catch (JSONException ignored) {
            }
        }
        return jsonData;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

    @Override
    public JsonData toJson() {
        // Already in JSON form, so it returns itself rather than a copy.
        return this;
    }

    public final Object toJsonCompatible(Object value) {
        // JsonMappable is checked first, so nested JsonData becomes a JSONObject recursively.
        // Collections become JSONArray with each element converted recursively. A plain Map goes
        // to JSONObject's Map constructor instead of being converted by this method.
        if (value instanceof JsonMappable) {
            return ((JsonMappable) value).toJson().toJsonObject();
        } else if (value instanceof Collection) {
            Collection<Object> collection = (Collection<Object>) value;
            JSONArray jsonArray = new JSONArray();
            for (Object v : collection) {
                jsonArray.put(toJsonCompatible(v));
            }
            return jsonArray;
        } else if (value instanceof Map) {
            return new JSONObject((Map) value);
        }
        return value;
    }
}
