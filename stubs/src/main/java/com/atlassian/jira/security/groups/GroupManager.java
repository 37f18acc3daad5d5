// Stand-in for Jira's API (the host is not served by any registry): Jira's groups and memberships.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {
    Collection<Group> getAllGroups();

    boolean isUserInGroup(ApplicationUser user, String groupName);
}
