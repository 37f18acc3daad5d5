// Stand-in for UPM's API (not served by any registry): a licence contact.
package com.atlassian.upm.api.license.entity;

public interface Contact {
    String getEmail();
}
