/*
 * Holds a flat set of settings values and status fields and turns them into one JSON string with
 * getJSON. One constructor fills the configuration flags, texts, provider list and map, agent data
 * and backdoor key and value. The other fills only the group list, error code and status, so an
 * instance normally carries one of the two sets and leaves the other null. Setters change single
 * fields afterwards, and getJSON reads every field when it is called, so setters must run before
 * it to show up in the output.
 */
package com.lanvirio.oauth;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every field is a boxed or reference type, so a field its constructor does not set stays null
 * rather than false or empty.
 */
public class MoOAuthConfigAjaxAttributes {

	private String loginButtonText;
	/**
	 * Written to JSON under the key userGroups, although its accessors are named getGroups and
	 * setGroups.
	 */
	private List<String> userGroups;
	/**
	 * Serialized under the upper-case key ERROR_CODE, unlike the camel-case keys of most fields;
	 * it has no setter, so only the second constructor gives it a value.
	 */
	private String errorCode;
	/**
	 * Serialized as STATUS; like errorCode it is set only by the second constructor.
	 */
	private String status;
	private Boolean enableForServiceDesk;
	private Boolean enableForSoftware;
	private Boolean disableDefaultLogin;
	private Boolean backdoorEnabled;
	private Boolean enableAutoRedirectDelay;
	private Boolean defaultLoginDisabledJSD;
	private Boolean backdoorEnabledJSD;
	private Boolean customLogoutUrlConfigured;
	private Boolean customLogoutTemplateEnabled;
	private String restrictAutoRedirectURLs;
	private String ssoButtonLocation;
	private Boolean enableSingleLogout;
	private Boolean enableForAgents;
	private Boolean isAgent;
	private String userAgentEmailAddress;
	private Boolean isConfigured;
	/**
	 * The list and the map below are stored as the caller passes them, not copied, so later
	 * changes the caller makes to them appear in the next getJSON.
	 */
	private List<String> idpList;
	private HashMap<String, String> idpMap;
	private Boolean useDomainMapping;
	/**
	 * Has a setter but no getter, so getJSON is the only shown way this value leaves the object.
	 */
	private String idp;
	private Boolean restrictBackdoor;
    private String backdoorKey;
    private String backdoorValue;
	
	/**
	 * Used only by getJSON, to record a failed conversion.
	 */
	private static Log LOGGER = LogFactory.getLog(MoOAuthConfigAjaxAttributes.class);

	/**
	 * Fills every field except userGroups, errorCode and status, which stay null. Many adjacent
	 * parameters share the Boolean type, so two swapped arguments still compile; each caller's
	 * argument order must follow this signature exactly.
	 */
	public MoOAuthConfigAjaxAttributes(String loginButtonText, Boolean isConfigured,
			Boolean disableDefaultLogin, Boolean backdoorEnabled,
			Boolean enableAutoRedirectDelay, Boolean defaultLoginDisabledJSD,
			Boolean backdoorEnabledJSD, Boolean enableForServiceDesk,
			Boolean enableForSoftware, Boolean customLogoutUrlConfigured,
			Boolean customLogoutTemplateEnabled,
			String restrictAutoRedirectURLs, String ssoButtonLocation,
			Boolean enableSingleLogout,List<String> idpList,
			HashMap<String, String> idpMap, Boolean useDomainMapping,
			String idp, Boolean enableForAgents, Boolean isAgent,
			String userAgentEmailAddress, Boolean restrictBackdoor,
			String backdoorKey, String backdoorValue) {
		super();
		this.loginButtonText = loginButtonText;
		this.isConfigured = isConfigured;
		this.disableDefaultLogin = disableDefaultLogin;
		this.backdoorEnabled = backdoorEnabled;
		this.enableAutoRedirectDelay = enableAutoRedirectDelay;
		this.defaultLoginDisabledJSD = defaultLoginDisabledJSD;
		this.backdoorEnabledJSD = backdoorEnabledJSD;
		this.enableForServiceDesk = enableForServiceDesk;
		this.enableForSoftware = enableForSoftware;
		this.customLogoutUrlConfigured = customLogoutUrlConfigured;
		this.customLogoutTemplateEnabled = customLogoutTemplateEnabled;
		this.restrictAutoRedirectURLs = restrictAutoRedirectURLs;
		this.ssoButtonLocation = ssoButtonLocation;
		this.enableSingleLogout = enableSingleLogout;
		this.idpList = idpList;
		this.idpMap = idpMap;
		this.useDomainMapping = useDomainMapping;
		this.idp = idp;
		this.enableForAgents = enableForAgents;
		this.isAgent = isAgent;
		this.userAgentEmailAddress = userAgentEmailAddress;
		this.restrictBackdoor = restrictBackdoor;
        this.backdoorKey = backdoorKey;
        this.backdoorValue = backdoorValue;
	}
	
	/**
	 * Fills only the group list, error code and status; every configuration flag, text, list and
	 * map stays null.
	 */
	public MoOAuthConfigAjaxAttributes(List<String> userGroups, String errorCode, String status) {
		super();
		this.userGroups = userGroups;
		this.errorCode = errorCode;
		this.status = status;
	}
	
	/**
	 * Builds a new JSONObject from all 27 fields on each call and returns its compact text. Keys
	 * equal the field names except ERROR_CODE and STATUS, which clients must read in upper case.
	 */
	public String getJSON(){
		JSONObject json = new JSONObject();
		try {
			json.put("loginButtonText", loginButtonText);
			json.put("isConfigured", isConfigured);
			json.put("disableDefaultLogin", disableDefaultLogin);
			json.put("backdoorEnabled", backdoorEnabled);
			json.put("enableAutoRedirectDelay", enableAutoRedirectDelay);
			json.put("defaultLoginDisabledJSD", defaultLoginDisabledJSD);
			json.put("backdoorEnabledJSD", backdoorEnabledJSD);
			json.put("enableForServiceDesk", enableForServiceDesk);
			json.put("enableForSoftware", enableForSoftware);
			json.put("customLogoutUrlConfigured", customLogoutUrlConfigured);
			json.put("customLogoutTemplateEnabled", customLogoutTemplateEnabled);
			json.put("restrictAutoRedirectURLs", restrictAutoRedirectURLs);
			json.put("ssoButtonLocation", ssoButtonLocation);
			json.put("enableSingleLogout", enableSingleLogout);
			// On an instance from the first constructor these three values are null unless
			// setGroups has run; errorCode and status can never be set that way.
			json.put("userGroups", userGroups);
			json.put("ERROR_CODE", errorCode);
			json.put("STATUS", status);
			json.put("idpList", idpList);
			json.put("idpMap", idpMap);
			json.put("useDomainMapping", useDomainMapping);
			json.put("idp", idp);
			json.put("enableForAgents", enableForAgents);
			json.put("isAgent", isAgent);
			json.put("userAgentEmailAddress", userAgentEmailAddress);
			json.put("restrictBackdoor", restrictBackdoor);
            json.put("backdoorKey", backdoorKey);
            json.put("backdoorValue", backdoorValue);
			
			// Compact text with no indentation, unlike the two-space indented export in
			// MoOAuthPluginConfigurationsHandler.
			return json.toString();
		} catch (JSONException e) {
			LOGGER.error("A exception occurred while performing operation ", e);
		}
		// Reached only after a JSONException has been logged, so a caller gets an empty string
		// instead of an exception and must treat "" as a failed conversion.
		return "";
	}

	public String getLoginButtonText() {
		return loginButtonText;
	}

	public void setLoginButtonText(String loginButtonText) {
		this.loginButtonText = loginButtonText;
	}
	
	/**
	 * Returns the same list that getJSON writes under userGroups.
	 */
	public List<String> getGroups() {
		return userGroups;
	}

	/**
	 * Replaces the list reference, which lets an instance from the first constructor also carry
	 * groups in its next getJSON output.
	 */
	public void setGroups(List<String> userGroups) {
		this.userGroups = userGroups;
	}

	public Boolean getDisableDefaultLogin() {
		return disableDefaultLogin;
	}

	public void setDisableDefaultLogin(Boolean disableDefaultLogin) {
		this.disableDefaultLogin = disableDefaultLogin;
	}

	public Boolean getBackdoorEnabled() {
		return backdoorEnabled;
	}

	public void setBackdoorEnabled(Boolean backdoorEnabled) {
		this.backdoorEnabled = backdoorEnabled;
	}
	
	public Boolean getEnableAutoRedirectDelay() {
		return enableAutoRedirectDelay;
	}

	public void setEnableAutoRedirectDelay(Boolean enableAutoRedirectDelay) {
		this.enableAutoRedirectDelay = enableAutoRedirectDelay;
	}
	
	public Boolean getEnableForServiceDesk() {
		return enableForServiceDesk;
	}

	public void setEnableForServiceDesk(Boolean enableForServiceDesk) {
		this.enableForServiceDesk = enableForServiceDesk;
	}
	
	public Boolean getEnableForSoftware() {
		return enableForSoftware;
	}

	public void setEnableForSoftware(Boolean enableForSoftware) {
		this.enableForSoftware = enableForSoftware;
	}
	
	/**
	 * Named getIsConfigured after the field isConfigured; the JSON key is isConfigured as well.
	 */
	public Boolean getIsConfigured() {
		return isConfigured;
	}

	public void setIsConfigured(Boolean isConfigured) {
		this.isConfigured = isConfigured;
	}
	
	public String getRestrictAutoRedirectURLs() {
		return restrictAutoRedirectURLs;
	}

	public void setRestrictAutoRedirectURLs(String restrictAutoRedirectURLs) {
		this.restrictAutoRedirectURLs = restrictAutoRedirectURLs;
	}

	
	public Boolean getCustomLogoutUrlConfigured() {
		return customLogoutUrlConfigured;
	}

	public void setCustomLogoutUrlConfigured(Boolean customLogoutUrlConfigured) {
		this.customLogoutUrlConfigured = customLogoutUrlConfigured;
	}
	
	public Boolean getCustomLogoutTemplateEnabled() {
		return customLogoutTemplateEnabled;
	}

	public void setCustomLogoutTemplateEnabled(Boolean customLogoutTemplateEnabled) {
		this.customLogoutTemplateEnabled = customLogoutTemplateEnabled;
	}
	
	public String getSsoButtonLocation() {
		return ssoButtonLocation;
	}

	public void setSsoButtonLocation(String ssoButtonLocation) {
		this.ssoButtonLocation = ssoButtonLocation;
	}

	
	public Boolean getDefaultLoginDisabledJSD() {
		return defaultLoginDisabledJSD;
	}

	public void setDefaultLoginDisabledJSD(Boolean defaultLoginDisabledJSD) {
		this.defaultLoginDisabledJSD = defaultLoginDisabledJSD;
	}
	
	public Boolean getBackdoorEnabledJSD() {
		return backdoorEnabledJSD;
	}

	public void setBackdoorEnabledJSD(Boolean backdoorEnabledJSD) {
		this.backdoorEnabledJSD = backdoorEnabledJSD;
	}

	public List<String> getIdpList() {
		return idpList;
	}

	public void setIdpList(List<String> idpList) {
		this.idpList = idpList;
	}

	public Boolean getUseDomainMapping() {
		return useDomainMapping;
	}

	public void setUseDomainMapping(Boolean useDomainMapping) {
		this.useDomainMapping = useDomainMapping;
	}

	/**
	 * The new value appears in the next getJSON under the key idp.
	 */
	public void setIdp(String idp) {
		this.idp = idp;
	}
	
	public Boolean getEnableSingleLogout() {
		return enableSingleLogout;
	}

	public void setEnableSingleLogout(Boolean enableSingleLogout) {
		this.enableSingleLogout = enableSingleLogout;
	}

	public Boolean getEnableForAgents() {
		return enableForAgents;
	}

	public void setEnableForAgents(Boolean enableForAgents) {
		this.enableForAgents = enableForAgents;
	}

	/**
	 * Returns null for an instance built by the second constructor, as do the other configuration
	 * getters.
	 */
	public Boolean getIsAgent() {
		return isAgent;
	}

	public void setIsAgent(Boolean isAgent) {
		this.isAgent = isAgent;
	}

	public String getUserAgentEmailAddress() {
		return userAgentEmailAddress;
	}

	public void setUserAgentEmailAddress(String userAgentEmailAddress) {
		this.userAgentEmailAddress = userAgentEmailAddress;
	}
}
