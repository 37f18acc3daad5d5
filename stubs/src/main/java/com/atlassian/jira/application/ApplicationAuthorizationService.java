// Stand-in for Jira's API (the host is not served by any registry): which applications are licensed.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;

public interface ApplicationAuthorizationService {
    boolean isApplicationInstalledAndLicensed(ApplicationKey key);
}
