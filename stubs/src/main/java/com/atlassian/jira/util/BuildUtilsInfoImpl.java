// Stand-in for Jira's API (the host is not served by any registry): the version of this stand-in.
package com.atlassian.jira.util;

public class BuildUtilsInfoImpl implements BuildUtilsInfo {
    public int[] getVersionNumbers() {
        return new int[] {8, 20, 0};
    }
}
