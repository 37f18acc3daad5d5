// Stand-in for UPM's API (not served by any registry): why a licence is not valid.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED
}
