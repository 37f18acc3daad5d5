// Stand-in for Jira's API (the host is not served by any registry): Jira's users.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    ApplicationUser getUserByName(String userName);
}
