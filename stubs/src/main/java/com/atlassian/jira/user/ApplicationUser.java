// Stand-in for Jira's API (the host is not served by any registry): a Jira user.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getName();

    String getEmailAddress();
}
