// Stand-in for the plug-in framework's API (not served by any registry): the loaded plug-ins.
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);
}
