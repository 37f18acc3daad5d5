/*
 * Backs a Jira web action for a page that lists the configured OAuth providers and saves a
 * domain-mapping setting with one domain entry per provider. The form values domainsSubmitted,
 * domains and useDomainMapping arrive through the setters. doValidation checks them first.
 * doExecute then checks the license, sends the user to oauth.configure.jspa when no provider
 * exists, and either saves the mapping or turns status and operation query parameters into
 * messages. Every path that renders the page ends in initializeOauthListConfig, which reloads the
 * provider list, the provider map and the saved domain settings from MoOAuthSettings for the view
 * to read through the getters.
 */
package com.lanvirio.oauth.jira.action;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.oauth.MoOAuthPluginException;
import com.lanvirio.oauth.jira.MoOAuthManager;
import com.lanvirio.oauth.jira.MoOAuthPluginHandler;
import com.lanvirio.oauth.jira.MoOAuthSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoOAuthListOAuthAction extends JiraWebActionSupport {
	
	private static Log LOGGER = LogFactory.getLog(MoOAuthListOAuthAction.class);
	private MoOAuthSettings settings;
	private MoOAuthPluginHandler pluginHandler;
	private I18nHelper i18nHelper;
	private PluginLicenseManager pluginLicenseManager;
	/**
	 * Provider list and map read from settings, replaced by initializeOauthListConfig on every
	 * render path, so values put in through the setters do not last past the request.
	 */
	private ArrayList<String> idpList;
	private HashMap<String, String> idpMap;	
	/**
	 * Set from the form; only a true value makes doValidation check the domains and doExecute save
	 * them, and BooleanUtils treats null as false.
	 */
	private Boolean domainsSubmitted;
	/**
	 * Submitted domains, one per provider when mapping is on; domainsList instead holds the saved
	 * domains read back from settings for display.
	 */
	private String[] domains;
	private List<String> domainsList;
	/**
	 * Holds the submitted checkbox value during validation and saving, then is overwritten with
	 * the saved setting by initializeOauthListConfig.
	 */
	private Boolean useDomainMapping;
    /**
     * Taken from settings, but forced to false unless the request's referer ends in upm.
     */
    private Boolean showRestApiMsg;

	/**
	 * The license check itself goes through settings; pluginLicenseManager is only stored and
	 * exposed through its getter.
	 */
	public MoOAuthListOAuthAction(MoOAuthSettings settings,
			MoOAuthPluginHandler pluginHandler,
			I18nHelper i18nHelper,
			PluginLicenseManager pluginLicenseManager) {
		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.i18nHelper = i18nHelper;
		this.pluginLicenseManager = pluginLicenseManager;
	}


	/**
	 * Runs only when domainsSubmitted is true, and the else-if chain reports just the first
	 * failing check: the handler's mapping check, then more than one provider when mapping is on,
	 * then isValidDomainEntered, then one domain per provider. Example: with three providers,
	 * mapping on and two domains that pass the handler checks, the first three checks pass and the
	 * count check adds its error because 2 != 3.
	 */
	@Override
	protected void doValidation() {
		LOGGER.info("Validating IdP List and Domain Mapping");
		Boolean error = false;
		if (BooleanUtils.toBoolean(domainsSubmitted)) {
			if (!pluginHandler.isValidDomainMapping(domains, useDomainMapping)) {
				addErrorMessageByKeyIfAbsent("oauth.error.config.domains.empty");
				error = true;
			} else if (BooleanUtils.toBoolean(useDomainMapping) && settings.getIdPList().size() <= 1) {
				addErrorMessageByKeyIfAbsent("You must have more than ONE application for domain mapping to work.");
				error = true;
			} else if (!(BooleanUtils.toBoolean(pluginHandler.isValidDomainEntered(domains, BooleanUtils.toBoolean(useDomainMapping))))) {
				addErrorMessageByKeyIfAbsent("Invalid domain entered. Please enter valid domain.");
				error = true;
			}
			
			// check if domain mapping checked then domains must equal to count of idp
			else if (BooleanUtils.toBoolean(useDomainMapping) && domains.length != settings.getIdPList().size()) {
				addErrorMessageByKeyIfAbsent("You must add domains for all the applications");
				error = true;
			}
		}

		// On errors the framework shows the input view without running doExecute, so the lists the
		// page needs are loaded here instead.
		if (BooleanUtils.toBoolean(error)) {
			initializeOauthListConfig();
			return;
		}
		
	}
	
	/**
	 * Returns null after a redirect so that no view renders, success after a save or a plain load,
	 * and input after any exception, with the error shown on the redisplayed list.
	 */
	@Override
	public String doExecute() throws Exception {
		try {
			if(!settings.isLicenseValid()) {
				try {
					// If sending the redirect throws IOException, the error is logged and the page
					// is still built below despite the invalid license.
					this.getHttpResponse().sendRedirect(settings.getManageAddOnURL());
					return null;
				} catch(IOException e) {
					LOGGER.error("An error occurred while checking license", e);
				}
			}
			LOGGER.debug("List OAuth Configuration Action doExecute");
			String referer = getHttpRequest().getHeader("referer");
			this.showRestApiMsg = settings.getShowRestApiMsg();
			// StringUtils.endsWith returns false for a null referer, so a request without that
			// header never shows the REST API message.
			if(!StringUtils.endsWith(referer, "upm")) {
				this.showRestApiMsg = false;
			}
			this.idpMap = settings.getIdpMap();
			this.idpList = settings.getIdPList();
			
			// With no provider there is nothing to list or map, so the user goes to the configure
			// page and nothing is saved.
			if(idpList.isEmpty()) {
				MoOAuthManager.httpRedirect(getHttpResponse(), "oauth.configure.jspa");
				return null;
			}
			if (BooleanUtils.toBoolean(domainsSubmitted)) {	
				// Domains reach this point only after doValidation has passed;
				// initializeOauthListConfig below then reads the saved values back.
				pluginHandler.saveListIDPConfigurations(domains, BooleanUtils.toBoolean(useDomainMapping));
				this.addMessageToResponse(i18nHelper.getText("oauth.success.config"), "success", true, null);

			} else {

				// For a delete operation the statuses success, empty and missing each add a
				// message; for any other operation success and duplicate do; a blank or unknown
				// status adds nothing.
				String status = getHttpRequest().getParameter("status");
				String operation = getHttpRequest().getParameter("operation");
				if(StringUtils.isNotBlank(operation) && operation.equals("delete")){
					if (StringUtils.isNotBlank(status)) {
						if (status.equals("success")) {
							this.addMessageToResponse("OAuth Provider deleted successfully", "success", true, null);
						} else if (status.equals("empty")) {
							this.addErrorMessage("OAuth Provider ID received was empty");
						} else if (status.equals("missing")) {
							this.addErrorMessage("OAuth Provider does not exist");
						}
					}
				}else{
					if (StringUtils.isNotBlank(status)) {
						if (status.equals("success")) {
							this.addMessageToResponse(i18nHelper.getText("oauth.success.config"), "success", true, null);
						} else if (status.equals("duplicate")) {
							this.addErrorMessage("OAuth Provider already exists. OAuth Provider Names must be unique.");
						}
					}
				}

			}
			// Reloads after saving so the page shows what settings now hold rather than the raw
			// form input.
			initializeOauthListConfig();
		} catch (MoOAuthPluginException e) {
			LOGGER.error("An error occurred while initializing Oauth List configuration", e);
			initializeOauthListConfig();
			this.addErrorMessage(e.getMessage());
			return "input";
		} catch (Exception e) {
			LOGGER.error("An error occurred while saving your details", e);
			initializeOauthListConfig();
			this.addErrorMessage("An error occurred while saving your details. Please check logs for more info.");
			return "input";
		}

		
		return "success";
	}

	/**
	 * Refreshes the four view fields from settings; this overwrites the submitted
	 * useDomainMapping, so any code that needs the form value must read it before this call.
	 */
	private void initializeOauthListConfig(){
		this.idpMap = settings.getIdpMap();
		this.idpList = settings.getIdPList();
		this.domainsList = settings.getDomains();
		this.useDomainMapping = settings.getUseDomainMapping();
	}


	/**
	 * @return the settings
	 */
	public MoOAuthSettings getSettings() {
		return settings;
	}
	/**
	 * @param settings the settings to set
	 */
	public void setSettings(MoOAuthSettings settings) {
		this.settings = settings;
	}
	/**
	 * @return the pluginHandler
	 */
	public MoOAuthPluginHandler getPluginHandler() {
		return pluginHandler;
	}
	/**
	 * @param pluginHandler the pluginHandler to set
	 */
	public void setPluginHandler(MoOAuthPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}
	/**
	 * @return the i18nHelper
	 */
	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}
	/**
	 * @param i18nHelper the i18nHelper to set
	 */
	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}
	/**
	 * @return the pluginLicenseManager
	 */
	public PluginLicenseManager getPluginLicenseManager() {
		return pluginLicenseManager;
	}
	/**
	 * @param pluginLicenseManager the pluginLicenseManager to set
	 */
	public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}


	public ArrayList<String> getIdpList() {
		return idpList;
	}

	public void setIdpList(ArrayList<String> idpList) {
		this.idpList = idpList;
	}

	public HashMap<String, String> getIdpMap() {
		return idpMap;
	}

	public void setIdpMap(HashMap<String, String> idpMap) {
		this.idpMap = idpMap;
	}


	public Boolean getDomainsSubmitted() {
		return domainsSubmitted;
	}


	public void setDomainsSubmitted(Boolean domainsSubmitted) {
		this.domainsSubmitted = domainsSubmitted;
	}


	public String[] getDomains() {
		return domains;
	}


	public void setDomains(String[] domains) {
		this.domains = domains;
	}


	public List<String> getDomainsList() {
		return domainsList;
	}


	public void setDomainsList(List<String> domainsList) {
		this.domainsList = domainsList;
	}


	public Boolean getUseDomainMapping() {
		return useDomainMapping;
	}

	
	public void setUseDomainMapping(Boolean useDomainMapping) {
		this.useDomainMapping = useDomainMapping;
	}

	public Boolean getShowRestApiMsg() {
		return showRestApiMsg;
	}

	public void setShowRestApiMsg(Boolean showRestApiMsg) {
		this.showRestApiMsg = showRestApiMsg;
	}
}
