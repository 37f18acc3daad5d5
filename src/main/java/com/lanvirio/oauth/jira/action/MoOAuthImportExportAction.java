/*
 * Handles the configuration import page. doExecute redirects to the add-on management URL when the
 * license is invalid. When importFileSubmitted is set, it takes the uploaded multipart file field
 * "configFile" and passes it to MoOAuthPluginConfigurationsHandler.importConfigurations. Import
 * failures are turned into error messages inside handleUploadConfigurations, so doExecute returns
 * "success" for them too; only an exception raised outside that method, such as from the license
 * check, leads to "input". pluginHandler is stored and exposed through accessors but not called by
 * this code.
 */
package com.lanvirio.oauth.jira.action;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.json.jsonorg.JSONException;
import com.lanvirio.oauth.MoOAuthPluginException;
import com.lanvirio.oauth.jira.MoOAuthPluginConfigurationsHandler;
import com.lanvirio.oauth.jira.MoOAuthPluginHandler;
import com.lanvirio.oauth.jira.MoOAuthSettings;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * Action for performing the import export of the stored configuration for OAuth
 */
public class MoOAuthImportExportAction extends JiraWebActionSupport {

    private static Log LOGGER = LogFactory.getLog(MoOAuthImportExportAction.class);
    private MoOAuthPluginConfigurationsHandler pluginConfigurationsHandler;
    private MoOAuthSettings settings;
    private MoOAuthPluginHandler pluginHandler;
    /**
     * Set from the request; only a true value triggers an import.
     */
    private Boolean importFileSubmitted;

    public MoOAuthImportExportAction(MoOAuthPluginConfigurationsHandler pluginConfigurationsHandler,
                                     MoOAuthSettings settings, MoOAuthPluginHandler pluginHandler) {
        this.pluginConfigurationsHandler = pluginConfigurationsHandler;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
    }

    /**
     * Checks the license and imports the uploaded configuration when submitted
     */
    protected String doExecute() throws Exception {
        LOGGER.info("MoOAuthImportExportAction: doExecute called.");
        try {
            // Returning null after the redirect stops any view from rendering; an IOException
            // while redirecting is logged and the request continues as if licensed.
            if (!settings.isLicenseValid()) {
                try {
                    getHttpResponse().sendRedirect(settings.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    LOGGER.error("No valid License found", e);
                }
            }
            /**
             * Import configuration when user uploads it
             */
            if (BooleanUtils.toBoolean(importFileSubmitted)) {
                handleUploadConfigurations();
            }

            return "success";
        } catch(MoOAuthPluginException e) {
            LOGGER.error("An error occurred while saving details", e);
            addErrorMessage(e.getMessage());
            return "input";
        } catch(Exception e) {
            LOGGER.error("An error occurred while saving details", e);
            addErrorMessage(e.getMessage());
            return "input";
        }

    }

    /**
     * Imports configurations in the file to JIRA OAuth plugin
     */
    private void handleUploadConfigurations() {
        LOGGER.debug("handleUploadConfigurations called");
        try {
            MultiPartRequestWrapper wrapper = ServletActionContext.getMultiPartRequest();
            // A request without the file field raises a plugin exception, which the catch below
            // turns into the message it carries.
            if(wrapper.getFile("configFile") == null) {
                String error = "An error occurred while importing configurations. Please make sure you have selected valid configurations file";
                throw new MoOAuthPluginException(MoOAuthPluginException.PluginErrorCode.SAVING_DETAILS, error, new Throwable());
            }
            File configFile = wrapper.getFile("configFile");
            // Parse or read failures surface as JSONException or IOException and are mapped to the
            // catches below, so the success message is added only after a complete import.
            pluginConfigurationsHandler.importConfigurations(configFile);

            addMessageToResponse("Configurations Imported Successfully", "success", true, null);
        } catch (IOException e) {
            LOGGER.error("An error occurred while importing configurations.", e);
            addErrorMessage("An error occurred while importing configurations. Please make sure you have selected valid configurations file");
        } catch (MoOAuthPluginException e) {
            LOGGER.error("An error occurred while importing configurations", e);
            addErrorMessage(e.getMessage());
        } catch (JSONException e) {
            LOGGER.error("An error occurred. Please make sure you have selected valid configurations file", e);
            addErrorMessage("An error occurred. Please make sure you have selected valid configurations file");
        } catch (Exception e) {
            addErrorMessage("An error occurred while importing the configurations");
            LOGGER.error("An error occurred while importing the configurations", e);
        }
    }

    public MoOAuthPluginConfigurationsHandler getPluginConfigurationsHandler() {
        return pluginConfigurationsHandler;
    }

    public void setPluginConfigurationsHandler(MoOAuthPluginConfigurationsHandler pluginConfigurationsHandler) {
        this.pluginConfigurationsHandler = pluginConfigurationsHandler;
    }

    public MoOAuthSettings getSettings() {
        return settings;
    }

    public void setSettings(MoOAuthSettings settings) {
        this.settings = settings;
    }

    public MoOAuthPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoOAuthPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }


    public Boolean getImportFileSubmitted() {
        return importFileSubmitted;
    }

    public void setImportFileSubmitted(Boolean importFileSubmitted) {
        this.importFileSubmitted = importFileSubmitted;
    }
}
