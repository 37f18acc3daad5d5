/*
 * Serves the support contact page: after the license check, a submitted form's email, phone and
 * query parameters are passed to the plugin handler, and a success message is queued. Without the
 * submit flag the page simply renders. A plugin exception shows its own message on the input view,
 * and other failures show a generic one.
 */
package com.lanvirio.oauth.jira.action;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.oauth.MoOAuthPluginException;
import com.lanvirio.oauth.jira.MoOAuthPluginHandler;
import com.lanvirio.oauth.jira.MoOAuthSettings;

import java.io.IOException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoOAuthContactUsAction extends JiraWebActionSupport {
	private static Log LOGGER = LogFactory.getLog(MoOAuthContactUsAction.class);

	private Boolean submitSupportQuery;
	private PluginLicenseManager pluginLicenseManager;
	private MoOAuthSettings settings;
	private MoOAuthPluginHandler pluginHandler;
	private I18nHelper i18nHelper;

	public MoOAuthContactUsAction(MoOAuthSettings settings, MoOAuthPluginHandler pluginHandler,
			final PluginLicenseManager pluginLicenseManager, I18nHelper i18nHelper) {
		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.pluginLicenseManager = pluginLicenseManager;
		this.i18nHelper = i18nHelper;
	}

	/**
	 * Adds the admin-privilege error only for a submitted query by a non-system-administrator; a
	 * plain page load adds nothing here.
	 */
	public void doValidation() {
		LOGGER.debug("Contact Action doValidate");
		if (!BooleanUtils.toBoolean(submitSupportQuery)) {
			return;
		}
		if (!isSystemAdministrator())
			addErrorMessageByKeyIfAbsent("oauth.error.config.admin.privilege");
	}

	@Override
	public String doExecute() throws Exception {
		try {
			// An unlicensed request is redirected and ends with no view name. If the redirect
			// throws IOException, the error is logged and processing continues as if licensed.
			if (!settings.isLicenseValid()) {
				try {
					getHttpResponse().sendRedirect(settings.getManageAddOnURL());
					return null;
				} catch (IOException e) {
					LOGGER.error("An error occurred while validating license", e);
				}
			}

			// The query fields are read straight from request parameters rather than bound fields,
			// so absent parameters arrive as null for the handler to deal with.
			if (BooleanUtils.toBoolean(submitSupportQuery)) {
				String email = getHttpRequest().getParameter("email");
				String phone = getHttpRequest().getParameter("phone");
				String query = getHttpRequest().getParameter("query");
				pluginHandler.submitSupportQuery(email, phone, query);
				// The success message is added only after submitSupportQuery returns; a thrown
				// exception skips it and goes to the input view.
				addMessageToResponse(i18nHelper.getText("oauth.success.submit.query"), "success", true, null);
			}
			return SUCCESS;
		} catch (MoOAuthPluginException e) {
			LOGGER.error("An error occurred while sending response", e);
			addErrorMessage(e.getMessage());
			return INPUT;
		} catch (Exception e) {
			LOGGER.error("An error occurred while saving your details", e);
			addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
			return INPUT;
		}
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

	public Boolean getSubmitSupportQuery() {
		return submitSupportQuery;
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

	public void setSubmitSupportQuery(Boolean submitSupportQuery) {
		this.submitSupportQuery = submitSupportQuery;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}
}
