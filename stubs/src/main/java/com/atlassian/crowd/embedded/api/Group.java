// Stand-in for Jira's API (the host is not served by any registry): a user group.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
