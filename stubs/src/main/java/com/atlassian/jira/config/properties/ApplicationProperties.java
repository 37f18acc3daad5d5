// Stand-in for Jira's API (the host is not served by any registry): Jira's own settings.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);
}
