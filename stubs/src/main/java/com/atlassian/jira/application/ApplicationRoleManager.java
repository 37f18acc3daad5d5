// Stand-in for Jira's API (the host is not served by any registry): the applications' default groups.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;

import java.util.Set;

public interface ApplicationRoleManager {
    Set<Group> getDefaultGroups(ApplicationKey key);
}
