/*
 * Shows and saves how user profile values (username, email, names, language, custom keys) are read
 * from an identity provider's attributes. A GET without the submitted flag only loads values into
 * the form. A submission first gathers indexed custom key/value request parameters, validates the
 * bound fields, then saves everything for one IdP id through the plugin handler. Either way, the
 * action then picks which IdP to show and copies that IdP's stored config, or the global defaults,
 * back into the fields that the page reads through the getters.
 */
package com.lanvirio.oauth.jira.action;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.oauth.MoOAuthPluginException;
import com.lanvirio.oauth.jira.MoOAuthPluginHandler;
import com.lanvirio.oauth.jira.MoOAuthSettings;
import com.lanvirio.oauth.jira.dto.MoIDPConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoOAuthAttributeMappingAction extends JiraWebActionSupport {

	private static Log LOGGER = LogFactory.getLog(MoOAuthAttributeMappingAction.class);

	private MoOAuthSettings settings;
	private PluginLicenseManager pluginLicenseManager;
	private I18nHelper i18nHelper;

	/**
	 * Bound from the form. When true, doExecute saves before reloading; when false or null, the
	 * request only displays.
	 */
	private Boolean attributeMappingSubmitted;
	private String usernameAttributeOauth;
	private String emailAttributeOauth;
	private Boolean regexPatternEnabledOauth;
	private String regexPatternOauth;
	/**
	 * Start as empty strings so the trim calls in doExecute have a value when the form leaves
	 * these fields out.
	 */
	private String fullNameAttributeOauth = "";
	private String firstNameAttributeOauth = "";
	private String lastNameAttributeOauth = "";
	private Boolean useSeparateNameAttributesOauth;
	private Boolean keepExistingUserAttributesOauth;
	private String loginUserAttributeOauth;
	private Boolean enableLanguageMapping;
	private String languageMap;
	private String languageMapping;
	private Map<String, String> customAttributeMapping;
	/**
	 * Cache filled from settings on every getIdpMap call; the setter's value is overwritten the
	 * next time it is read.
	 */
	private HashMap<String, String> idpMap;
	private String idpID;
	/**
	 * Bound and exposed for the page; doExecute never reads it.
	 */
	private Boolean amIdpChanged;
	private String idpName;
	private MoOAuthPluginHandler pluginHandler;

	public MoOAuthAttributeMappingAction(MoOAuthSettings settings, MoOAuthPluginHandler pluginHandler,
			PluginLicenseManager pluginLicenseManager, I18nHelper i18nHelper) {
		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.pluginLicenseManager = pluginLicenseManager;
		this.i18nHelper = i18nHelper;
	}

	/**
	 * Returns true when saving must be skipped. It does not stop at the first problem, so all
	 * applicable messages are added in one pass, each only if not already present.
	 */
	public Boolean validation() {
		LOGGER.debug("Attribute Mapping Configuration Action doValidate");
		Boolean error = false;
		// An unsubmitted form counts as an error, so this method cannot approve a plain page load.
		if (!BooleanUtils.toBoolean(attributeMappingSubmitted)) {
			error = true;
		}
		if (!isSystemAdministrator()) {
			error = true;
			addErrorMessageByKeyIfAbsent("oauth.error.config.admin.privilege");
		}
		if (StringUtils.isEmpty(usernameAttributeOauth)) {
			error = true;
			addErrorMessageByKeyIfAbsent("Username cannot be empty.");
		}
		// Email becomes required only when the login attribute ends with "email", case ignored,
		// e.g. "Email" or "userEmail"; a null login attribute does not match.
		if (StringUtils.endsWithIgnoreCase(loginUserAttributeOauth, "email")
				&& StringUtils.isEmpty(emailAttributeOauth)) {
			error = true;
			addErrorMessageByKeyIfAbsent("Email cannot be empty.");
		}
		// The pattern is checked only when regex handling is enabled. A blank pattern adds its own
		// message, and compiling still runs, so a malformed pattern also reports a syntax error.
		if (BooleanUtils.toBoolean(regexPatternEnabledOauth)){
			LOGGER.info("Validating Regular Expression.........");
			if(StringUtils.isBlank(regexPatternOauth)) {
				error = true;
				addErrorMessageByKeyIfAbsent("Please add Regular Expresion");
			}
			try{
				Pattern.compile(regexPatternOauth);
				LOGGER.info("Regular pattern is validated");
			}catch(PatternSyntaxException exception){
				    error = true;
					LOGGER.error("Invalid Regular Expression");
					addErrorMessageByKeyIfAbsent("Regular expression is not valid");
			}
		}
		return error;
	}

	@Override
	public String doExecute() throws Exception {
		try {
			// An unlicensed request is redirected and ends with no view name. If the redirect
			// throws IOException, the error is logged and the request carries on as if licensed.
			if (!settings.isLicenseValid()) {
				try {
					getHttpResponse().sendRedirect(settings.getManageAddOnURL());
					return null;
				} catch (IOException e) {
					LOGGER.error("An error occurred while validating license .", e);
				}
			}

			if (BooleanUtils.toBoolean(attributeMappingSubmitted)) {
               // The row count comes from a hidden parameter; missing or blank means 0 rows.
               // Non-numeric text throws NumberFormatException, which the generic catch turns into
               // the "An error occurred." message.
               int totalNumberOfRoles = Integer
                        .parseInt(StringUtils.defaultIfBlank(request.getParameter("totalNumberOfRoles"), "0"));
				HashMap<String, String> customAttributeMapping = new HashMap<String, String>();
				String key = StringUtils.EMPTY;
				String value = StringUtils.EMPTY;
				// Reads rows 0..count-1. For example, with count 2, userAttrKey[0]=" dept " and
				// userAttrValue[0]="department", the map gets dept -> department. A row missing
				// either side is skipped, and a repeated trimmed key keeps the later row's value.
				for (int i = 0; i < totalNumberOfRoles; i++) {
					key = getHttpRequest().getParameter("userAttrKey[" + i + "]");
					value = getHttpRequest().getParameter("userAttrValue[" + i + "]");

					if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
						customAttributeMapping.put(key.trim(), value.trim());
					}
				}

				// Validation runs after the custom rows are collected, but it checks only the
				// bound fields, so custom rows never cause an error.
				Boolean error = validation();
				if (!error) {
					// A submission without a chosen IdP is saved under this fixed default id.
					// Because idpID is then no longer blank, the selection block below is skipped
					// and the saved entry is reloaded.
					if(StringUtils.isBlank(this.idpID)){
						this.idpID = "lanvirio.oauth.DEFAULT_IDP_ID";
					}
					// The mapping is passed by argument order, so the order of these parameters
					// must match saveAttributeMapping. Text fields are trimmed, while the regex,
					// login attribute and language values are passed unchanged.
					pluginHandler.saveAttributeMapping(idpID, this.usernameAttributeOauth.trim(),
							this.emailAttributeOauth.trim(), this.regexPatternOauth, this.regexPatternEnabledOauth,
							this.fullNameAttributeOauth.trim(), this.useSeparateNameAttributesOauth,
							this.firstNameAttributeOauth.trim(), this.lastNameAttributeOauth.trim(),
							this.keepExistingUserAttributesOauth, this.loginUserAttributeOauth,
							this.enableLanguageMapping, this.languageMap, this.languageMapping, customAttributeMapping);

					addMessageToResponse(i18nHelper.getText("oauth.success.config"), "success", true, null);
				}
			}

			// With no IdP chosen: use the first id from the IdP list if any IdP exists. Otherwise,
			// if a client ID and secret are both set in settings, create a random id and pass it
			// to replaceOldSettingsWithNew before loading it. Otherwise show a form built from the
			// global settings.
			if (StringUtils.isBlank(this.idpID)) {
				if(!settings.getIdpMap().isEmpty()){
					this.idpID = settings.getIdPList().get(0);
				}else if(StringUtils.isNotBlank(settings.getClientID()) && StringUtils.isNotBlank(settings.getClientSecret())){
					this.idpID = UUID.randomUUID().toString();
					pluginHandler.replaceOldSettingsWithNew(this.idpID);
				}else{
					// No IdP exists to load, so the fields are filled from settings and no id is
					// created.
					initializeNewForm();
					return SUCCESS;
				}
			}
			// Runs after every successful save too, so the page shows values as stored rather than
			// as typed.
			initializeOAuthConfig();
			return SUCCESS;

		} catch (MoOAuthPluginException e) {
			LOGGER.error("An error occurred  while initializing oauth configuration.", e);
			addErrorMessage(e.getMessage());
			return INPUT;
		} catch (Exception e) {
			LOGGER.error("An error occurred  while initializing oauth configuration.", e);
			addErrorMessage("An error occurred.");
			return INPUT;
		}
	}

	/**
	 * Copies one IdP's stored mapping into the form fields; this.idpID must already be set by
	 * doExecute.
	 */
	private void initializeOAuthConfig() {
		MoIDPConfig idpConfig = pluginHandler.constructIdpConfigObject(this.idpID);

		idpName = idpConfig.getCustomAppName();
		usernameAttributeOauth = idpConfig.getUsernameAttribute();
		emailAttributeOauth = idpConfig.getEmailAttribute();
		regexPatternOauth = idpConfig.getRegexPattern();
		regexPatternEnabledOauth = idpConfig.getRegexPatternEnabled();
		fullNameAttributeOauth = idpConfig.getFullNameAttribute();
		useSeparateNameAttributesOauth = idpConfig.getUseSeparateNameAttributes();
		firstNameAttributeOauth = idpConfig.getFirstNameAttribute();
		lastNameAttributeOauth = idpConfig.getLastNameAttribute();
		// A stored null means keep existing user attributes, so the checkbox defaults to on.
		keepExistingUserAttributesOauth= BooleanUtils.toBooleanDefaultIfNull(idpConfig.getKeepExistingUserAttributesOauth(), Boolean.TRUE);
		loginUserAttributeOauth = idpConfig.getLoginUserAttributeOauth();
		enableLanguageMapping = idpConfig.getEnableLanguageMapping();
		languageMap = idpConfig.getLanguageMap();
		languageMapping = idpConfig.getLanguageMapping();
		// Copied into a TreeMap so custom attributes are held sorted by key, e.g. "dept" before
		// "team".
		customAttributeMapping = new TreeMap<>(idpConfig.getCustomAttributeMapping());
	}

	/**
	 * Fallback when no IdP exists. It uses the same field assignments and defaults as
	 * initializeOAuthConfig, but takes values from the global settings.
	 */
	private void initializeNewForm(){
		usernameAttributeOauth = settings.getUsernameAttribute();
		emailAttributeOauth = settings.getEmailAttribute();
		regexPatternOauth = settings.getRegexPattern();
		regexPatternEnabledOauth = settings.getRegexPatternEnabled();
		fullNameAttributeOauth = settings.getFullNameAttribute();
		useSeparateNameAttributesOauth = settings.getUseSeparateNameAttributes();
		firstNameAttributeOauth = settings.getFirstNameAttribute();
		lastNameAttributeOauth = settings.getLastNameAttribute();
		keepExistingUserAttributesOauth = BooleanUtils.toBooleanDefaultIfNull(settings.getKeepExistingUserAttributesOauth(), Boolean.TRUE);
		loginUserAttributeOauth = settings.getLoginUserAttributeOauth();
		enableLanguageMapping = settings.getEnableLanguageMapping();
		languageMap = settings.getLanguageMap();
		languageMapping = settings.getLanguageMapping();
		customAttributeMapping = new TreeMap<>(settings.getCustomAttributeMapping());

	}

	public Boolean getAttributeMappingSubmitted() {
		return attributeMappingSubmitted;
	}

	public void setAttributeMappingSubmitted(Boolean attributeMappingSubmitted) {
		this.attributeMappingSubmitted = attributeMappingSubmitted;
	}

	public String getUsernameAttributeOauth() {
		return usernameAttributeOauth;
	}

	public void setUsernameAttributeOauth(String usernameAttributeOauth) {
		this.usernameAttributeOauth = usernameAttributeOauth;
	}

	public String getEmailAttributeOauth() {
		return emailAttributeOauth;
	}

	public void setEmailAttributeOauth(String emailAttributeOauth) {
		this.emailAttributeOauth = emailAttributeOauth;
	}

	public Boolean getRegexPatternEnabledOauth() {
		return regexPatternEnabledOauth;
	}

	public void setRegexPatternEnabledOauth(Boolean regexPatternEnabledOauth) {
		this.regexPatternEnabledOauth = regexPatternEnabledOauth;
	}

	public String getRegexPatternOauth() {
		return regexPatternOauth;
	}

	public void setRegexPatternOauth(String regexPatternOauth) {
		this.regexPatternOauth = regexPatternOauth;
	}

	public String getFullNameAttributeOauth() {
		return fullNameAttributeOauth;
	}

	public void setFullNameAttributeOauth(String fullNameAttributeOauth) {
		this.fullNameAttributeOauth = fullNameAttributeOauth;
	}

	public String getFirstNameAttributeOauth() {
		return firstNameAttributeOauth;
	}

	public void setFirstNameAttributeOauth(String firstNameAttributeOauth) {
		this.firstNameAttributeOauth = firstNameAttributeOauth;
	}

	public String getLastNameAttributeOauth() {
		return lastNameAttributeOauth;
	}

	public void setLastNameAttributeOauth(String lastNameAttributeOauth) {
		this.lastNameAttributeOauth = lastNameAttributeOauth;
	}

	public Boolean getUseSeparateNameAttributesOauth() {
		return useSeparateNameAttributesOauth;
	}

	public void setUseSeparateNameAttributesOauth(Boolean useSeparateNameAttributesOauth) {
		this.useSeparateNameAttributesOauth = useSeparateNameAttributesOauth;
	}

	public Boolean getKeepExistingUserAttributesOauth() {
		return keepExistingUserAttributesOauth;
	}

	public void setKeepExistingUserAttributesOauth(Boolean keepExistingUserAttributes) {
		this.keepExistingUserAttributesOauth = keepExistingUserAttributes;
	}

	public MoOAuthSettings getSettings() {
		return settings;
	}

	public void setSettings(MoOAuthSettings settings) {
		this.settings = settings;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	public MoOAuthPluginHandler getPluginHandler() {
		return pluginHandler;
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

	public String getLoginUserAttributeOauth() {
		return loginUserAttributeOauth;
	}

	public void setLoginUserAttributeOauth(String loginUserAttribute) {
		this.loginUserAttributeOauth = loginUserAttribute;
	}

	public String getLanguageMapping() {
		return languageMapping;
	}

	public void setLanguageMapping(String languageMapping) {
		this.languageMapping = languageMapping;
	}

	public String getLanguageMap() {
		return languageMap;
	}

	public void setLanguageMap(String languageMap) {
		this.languageMap = languageMap;
	}

	public Boolean getEnableLanguageMapping() {
		return enableLanguageMapping;
	}

	public void setEnableLanguageMapping(Boolean enableLanguageMapping) {
		this.enableLanguageMapping = enableLanguageMapping;
	}

	/**
	 * Reloads from settings on each call, so the page always sees the current IdP map rather than
	 * a bound value.
	 */
	public HashMap<String, String> getIdpMap() {
		idpMap = settings.getIdpMap();
		return idpMap;
	}

	public void setIdpMap(HashMap<String, String> idpMap) {
		this.idpMap = idpMap;
	}

	public String getIdpID() {
		return idpID;
	}

	public void setIdpID(String idpID) {
		this.idpID = idpID;
	}

	public Boolean getAmIdpChanged() {
		return amIdpChanged;
	}

	public void setAmIdpChanged(Boolean amIdpChanged) {
		this.amIdpChanged = amIdpChanged;
	}

	public String getIdpName() {
		return idpName;
	}

	public void setIdpName(String idpName) {
		this.idpName = idpName;
	}
	public Map<String, String> getCustomAttributeMapping() {
		return customAttributeMapping;
	}

	public void setCustomAttributeMapping(Map<String, String> customAttributeMapping) {
		this.customAttributeMapping = customAttributeMapping;
	}
}
