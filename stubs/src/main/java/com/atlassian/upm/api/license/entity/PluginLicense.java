// Stand-in for UPM's API (not served by any registry): an installed licence.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    boolean isValid();

    Option<LicenseError> getError();

    boolean isEvaluation();

    boolean isSubscription();

    Option<Integer> getEdition();

    Iterable<Contact> getContacts();
}
