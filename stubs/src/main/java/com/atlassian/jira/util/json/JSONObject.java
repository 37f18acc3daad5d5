// Stand-in for Jira's API (the host is not served by any registry): Jira's JSON object, handing on
// to org.json.
package com.atlassian.jira.util.json;

public class JSONObject {
    private final org.json.JSONObject json = new org.json.JSONObject();

    public JSONObject put(String key, Object value) throws JSONException {
        try {
            json.put(key, value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
