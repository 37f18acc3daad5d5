// Stand-in for Jira's API (the host is not served by any registry): an application's key.
package com.atlassian.application.api;

public record ApplicationKey(String value) {
    public static ApplicationKey valueOf(String value) {
        return new ApplicationKey(value);
    }
}
