// Stand-in for SAL's API (not served by any registry): where the settings come from.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
