// Stand-in for Jira's API (the host is not served by any registry): the running Jira's version.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {
    int[] getVersionNumbers();
}
