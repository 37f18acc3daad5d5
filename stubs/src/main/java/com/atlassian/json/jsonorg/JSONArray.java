// Stand-in for Jira's API (the host is not served by any registry): a JSON array handing on to
// org.json.
package com.atlassian.json.jsonorg;

public class JSONArray extends org.json.JSONArray {

    JSONArray(org.json.JSONArray source) {
        super(source);
    }

    @Override
    public Object get(int index) {
        return JSONObject.nested(JSONObject.call(() -> super.get(index)));
    }
}
