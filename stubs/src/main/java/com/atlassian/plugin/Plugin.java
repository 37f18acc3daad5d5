// Stand-in for the plug-in framework's API (not served by any registry): a loaded plug-in.
package com.atlassian.plugin;

public interface Plugin {
    String getName();

    PluginInformation getPluginInformation();
}
