// Stand-in for Jira's API (the host is not served by any registry): Jira's checked JSON error.
package com.atlassian.jira.util.json;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }
}
