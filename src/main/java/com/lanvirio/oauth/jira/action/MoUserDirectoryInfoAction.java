/*
 * Jira web action whose only logic is a license gate: with an invalid license it redirects to the
 * add-on management URL and renders nothing, otherwise it renders the success view.
 */
package com.lanvirio.oauth.jira.action;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.lanvirio.oauth.jira.MoOAuthSettings;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoUserDirectoryInfoAction extends JiraWebActionSupport {

    private static Log LOGGER = LogFactory.getLog(MoUserDirectoryInfoAction.class);
    private MoOAuthSettings settings;

    public MoUserDirectoryInfoAction(MoOAuthSettings settings) {
        this.settings = settings;
    }

    @Override
    protected String doExecute() throws Exception {
        LOGGER.info("MoUserDirectoryInfoAction: doExecute called.");

        //check for valid license
        if(!settings.isLicenseValid()) {
            try {
                this.getHttpResponse().sendRedirect(settings.getManageAddOnURL());
                return null;
            } catch (IOException e) {
                LOGGER.error("No valid License found", e);
                return "success";
            }
        }
        return "success";
    }

    public MoOAuthSettings getSettings() {
        return settings;
    }

    public void setSettings(MoOAuthSettings settings) {
        this.settings = settings;
    }
}
