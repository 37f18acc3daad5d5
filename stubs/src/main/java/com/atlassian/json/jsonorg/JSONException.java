// Stand-in for Jira's API (the host is not served by any registry): the unchecked JSON error.
package com.atlassian.json.jsonorg;

public class JSONException extends org.json.JSONException {
    public JSONException(String message) {
        super(message);
    }
}
