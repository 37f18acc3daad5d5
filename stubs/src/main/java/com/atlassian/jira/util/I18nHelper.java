// Stand-in for Jira's API (the host is not served by any registry): texts by key.
package com.atlassian.jira.util;

public interface I18nHelper {
    String getText(String key);
}
