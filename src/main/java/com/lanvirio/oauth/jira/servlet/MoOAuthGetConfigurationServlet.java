/*
 * Answers a GET with a JSON object that tells the login page how to present SSO. doGet first
 * applies the optional referer restriction. It then returns a full attribute set built from
 * MoOAuthSettings, the logout cookie and the request's username and calledFor parameters, or only
 * isConfigured false when the settings report an evaluation or subscription license. The full set
 * is serialized by MoOAuthConfigAjaxAttributes. Both collaborators are fields shared by every
 * request, and the setters can replace them.
 */
package com.lanvirio.oauth.jira.servlet;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.lanvirio.oauth.MoOAuthConfigAjaxAttributes;
import com.lanvirio.oauth.jira.MoOAuthPluginHandler;
import com.lanvirio.oauth.jira.MoOAuthSettings;
import com.lanvirio.oauth.jira.dto.MoIDPConfig;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoOAuthGetConfigurationServlet extends HttpServlet {
    private final Log LOGGER = LogFactory.getLog(MoOAuthGetConfigurationServlet.class);
    
    private MoOAuthSettings settings;
    private MoOAuthPluginHandler pluginHandler;
    
    public MoOAuthGetConfigurationServlet(MoOAuthSettings settings, MoOAuthPluginHandler pluginHandler)  {
    	this.settings = settings;
    	this.pluginHandler = pluginHandler;
    }

    /**
     * Every exception is caught and only logged, so no error status is set here and the client
     * receives whatever was written before the failure.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            String referer = request.getHeader("referer");
            LOGGER.debug("Referer Header:" + referer);

            // When API access is restricted, only requests coming from the Jira base URL are answered
            if (settings.getPluginApiAccessRestriction() && !StringUtils.startsWith(referer, settings.getBaseUrl())) {
                // A request with no referer header also ends here, because startsWith returns
                // false for a null string.
                LOGGER.error("Access Denied. API Restriction is enabled and request is not originated from the Jira.");
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "Access Denied. You are not allowed to access this page.");
                return;
            }

            if (!settings.isEvaluationOrSubscriptionLicense()) {

                Boolean isConfigured = false;
                // A configuration counts as present when at least one IdP is stored in the map or
                // a non-blank client ID is set, even if the other case is empty.
                if (settings.getIdpMap().size() > 0 || StringUtils.isNotBlank(settings.getClientID()))
                    isConfigured = true;
                Boolean defaultLoginDisabled = settings.getDefaultLoginDisabled();
                Boolean enableBackdoor = settings.getBackdoorEnabled();
                Boolean enableAutoRedirectDelay = settings.getEnableAutoRedirectDelay();
                Boolean defaultLoginDisabledJSD = settings.getDefaultLoginDisabledJSD();
                Boolean enableBackdoorJSD = settings.getBackdoorEnabledJSD();
                Boolean enableForServiceDesk = settings.getEnableForServiceDesk();
                Boolean enableForSoftware = settings.getEnableForSoftware();
                // Stays false unless the logout cookie below names an IdP whose config has a
                // non-empty single logout URL.
                Boolean enableSingleLogout = false;
                Boolean restrictBackdoor = settings.getRestrictBackdoor();
                String backdoorKey = settings.getBackdoorKey();
                String backdoorValue = settings.getBackdoorValue();

                // The logout cookie's value is used as an IdP name; a missing cookie, a blank
                // value or a null config from the plugin handler all leave single logout off.
                Cookie logoutCookie = getCookie("mo.jira-oauth.logoutcookie", request);
                if (logoutCookie != null) {
                    String currentIDP = logoutCookie.getValue();
                    if (StringUtils.isNotBlank(currentIDP)) {
                        MoIDPConfig idpConfig = pluginHandler.constructIdpConfigObject(currentIDP);
                        if (idpConfig != null && StringUtils.isNotEmpty(idpConfig.getSingleLogoutURL())) {
                            enableSingleLogout = true;
                        }
                    }
                }

                Boolean customLogoutUrlConfigured = StringUtils.isNotBlank(settings.getCustomLogoutURL());
                Boolean customLogoutTemplateEnabled = BooleanUtils.toBoolean(settings.getEnablelogoutTemplate());
                String ssoButtonLocation = settings.getSsoButtonLocation();
                List<String> idpList = settings.getIdPList();
                HashMap<String, String> idpMap = settings.getIdpMap();
                // Domain mapping is reported only when it is enabled and more than one IdP is
                // listed; with exactly one IdP it is false even if enabled.
                Boolean useDomainMapping = settings.getUseDomainMapping() && idpList.size() > 1;
                String username = request.getParameter("username");
                LOGGER.debug("Username: " + username);
                // A blank or missing username gives an empty IdP, and a non-blank one is trimmed
                // before its domain is looked up.
                String idp = StringUtils.isNotBlank(username) ? getIdPFromUsername(username.trim()) : "";
                Boolean enableForAgents = settings.getEnableForAgents();
                // The group lookup in isAgent runs only when agents are enabled; otherwise isAgent
                // is false without touching the request.
                Boolean isAgent = settings.getEnableForAgents() ? isAgent(request) : false;
                String userAgentEmailAddress = "";
                if (BooleanUtils.toBoolean(isAgent)) {
                    // The email lookup uses the raw username parameter, not the trimmed value used
                    // for the IdP lookup.
                    userAgentEmailAddress = pluginHandler.getUserEmailAddress(request.getParameter("username"));
                }

                // Arguments are positional and many share the Boolean type, so their order must
                // match the MoOAuthConfigAjaxAttributes constructor exactly; swapping two flags
                // would still compile.
                MoOAuthConfigAjaxAttributes attrs = new MoOAuthConfigAjaxAttributes(settings.getLoginButtonText(),
                        isConfigured, defaultLoginDisabled, enableBackdoor, enableAutoRedirectDelay,
                        defaultLoginDisabledJSD, enableBackdoorJSD, enableForServiceDesk, enableForSoftware, customLogoutUrlConfigured, customLogoutTemplateEnabled,
                        settings.getRestrictAutoRedirectURLs(), ssoButtonLocation, enableSingleLogout, idpList, idpMap, useDomainMapping, idp, enableForAgents, isAgent, userAgentEmailAddress, restrictBackdoor, backdoorKey, backdoorValue);

                String attrsJSON = attrs.getJSON();
                response.setContentType("application/json");
                response.getOutputStream().write(attrsJSON.getBytes(StandardCharsets.UTF_8));
                // Closing the stream completes the body, and the return skips the license branch.
                response.getOutputStream().close();
                return;

            } else {
                // In this branch the JSON carries only isConfigured, always false, whatever IdPs
                // or client ID are stored.
                Boolean isConfigured = false;

                final JSONObject json = new JSONObject();
                try {

                    json.put("isConfigured", isConfigured);
                    String attrsJSON = json.toString();
                    response.setContentType("application/json");
                    response.getOutputStream().write(attrsJSON.getBytes(StandardCharsets.UTF_8));
                    response.getOutputStream().close();

                } catch (JSONException je) {
                    LOGGER.error("An Error Occurred while sending response ", je);
                }
            }
        } catch (Exception e) {
            LOGGER.error("An Error Occurred while sending response ", e);
        }
    }

    /**
     * Returns true only when calledFor equals agentValidation exactly (case-sensitive), username
     * is non-blank, and the plugin handler finds that username in the configured agent groups.
     */
    public Boolean isAgent(HttpServletRequest request) {
        if (StringUtils.isNotBlank(request.getParameter("calledFor")) &&
                request.getParameter("calledFor").equals("agentValidation") &&
                StringUtils.isNotBlank(request.getParameter("username"))) {
            return pluginHandler.isUserPresentInGroups(request.getParameter("username"), settings.getAgentGroups());
        }
        return false;
    }

    // Looks up the IdP mapped to the domain part of the username, if any
    private String getIdPFromUsername(String username) {
        if (username.indexOf("@") > 0) {
            String domain = username.substring(username.indexOf("@") + 1);
            HashMap<String, String> domainMapping = settings.getDomainMapping();
            if (domainMapping.containsKey(domain)) {
                return domainMapping.get(domain);
            }
        }
        return "";
    }

    /**
     * Returns the first cookie whose name matches exactly, or null when the request has no cookies
     * or none matches.
     */
    private Cookie getCookie(String cookieName, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null)
            for (Cookie cookie : cookies)
                if (cookie.getName().equals(cookieName))
                    return cookie;

        return null;
    }
    
	/**
	 * Replacing this field affects every later request, since the servlet holds one instance for
	 * all of them.
	 */
	public void setSettings(MoOAuthSettings settings) {
		this.settings = settings;
	}
	
	public void setPluginHandler(MoOAuthPluginHandler pluginHandler) {
		this.pluginHandler = pluginHandler;
	}
}
