/*
 * Guards the license details page. With a valid stored license it renders its normal view;
 * otherwise it redirects the browser to the add-on management URL taken from settings. A plugin
 * exception becomes an error message on the input view, and any other failure shows a generic
 * message.
 */
package com.lanvirio.oauth.jira.action;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.oauth.MoOAuthPluginException;
import com.lanvirio.oauth.jira.MoOAuthPluginHandler;
import com.lanvirio.oauth.jira.MoOAuthSettings;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoLicenseDetailsAction extends JiraWebActionSupport
{
    private final Log LOGGER = LogFactory.getLog(MoLicenseDetailsAction.class);
    private PluginLicenseManager pluginLicenseManager;
    private MoOAuthSettings settings;
    private MoOAuthPluginHandler pluginHandler;

    /**
     * The license manager and plugin handler are only stored and exposed through getters; the
     * decision in doExecute reads settings alone.
     */
    public MoLicenseDetailsAction(MoOAuthSettings settings, MoOAuthPluginHandler pluginHandler, final PluginLicenseManager pluginLicenseManager) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public String doExecute() throws Exception{
        try{
            LOGGER.debug("License Details Action doExecute Submitted: ");
            // A valid license goes straight to SUCCESS; nothing is changed by this action.
            if(settings.isLicenseValid()){
                return SUCCESS;
            }else{
                try {
                    getHttpResponse().sendRedirect(settings.getManageAddOnURL());
                } catch (IOException e) {
                    // If the redirect cannot be sent, the page still renders its normal view
                    // instead of failing.
                    LOGGER.error("Exception occurred while checking license details",e);
                    return SUCCESS;
                }
            }
        } catch (MoOAuthPluginException e) {
            LOGGER.error("An error occurred while saving your details", e);
            addErrorMessage(e.getMessage());
            return INPUT;
        } catch (Exception e) {
            LOGGER.error("An error occurred while saving your details", e);
            addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
            return INPUT;
        }
        // Reached only after a successful redirect. No view name is returned, because sendRedirect
        // has already committed the response.
        return null;
    }

    public MoOAuthSettings getSettings() {
        return settings;
    }

    public void setSettings(final MoOAuthSettings settings) {
        this.settings = settings;
    }

    public void setPluginHandler(MoOAuthPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

	public MoOAuthPluginHandler getPluginHandler() {
		return pluginHandler;
	}

}
