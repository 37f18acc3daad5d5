// Stand-in for Jira's API (the host is not served by any registry): the count of billable users.
package com.atlassian.jira.license;

public interface LicenseCountService {
    int totalBillableUsers();
}
