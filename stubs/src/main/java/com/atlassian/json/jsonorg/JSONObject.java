// Stand-in for Jira's API (the host is not served by any registry): a JSON object handing on to
// org.json; nested values and errors come back as this package's types.
package com.atlassian.json.jsonorg;

import java.util.function.Supplier;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
    }

    public JSONObject(String source) {
        this(call(() -> new org.json.JSONObject(source)));
    }

    JSONObject(org.json.JSONObject source) {
        super(source, source.keySet().toArray(new String[0]));
    }

    @Override
    public Object get(String key) {
        return nested(call(() -> super.get(key)));
    }

    @Override
    public JSONObject optJSONObject(String key) {
        Object value = nested(opt(key));
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public JSONArray optJSONArray(String key) {
        Object value = nested(opt(key));
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    static Object nested(Object value) {
        if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    static <T> T call(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
