/*
 * Wraps the plugin's global SAL PluginSettings store in typed getters and setters for OAuth
 * client, attribute-mapping, group-mapping, sign-in and domain-mapping configuration, plus per-IdP
 * JSON blobs. Strings are stored trimmed, with blank input collapsed to a fallback. Flags are
 * stored as "true"/"false" text, and each getter applies its own default when a key is absent or
 * blank. Other members build login, logout and admin URLs from the Jira base URL, read the plugin
 * license through UPM, and ask Jira for the default groups of a licensed application. Bulk reset
 * methods remove whole enum groups of keys so that getters fall back to their defaults. removeIdp
 * keeps the IdP list, IdP map, domain mapping and domain list in step with each other.
 */
package com.lanvirio.oauth.jira;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.lanvirio.oauth.jira.MoOAuthPluginConstants.DomainMappingSettings;
import com.lanvirio.oauth.utils.MoOAuthHttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.apache.commons.lang3.BooleanUtils.toBooleanDefaultIfNull;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;

/**
 * Built from the UPM license manager, the plugin accessor and the SAL settings factory. Other Jira
 * services, such as role, authorization and license-count services and application properties, are
 * fetched on demand through ComponentAccessor rather than held in fields.
 */
public class MoOAuthSettings {
    private static Log LOGGER = LogFactory.getLog(MoOAuthSettings.class);
    /**
     * Global settings store behind every accessor below. It is created in the constructor and can
     * be replaced by setPluginSettingsFactory or setPluginSettings, after which all reads and
     * writes go to the new store.
     */
    private PluginSettings pluginSettings;
    private PluginLicenseManager pluginLicenseManager;
    /**
     * Returned by getPluginSettingsFactory. setPluginSettingsFactory builds a new store from its
     * argument but leaves this field as it was.
     */
    private PluginSettingsFactory pluginSettingsFactory;
    private HashMap<String, String> idpMap;
    private List<String> domains;

    /**
     * Combined with the license manager's plugin key to look up this plugin's name and version.
     */
    private PluginAccessor pluginAccessor;

    private static final String ERRORMSG_TEMPLATE_PATH = "/templates/com/lanvirio/oauth/jira/errorMessageTemplate.vm";
    /**
     * Text of the bundled error-message template, loaded once when the class initialises. It keeps
     * its empty initial value if reading throws an IOException, and it is the fallback for
     * getErrorMsgTemplate and setErrorMsgTemplate.
     */
    public static String ERRORMSG_TEMPLATE = "";

    static {
        // try-with-resources closes the classpath stream after it is read, whether or not decoding
        // succeeds.
        try (InputStream template = MoOAuthSettings.class.getResourceAsStream(ERRORMSG_TEMPLATE_PATH)) {
            ERRORMSG_TEMPLATE = IOUtils.toString(template, "UTF-8");
        } catch (IOException e) {
            // The failure is only logged so that class initialisation completes; ERRORMSG_TEMPLATE
            // then stays empty.
            LOGGER.error("An I/O error occurred while initializing the Settings.", e);
        }
    }

    /**
     * The store comes from createGlobalSettings, so every key read or written here lives in the
     * application-wide scope, not a per-project one.
     */
    public MoOAuthSettings(PluginLicenseManager pluginLicenseManager, PluginAccessor pluginAccessor, PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Appends the servlet path to the base URL with no caching. For example, base <base> gives
     * <base>/plugins/servlet/oauth/callback, and a later change to the base URL property shows up
     * on the next call.
     */
    public String getCallBackUrl() {
        return this.getBaseUrl().concat("/plugins/servlet/oauth/callback");
    }

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }


    /**
     * Returns whatever setDefaultGroups stored, untyped. When nothing is stored, it builds a
     * one-element list holding the trimmed first default group of the first licensed application.
     * That list is not saved, so the fallback is recomputed on each call until a value is set.
     */
    public Object getDefaultGroups() {
        LOGGER.debug("OAuth Settings get DefaultGroups Called..");
        if (pluginSettings.get(MoOAuthPluginConstants.GroupMapping.DEFAULT_GROUPS.getKey()) == null) {
            List<String> defaultGroups = new ArrayList<String>();
            // get(0) needs Jira to report at least one default group for the chosen application.
            defaultGroups.add(getDefaultGroupForInitialConfiguration().get(0).trim());

            return defaultGroups;
        }
        return pluginSettings.get(MoOAuthPluginConstants.GroupMapping.DEFAULT_GROUPS.getKey());
    }

    public void setDefaultGroups(List<String> defaultGroups) {
        pluginSettings.put(MoOAuthPluginConstants.GroupMapping.DEFAULT_GROUPS.getKey(),
                defaultGroups);
    }


    /**
     * Asks ApplicationRoleManager for the default groups of the application picked by
     * getFirstLicensedApplicationKey. Names come back in the set's iteration order, which decides
     * what callers taking element 0 receive.
     */
    public List<String> getDefaultGroupForInitialConfiguration() {
        final ApplicationRoleManager applicationRoleManager = ComponentAccessor.getComponent(ApplicationRoleManager.class);
        List<String> defaultGroupNames = new ArrayList<>();

        final ApplicationKey defaultApplicationKey = getFirstLicensedApplicationKey();
        final Set<Group> defaultGroups = applicationRoleManager.getDefaultGroups(defaultApplicationKey);
        for (final Group defaultGroup : defaultGroups) {
            defaultGroupNames.add(defaultGroup.getName());
        }
        return defaultGroupNames;
    }

    /**
     * Checks Core first, then Software. If neither is installed and licensed, it returns Service
     * Desk without checking it, so the result is never null.
     */
    private ApplicationKey getFirstLicensedApplicationKey() {
        final ApplicationAuthorizationService applicationAuthorizationService = ComponentAccessor.getComponent(ApplicationAuthorizationService.class);
        if (applicationAuthorizationService.isApplicationInstalledAndLicensed(ApplicationKeys.CORE)) {
            return ApplicationKeys.CORE;
        }

        if (applicationAuthorizationService.isApplicationInstalledAndLicensed(ApplicationKeys.SOFTWARE)) {
            return ApplicationKeys.SOFTWARE;
        }

        return ApplicationKeys.SERVICE_DESK;
    }

    /**
     * An absent key gives a fresh empty map that is not saved; pass a changed map to
     * setRoleMapping to persist it. A stored value that is not a HashMap fails the cast.
     */
    public HashMap<String, String> getRoleMapping() {
        Object roleMapping = pluginSettings.get(MoOAuthPluginConstants.GroupMapping.ROLE_MAPPING.getKey());
        if (roleMapping != null) {
            return (HashMap<String, String>) roleMapping;
        } else {
            return new HashMap<>();
        }
    }

    public void setRoleMapping(HashMap<String, String> roleMapping) {
        pluginSettings.put(MoOAuthPluginConstants.GroupMapping.ROLE_MAPPING.getKey(), roleMapping);
    }

    /**
     * Uses a fixed key outside the enum groups, so the enum-driven resets leave it alone. Only
     * clearOldConfiguration and clearPluginConfiguration remove it.
     */
    public void setUserInfoMap(HashMap<String, String> userInfoMap) {
         pluginSettings.put("lanvirio.oauth.USER_INFO_MAP", userInfoMap);
    }


    /**
     * Unlike getRoleMapping and getCustomAttributeMapping, this returns null rather than an empty
     * map when nothing is stored, so callers must check for null.
     */
    public HashMap<String, String> getUserInfoMap() {
        Object userInfoMap = pluginSettings.get("lanvirio.oauth.USER_INFO_MAP");
        if (userInfoMap != null) {
            return (HashMap<String, String>) userInfoMap;
        }
        return null;
    }

    /**
     * Can return TRUE only for a license that isLicenseValid rejects, so a missing or valid
     * license always gives FALSE. Because isLicenseValid treats an undefined license as valid, the
     * get() below is reached only when a license is defined.
     */
    public Boolean isEvaluationOrSubscriptionLicense() {
        if (!isLicenseValid()) {
            final PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
            if (pluginLicense.isEvaluation() || pluginLicense.isSubscription()) {
                return TRUE;
            }
        }
        return FALSE;
    }

    /**
     * Null or blank input is stored as an empty string, and the getter reads blank back as "", so
     * an unset relay state and a cleared one look the same to callers.
     */
    public void setRelayState(String relayState) {
        pluginSettings.put(MoOAuthPluginConstants.SignInSettings.RELAY_STATE.getKey(), trimToEmpty(defaultIfBlank(relayState, "")));
    }

    public String getRelayState() {
        return defaultIfBlank(
                (String) pluginSettings.get(MoOAuthPluginConstants.SignInSettings.RELAY_STATE.getKey()), "");
    }

    /**
     * Read from the jira.baseurl application property on every call. All URL builders here
     * concatenate fixed paths that start with "/", so a trailing slash on the property would
     * produce a double slash.
     */
    public String getBaseUrl() {
        return ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    }

    /**
     * Like the other page URLs below, this is a plain string concatenation onto the base URL, with
     * no query encoding or validation.
     */
    public String getLoginPageUrl() {
        return this.getBaseUrl().concat("/login.jsp");
    }

    public String getLogoutPageUrl() {
        return this.getBaseUrl().concat("/secure/Logout!default.jspa");
    }

    public String getDashboardUrl() {
        return this.getBaseUrl().concat("/secure/Dashboard.jspa");
    }

    public String getConfigureActionUrl() {
        return this.getBaseUrl().concat("/secure/admin/oauth.configure.jspa");
    }

    /**
     * The destination=portals query is part of the fixed suffix, so this always points at the
     * customer-portal login and takes no destination argument.
     */
    public String getJSDLoginPageUrl() {
        return this.getBaseUrl().concat("/servicedesk/customer/user/login?destination=portals");
    }

    /**
     * Inserts the configured backdoor key and value as one query parameter before
     * destination=portals. With nothing stored, the defaults give
     * <base>/servicedesk/customer/user/login?oauth_sso=false&destination=portals.
     */
    public String getJiraBackdoorUrl() {
        return this.getBaseUrl().concat("/servicedesk/customer/user/login?")
                .concat(getBackdoorKey() + "=" + getBackdoorValue())
                .concat("&destination=portals");
    }
    /**
     * Builds the same customer-login path and backdoor pair as getJiraBackdoorUrl. For example,
     * key "sso" and value "x" give
     * <base>/servicedesk/customer/user/login?sso=x&destination=portals.
     */
    public String getJSDBackdoorUrl() {
        return this.getBaseUrl().concat("/servicedesk/customer/user/login?")
                .concat(getBackdoorKey()+ "=" + getBackdoorValue())
                .concat("&destination=portals");
    }


    /**
     * CURRENT_URL is a fixed key outside the enum groups; clearOldConfiguration and
     * clearPluginConfiguration remove it, the enum resets do not.
     */
    public String getCurrentURL() {
        return defaultIfBlank((String) pluginSettings.get("lanvirio.oauth.CURRENT_URL"), "");
    }

    public void setCurrentURL(String redirectUrl) {
        pluginSettings.put("lanvirio.oauth.CURRENT_URL", trimToEmpty(defaultIfBlank(redirectUrl, "")));
    }

    /**
     * Unlike most string setters, this one does not trim. Null or blank input is stored as
     * "oauth_sso", the same fallback getBackdoorKey applies on read.
     */
    public void setBackdoorKey(String backdoorKey) {
        pluginSettings.put("lanvirio.oauth.BACKDOOR_KEY", StringUtils.defaultIfBlank(backdoorKey, "oauth_sso"));
    }

    public String getBackdoorKey() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.oauth.BACKDOOR_KEY"), "oauth_sso");
    }
    /**
     * Blank input is stored as the text "false", which getBackdoorValue also returns when the key
     * is unset, so the backdoor URLs carry "=false" by default.
     */
    public void setBackdoorValue(String backdoorValue) {
        pluginSettings.put("lanvirio.oauth.BACKDOOR_VALUE", StringUtils.defaultIfBlank(backdoorValue, "false"));
    }

    public String getBackdoorValue() {
        return StringUtils.defaultIfBlank((String) pluginSettings.get("lanvirio.oauth.BACKDOOR_VALUE"), "false");
    }

    /**
     * Returns the billable-user count reported by Jira's LicenseCountService, or 0 when that count
     * cannot be obtained.
     */
    public int getLicensedUsers() {
        int t = 0;
        try {
            final LicenseCountService licenseCountService = (LicenseCountService) ComponentAccessor.getComponent(LicenseCountService.class);
            LOGGER.debug("licenseCountService " + licenseCountService);
            // The method is looked up and invoked by reflection, and the Integer result is unboxed
            // into t. Any lookup, access or invocation failure, a null component or a null result
            // ends in the catch.
            t = (Integer) LicenseCountService.class.getMethod("totalBillableUsers").invoke(licenseCountService);
        } catch (Exception e) {
            // the count stays 0 if totalBillableUsers() cannot be called
            LOGGER.debug(e.getMessage());
        }
        return t;
    }

    /**
     * Reports the licensed edition as an int. It gives 0 when no license is defined, -1 when any
     * step of reading the edition throws, and otherwise the edition value unboxed.
     */
    public int getMaxUsers() {
        int t = 0;
        try {
            if (pluginLicenseManager.getLicense().isDefined()) {
                t = (int) pluginLicenseManager.getLicense().get().getEdition().get();
            }
        } catch (Exception e) {
            return -1;
        }
        return t;
    }

    /**
     * Checks that a license is defined, that its contact collection is non-null and that it has at
     * least one contact, each check guarding the next. The license is fetched again for each test.
     */
    public boolean isContactAvailable() {
        if (pluginLicenseManager.getLicense().isDefined() && pluginLicenseManager.getLicense().get().getContacts() != null &&
                pluginLicenseManager.getLicense().get().getContacts().iterator().hasNext()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the e-mail of the first contact the iterator yields, or "" when there is no license
     * or no contact. Unlike isContactAvailable, it does not test the contact collection for null
     * before iterating.
     */
    public String getContactEmail() {
        if (pluginLicenseManager.getLicense().isDefined()) {
            final Iterator<Contact> itr = pluginLicenseManager.getLicense().get().getContacts().iterator();
            String email = "";
            if (itr.hasNext()) {
                email = itr.next().getEmail();
            }
            return email;
        }
        return "";
    }

    /**
     * Returns FALSE only when a license is defined and is either invalid or carries an error; an
     * undefined license counts as valid. For example, defined, valid and with no error gives TRUE,
     * while defined, valid but with an error present gives FALSE.
     */
    public Boolean isLicenseValid() {
        if (!(!pluginLicenseManager.getLicense().isDefined() ||
                (pluginLicenseManager.getLicense().get()
                        .isValid() && !pluginLicenseManager.getLicense().get().getError().isDefined()))) {
            LOGGER.debug("Invalid License");
            return FALSE;
        }
        return TRUE;
    }

    /**
     * Swaps the settings store for one from the given factory. The pluginSettingsFactory field is
     * not updated, so getPluginSettingsFactory still returns the constructor's factory.
     */
    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    /**
     * Points at the plugin manager servlet, built from the base URL like the other URL helpers.
     */
    public String getManageAddOnURL() {
        return this.getBaseUrl().concat("/plugins/servlet/upm");
    }

    /**
     * For example, a length of 16 gives 16 letters and digits drawn through SecureRandom.
     */
    public static String generateRandomAlphaNumericKey(int length) {
        // Start and end of 0 with a null character array let the library use its default range.
        // Both flags set to true keep only letters and digits, and the SecureRandom instance is
        // the source of randomness.
        return RandomStringUtils.random(length, 0, 0, true, true, null, new SecureRandom());
    }

    /**
     * Falls back to "Use OAuth Login" when the value is unset or blank. setLoginButtonText stores
     * the same fallback for blank input, so reads and writes agree.
     */
    public String getLoginButtonText() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.SignInSettings.LOGIN_BUTTON_TEXT.getKey()), "Use OAuth Login");

    }

    public void setLoginButtonText(String loginButtonText) {
        pluginSettings.put(MoOAuthPluginConstants.SignInSettings.LOGIN_BUTTON_TEXT.getKey(),
                trimToEmpty(defaultIfBlank(loginButtonText, "Use OAuth Login")));
    }

    /**
     * Defaults to "After Login Button". The stored text is not checked against a fixed set of
     * positions here.
     */
    public String getSsoButtonLocation() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.SignInSettings.SSO_BUTTON_LOCATION.getKey()), "After Login Button");
    }

    public void setSsoButtonLocation(String ssoButtonLocation) {
        pluginSettings.put(MoOAuthPluginConstants.SignInSettings.SSO_BUTTON_LOCATION.getKey(),
                trimToEmpty(defaultIfBlank(ssoButtonLocation, "After Login Button")));
    }

    /**
     * Blank reads as "", which lets callers treat an empty custom name as "no custom name".
     */
    public String getCustomAppName() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.CUSTOM_APP_NAME.getKey()), "");
    }

    public void setCustomAppName(String customAppName) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.CUSTOM_APP_NAME.getKey(),
                trimToEmpty(defaultIfBlank(customAppName, "")));
    }

    /**
     * Reads the stored default application name. The single exact upper-case value tested below is
     * replaced by its mixed-case spelling.
     */
    public String getAppName() {
        String appName = defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.DEFAULT_APP_NAME.getKey()), "");
        // StringUtils.equals is case-sensitive and null-safe, so only that exact text matches, and
        // an unset value is left as "".
        if(StringUtils.equals(appName, "OKTA")) {
            appName = "Okta";
            // Writing the rewritten name back means later reads skip this branch.
            this.setAppName(appName);
        }
        return appName;
    }

    public void setAppName(String appName) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.DEFAULT_APP_NAME.getKey(),
                trimToEmpty(defaultIfBlank(appName, "")));
    }

    /**
     * Tenant, domain, host and realm values below follow the common string pattern: trimmed on
     * write, blank stored as "", and blank read back as "".
     */
    public void setTenantID(String tenantID) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.TENANT_ID.getKey(),
                trimToEmpty(defaultIfBlank(tenantID, "")));
    }

    public String getTenantID() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.TENANT_ID.getKey()), "");
    }

    /**
     * Setter and getter both default to "cloud", so an unset or blank value always reads as cloud.
     */
    public void setAppHostedOn(String appHostedOn) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.APP_HOSTED_ON.getKey(),
                trimToEmpty(defaultIfBlank(appHostedOn, "cloud")));
    }

    public String getAppHostedOn() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.APP_HOSTED_ON.getKey()), "cloud");
    }


    public void setDomainName(String domainName) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.DOMAIN_NAME.getKey(),
                trimToEmpty(defaultIfBlank(domainName, "")));
    }

    public String getDomainName() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.DOMAIN_NAME.getKey()), "");
    }

    public void setHostName(String hostName) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.HOST_NAME.getKey(),
                trimToEmpty(defaultIfBlank(hostName, "")));
    }

    public String getHostName() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.HOST_NAME.getKey()), "");
    }

    public void setRealmName(String realmName) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.REALM_NAME.getKey(),
                trimToEmpty(defaultIfBlank(realmName, "")));
    }

    public String getRealmName() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.REALM_NAME.getKey()), "");
    }

    /**
     * Trimmed on write, so whitespace pasted around the value is dropped before it is stored.
     */
    public String getClientSecret() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.CLIENT_SECRET.getKey()), "");
    }

    public void setClientSecret(String clientSecret) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.CLIENT_SECRET.getKey(),
                trimToEmpty(defaultIfBlank(clientSecret, "")));
    }

    /**
     * The endpoint setters and getters store URLs verbatim after trimming; nothing here checks
     * their format.
     */
    public String getAuthorizeEndpoint() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.AUTHORIZE_END_POINT.getKey()), "");
    }

    public void setAuthorizeEndpoint(String authorizeEndpoint) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.AUTHORIZE_END_POINT.getKey(),
                trimToEmpty(defaultIfBlank(authorizeEndpoint, "")));
    }

    public String getAccessTokenEndpoint() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.ACCESSTOKEN_END_POINT.getKey()), "");
    }

    public void setAccessTokenEndpoint(String accessTokenEndpoint) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.ACCESSTOKEN_END_POINT.getKey(),
                trimToEmpty(defaultIfBlank(accessTokenEndpoint, "")));
    }

    public String getUserInfoEndpoint() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.USERINFO_END_POINT.getKey()), "");
    }

    public void setUserInfoEndpoint(String userInfoEndpoint) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.USERINFO_END_POINT.getKey(),
                trimToEmpty(defaultIfBlank(userInfoEndpoint, "")));
    }

    public String getClientID() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.CLIENT_ID.getKey()), "");
    }

    public void setClientID(String clientID) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.CLIENT_ID.getKey(),
                trimToEmpty(defaultIfBlank(clientID, "")));
    }

    /**
     * Stored as a single string, so any separator between multiple scopes is whatever the caller
     * supplied.
     */
    public String getScope() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.SCOPE.getKey()), "");
    }

    public void setScope(String scope) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.SCOPE.getKey(),
                trimToEmpty(defaultIfBlank(scope, "")));
    }

    public String getRoleAttribute() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.GroupMapping.ROLE_ATTRIBUTE.getKey()), "");
    }

    public void setRoleAttribute(String roleAttribute) {
        pluginSettings.put(MoOAuthPluginConstants.GroupMapping.ROLE_ATTRIBUTE.getKey(),
                trimToEmpty(defaultIfBlank(roleAttribute, "")));
    }

    /**
     * BooleanUtils.toBoolean returns a primitive, so an absent key already yields false before
     * toBooleanDefaultIfNull. Text such as "true", "yes" or "on", in any case, yields true.
     */
    public Boolean getCreateUsersIfRoleMapped() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) pluginSettings.get(
                        MoOAuthPluginConstants.GroupMapping.CREATE_USER_IF_ROLE_MAPPED.getKey())), FALSE);
    }

    /**
     * Three-argument-fallback toString writes null as "false", so a flag is never stored as null.
     */
    public void setCreateUsersIfRoleMapped(Boolean createUsersIfRoleMapped) {
        pluginSettings.put(MoOAuthPluginConstants.GroupMapping.CREATE_USER_IF_ROLE_MAPPED.getKey(),
                BooleanUtils.toString(createUsersIfRoleMapped, "true", "false", "false"));
    }

    public void setRestrictUserCreation(Boolean restrictUserCreation) {
        pluginSettings.put(MoOAuthPluginConstants.GroupMapping.RESTRICT_USER_CREATION.getKey(),
                BooleanUtils.toString(restrictUserCreation, "true", "false", "false"));
    }

    public Boolean getRestrictUserCreation() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) pluginSettings.get(
                        MoOAuthPluginConstants.GroupMapping.RESTRICT_USER_CREATION.getKey())), FALSE);
    }

    /**
     * Uses defaultIfEmpty and no trim, so whitespace-only input is stored as it is. The getter
     * still reads it as "newUsers" because it tests for blank.
     */
    public void setEnableDefaultGroupsFor(String enableDefaultGroupsFor) {
        pluginSettings.put(MoOAuthPluginConstants.GroupMapping.ENABLE_DEFAULT_GROUPS_FOR.getKey(),
                StringUtils.defaultIfEmpty(enableDefaultGroupsFor, "newUsers"));
    }

    public String getEnableDefaultGroupsFor() {
        return defaultIfBlank(
                (String) pluginSettings.get(
                        MoOAuthPluginConstants.GroupMapping.ENABLE_DEFAULT_GROUPS_FOR.getKey()), "newUsers");
    }


    public void setOnTheFlyGroupMapping(Boolean onTheFlyGroupMapping) {
        pluginSettings.put(MoOAuthPluginConstants.GroupMapping.ON_THE_FLY_GROUP_MAPPING.getKey(),
                BooleanUtils.toString(onTheFlyGroupMapping, "true", "false", "false"));
    }

    public Boolean getOnTheFlyGroupMapping() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) pluginSettings.get(
                        MoOAuthPluginConstants.GroupMapping.ON_THE_FLY_GROUP_MAPPING.getKey())), FALSE);
    }

    public void setOnTheFlyAssignNewGroupsOnly(Boolean onTheFlyAssignNewGroupsOnly) {
        pluginSettings.put(MoOAuthPluginConstants.GroupMapping.ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey(), BooleanUtils.toString(onTheFlyAssignNewGroupsOnly, "true", "false", "false"));
    }

    /**
     * Absent or blank reads as TRUE. The setter writes "false" for a null argument, though, so
     * after setOnTheFlyAssignNewGroupsOnly(null) this returns FALSE, not the TRUE default.
     */
    public Boolean getOnTheFlyAssignNewGroupsOnly() {
        String onTheFlyAssignNewGroupsOnly = (String) pluginSettings.get(MoOAuthPluginConstants.GroupMapping.ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey());
        if (StringUtils.isBlank(onTheFlyAssignNewGroupsOnly)) {
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean(onTheFlyAssignNewGroupsOnly);
    }

    public void setCreateNewGroups(Boolean createNewGroups) {
        pluginSettings.put(MoOAuthPluginConstants.GroupMapping.CREATE_NEW_GROUPS.getKey(), BooleanUtils.toString(createNewGroups, "true", "false", "false"));
    }

    /**
     * Follows the same blank-means-TRUE rule as getOnTheFlyAssignNewGroupsOnly, with the same
     * effect of a null set turning it FALSE.
     */
    public Boolean getCreateNewGroups() {
        String createNewGroups = (String) pluginSettings.get(MoOAuthPluginConstants.GroupMapping.CREATE_NEW_GROUPS.getKey());
        if (StringUtils.isBlank(createNewGroups)) {
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean(createNewGroups);
    }

    /**
     * The list is stored as given, with no trimming or removal of duplicates.
     */
    public void setOnTheFlyDoNotRemoveGroups(List<String> groups) {
        pluginSettings.put(MoOAuthPluginConstants.GroupMapping.ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey(), groups);
    }

    /**
     * Reads the key twice. When present, the stored value is returned untyped; otherwise a new
     * empty list is returned and not saved.
     */
    public Object getOnTheFlyDoNotRemoveGroups() {
        if (pluginSettings.get(MoOAuthPluginConstants.GroupMapping.ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey()) != null) {
            return pluginSettings.get(MoOAuthPluginConstants.GroupMapping.ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey());
        }
        return new ArrayList<String>();
    }

    /**
     * Defaults to "HttpHeader" on both read and write, so a blank setting never reaches callers.
     */
    public String getSendTokenAuthParameterIn() {
        return defaultIfBlank((String) pluginSettings.get(
                        MoOAuthPluginConstants.OAuthConfiguration.SEND_TOKEN_AUTHORIZATION_PARAMETERS_IN.getKey()), "HttpHeader");
    }

    public void setSendTokenAuthParameterIn(String sendTokenAuthParameterIn) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.SEND_TOKEN_AUTHORIZATION_PARAMETERS_IN.getKey(),
                trimToEmpty(defaultIfBlank(sendTokenAuthParameterIn, "HttpHeader")));
    }

    public Boolean getAcrValueCheck() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) pluginSettings.get(
                        MoOAuthPluginConstants.OAuthConfiguration.ACR_VALUE_CHECK.getKey())), FALSE);
    }

    public void setAcrValueCheck(Boolean acrValueCheck) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.ACR_VALUE_CHECK.getKey(),
                BooleanUtils.toString(acrValueCheck, "true", "false", "false"));
    }

    public Boolean getNonceCheck() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) pluginSettings.get(
                        MoOAuthPluginConstants.OAuthConfiguration.NONCE_CHECK.getKey())), FALSE);
    }

    public void setNonceCheck(Boolean nonceCheck) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.NONCE_CHECK.getKey(),
                BooleanUtils.toString(nonceCheck, "true", "false", "false"));
    }

    /**
     * Existing roles are kept by default: an absent or blank value reads as TRUE, while a stored
     * "false" (including one written for a null argument) reads as FALSE.
     */
    public Boolean getKeepExistingUserRoles() {
        String keepExistingUserRoles = (String) pluginSettings.get(MoOAuthPluginConstants.GroupMapping.KEEP_EXISTING_USER_ROLES.getKey());
        if (StringUtils.isBlank(keepExistingUserRoles)) {
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean(keepExistingUserRoles);
    }

    public void setKeepExistingUserRoles(Boolean keepExistingUserRoles) {
        pluginSettings.put(MoOAuthPluginConstants.GroupMapping.KEEP_EXISTING_USER_ROLES.getKey(), BooleanUtils.toString(keepExistingUserRoles, "true", "false", "false"));
    }

    /**
     * Attribute-name settings from here on store only the claim name to look up, trimmed, with
     * blank read back as "".
     */
    public String getUsernameAttribute() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.AttributeMapping.USERNAME_ATTRIBUTE.getKey()), "");
    }

    public void setUsernameAttribute(String usernameAttribute) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.USERNAME_ATTRIBUTE.getKey(),
                trimToEmpty(defaultIfBlank(usernameAttribute, "")));
    }

    public String getEmailAttribute() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.AttributeMapping.EMAIL_ATTRIBUTE.getKey()), "");
    }

    public void setEmailAttribute(String emailAttribute) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.EMAIL_ATTRIBUTE.getKey(),
                trimToEmpty(defaultIfBlank(emailAttribute, "")));
    }

    /**
     * Off by default; the pattern in getRegexPattern is kept separately, so turning the flag off
     * does not erase it.
     */
    public Boolean getRegexPatternEnabled() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) pluginSettings.get(
                        MoOAuthPluginConstants.AttributeMapping.ENABLE_REGEX_PATTERN.getKey())), FALSE);
    }

    public void setRegexPatternEnabled(Boolean regexPatternEnabled) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.ENABLE_REGEX_PATTERN.getKey(),
                BooleanUtils.toString(regexPatternEnabled, "true", "false", "false"));
    }

    public String getRegexPattern() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.AttributeMapping.REGEX_PATTERN.getKey()), "");
    }

    public void setRegexPattern(String regexPattern) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.REGEX_PATTERN.getKey(),
                trimToEmpty(defaultIfBlank(regexPattern, "")));
    }

    public String getFullNameAttribute() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.AttributeMapping.FULL_NAME_ATTRIBUTE.getKey()), "");
    }

    public void setFullNameAttribute(String fullNameAttribute) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.FULL_NAME_ATTRIBUTE.getKey(),
                trimToEmpty(defaultIfBlank(fullNameAttribute, "")));
    }

    /**
     * Off by default; callers choose between the full-name attribute and the first and last name
     * attributes based on this flag.
     */
    public Boolean getUseSeparateNameAttributes() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) pluginSettings.get(
                        MoOAuthPluginConstants.AttributeMapping.USE_SEPARATE_NAME_ATTRIBUTE.getKey())), FALSE);
    }

    public void setUseSeparateNameAttributes(Boolean useSeparateNameAttributes) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.USE_SEPARATE_NAME_ATTRIBUTE.getKey(),
                BooleanUtils.toString(useSeparateNameAttributes, "true", "false", "false"));
    }

    /**
     * Same contract as getRoleMapping: an empty map that is not saved when absent, and a cast that
     * fails if the stored value is not a HashMap.
     */
    public HashMap<String, String> getCustomAttributeMapping() {
        Object customAttributeMapping = pluginSettings.get(MoOAuthPluginConstants.AttributeMapping.CUSTOM_ATTRIBUTE_MAPPING.getKey());
        if (customAttributeMapping != null) {
            return (HashMap<String, String>) customAttributeMapping;
        } else {
            return new HashMap<>();
        }
    }

    public void setCustomAttributeMapping(HashMap<String, String> customAttributeMapping) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.CUSTOM_ATTRIBUTE_MAPPING.getKey(), customAttributeMapping);
    }


    /**
     * Stored under LOGIN_USER_BY_ATTRIBUTE in the attribute-mapping group, so
     * resetAttributeMapping clears it.
     */
    public void setLoginUserAttributeOauth(String loginUserAttribute) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.LOGIN_USER_BY_ATTRIBUTE.getKey(), trimToEmpty(defaultIfBlank(loginUserAttribute, "")));
    }

    public String getLoginUserAttributeOauth() {
        return defaultIfBlank(
                (String) pluginSettings.get(
                        MoOAuthPluginConstants.AttributeMapping.LOGIN_USER_BY_ATTRIBUTE.getKey()), "");
    }

    public String getFirstNameAttribute() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.AttributeMapping.FIRST_NAME_ATTRIBUTE.getKey()), "");
    }

    public void setFirstNameAttribute(String firstNameAttribute) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.FIRST_NAME_ATTRIBUTE.getKey(),
                trimToEmpty(defaultIfBlank(firstNameAttribute, "")));
    }

    public String getLastNameAttribute() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.AttributeMapping.LAST_NAME_ATTRIBUTE.getKey()), "");
    }

    public void setLastNameAttribute(String lastNameAttribute) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.LAST_NAME_ATTRIBUTE.getKey(),
                trimToEmpty(defaultIfBlank(lastNameAttribute, "")));
    }

    public Boolean getEnableLanguageMapping() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) pluginSettings.get(
                        MoOAuthPluginConstants.AttributeMapping.ENABLE_LANGUAGE_MAPPING.getKey())), FALSE);
    }

    public void setEnableLanguageMapping(Boolean enableLanguageMapping) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.ENABLE_LANGUAGE_MAPPING.getKey(),
                BooleanUtils.toString(enableLanguageMapping, "true", "false", "false"));
    }

    public String getLanguageMapping() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.AttributeMapping.CUSTOM_LANGUAGE_ATTRIBUTE.getKey()), "");
    }

    public void setLanguageMapping(String languageMapping) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.CUSTOM_LANGUAGE_ATTRIBUTE.getKey(),
                trimToEmpty(defaultIfBlank(languageMapping, "")));
    }

    /**
     * Kept as one string, separate from the language attribute name stored by setLanguageMapping.
     */
    public String getLanguageMap() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.AttributeMapping.LANGUAGE_MAP.getKey()), "");
    }

    public void setLanguageMap(String languageMap) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.LANGUAGE_MAP.getKey(),
                trimToEmpty(defaultIfBlank(languageMap, "")));
    }

    /**
     * Existing attributes are kept by default: blank or absent reads as TRUE, and a null argument
     * to the setter stores "false".
     */
    public Boolean getKeepExistingUserAttributesOauth() {
        String keepExistingUserAttribute = (String) pluginSettings.get(MoOAuthPluginConstants.AttributeMapping.KEEP_EXISTING_USER_ATTRIBUTES.getKey());
        if (StringUtils.isBlank(keepExistingUserAttribute)) {
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean(keepExistingUserAttribute);
    }

    public void setKeepExistingUserAttributesOauth(Boolean keepExistingUserAttributes) {
        pluginSettings.put(MoOAuthPluginConstants.AttributeMapping.KEEP_EXISTING_USER_ATTRIBUTES.getKey(), BooleanUtils.toString(keepExistingUserAttributes, "true", "false", "false"));
    }


    /**
     * Part of the OAuth configuration group, so resetOAuthConfig clears it along with the
     * endpoints.
     */
    public String getFetchGroupsEndpoint() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.FETCH_GROUPS_ENDPOINT.getKey()), "");
    }

    public void setFetchGroupsEndpoint(String groupApi) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.FETCH_GROUPS_ENDPOINT.getKey(), trimToEmpty(defaultIfBlank(groupApi, "")));
    }

    public Boolean getUseStateParameter() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) pluginSettings.get(
                        MoOAuthPluginConstants.OAuthConfiguration.USE_STATE_PARAMETER.getKey())), FALSE);
    }

    public void setUseStateParameter(Boolean useStateParameter) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.USE_STATE_PARAMETER.getKey(),
                BooleanUtils.toString(useStateParameter, "true", "false", "false"));
    }

    /**
     * Public key, JWKS endpoint and signature method are three independent strings here; nothing
     * ties the chosen method to which of the other two is filled.
     */
    public String getPublicKey() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.PUBLIC_KEY.getKey()), "");
    }

    public void setPublicKey(String publicKey) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.PUBLIC_KEY.getKey(), trimToEmpty(defaultIfBlank(publicKey, "")));
    }

    public void setjWKSEndpointURL(String jWKSEndpointURL) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.JWKS_END_POINT.getKey(), trimToEmpty(defaultIfBlank(jWKSEndpointURL, "")));
    }

    public void setValidateSignatureMethod(String validateSignatureMethod) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.VALIDATE_SIGNATURE_METHOD.getKey(), trimToEmpty(defaultIfBlank(validateSignatureMethod, "")));
    }

    public String getjWKSEndpointURL() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.JWKS_END_POINT.getKey()), "");
    }

    public String getValidateSignatureMethod() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.VALIDATE_SIGNATURE_METHOD.getKey()), "");
    }

    /**
     * Falls back to "Default" on both read and write, so an unset value and a blank one behave the
     * same.
     */
    public String getCheckIssuerFor() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.CHECK_ISSUER_FOR.getKey()), "Default");
    }

    public void setCheckIssuerFor(String checkIssuerFor) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.CHECK_ISSUER_FOR.getKey(), trimToEmpty(defaultIfBlank(checkIssuerFor, "Default")));
    }

    public String getCustomIssuerValue() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.CUSTOM_ISSUER_VALUE.getKey()), "");
    }

    public void setCustomIssuerValue(String customIssuerValue) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.CUSTOM_ISSUER_VALUE.getKey(), trimToEmpty(defaultIfBlank(customIssuerValue, "")));
    }

    /**
     * Off by default, independent of getCheckIssuerFor and getCustomIssuerValue, which keep their
     * values while it is off.
     */
    public Boolean getEnableCheckIssuerFor() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) pluginSettings.get(
                        MoOAuthPluginConstants.OAuthConfiguration.ENABLE_CHECK_ISSUER_FOR.getKey())), FALSE);
    }

    public void setEnableCheckIssuerFor(Boolean enableCheckIssuerFor) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.ENABLE_CHECK_ISSUER_FOR.getKey(),
                BooleanUtils.toString(enableCheckIssuerFor, "true", "false", "false"));
    }

    /**
     * Token values use fixed keys outside the enum groups, so the enum resets leave them.
     * clearOldConfiguration and clearPluginConfiguration remove them explicitly.
     */
    public String getRefreshToken() {
        return defaultIfBlank((String) pluginSettings.get("lanvirio.oauth.REFRESH_TOKEN"), "");
    }

    public void setRefreshToken(String refreshToken) {
        pluginSettings.put("lanvirio.oauth.REFRESH_TOKEN", trimToEmpty(defaultIfBlank(refreshToken, "")));
    }

    public String getGoogleRefreshToken() {
        return defaultIfBlank((String) pluginSettings.get("lanvirio.oauth.GOOGLE_REFRESH_TOKEN"), "");
    }

    public void setGoogleRefreshToken(String refreshToken) {
        pluginSettings.put("lanvirio.oauth.GOOGLE_REFRESH_TOKEN", trimToEmpty(defaultIfBlank(refreshToken, "")));
    }

    public void setAccessToken(String accessToken) {
        pluginSettings.put("lanvirio.oauth.ACCESS_TOKEN", trimToEmpty(defaultIfBlank(accessToken, "")));
    }

    public String getAccessToken() {
        return defaultIfBlank((String) pluginSettings.get("lanvirio.oauth.ACCESS_TOKEN"), "");
    }

    /**
     * Another fixed key outside the enum groups; absent reads as FALSE until
     * setIsCredentialsVerified stores "true".
     */
    public Boolean getIsCredentialsVerified() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) pluginSettings.get("lanvirio.oauth.IS_CREDENTIALS_VERIFIED")), FALSE);
    }

    public void setIsCredentialsVerified(Boolean isCredentialsVerified) {
        pluginSettings.put("lanvirio.oauth.IS_CREDENTIALS_VERIFIED",
                BooleanUtils.toString(isCredentialsVerified, "true", "false", "false"));
    }

    /**
     * In the OAuth configuration group, so resetOAuthConfig removes it.
     */
    public void setDirectoryId(String directoryId) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.DIRECTORY_ID.getKey(),
                trimToEmpty(defaultIfBlank(directoryId, "")));
    }

    public String getDirectoryId() {
        return defaultIfBlank((String) pluginSettings.get(
                MoOAuthPluginConstants.OAuthConfiguration.DIRECTORY_ID.getKey()), "");
    }

    /**
     * RETURN_URL is removed by clearPluginConfiguration but not by clearOldConfiguration.
     */
    public void setReturnUrl(String returnUrl) {
        pluginSettings.put("lanvirio.oauth.RETURN_URL", trimToEmpty(defaultIfBlank(returnUrl, "")));
    }

    public String getReturnUrl() {
        return defaultIfBlank((String) pluginSettings.get("lanvirio.oauth.RETURN_URL"), "");
    }

    public void setEnableForServiceDesk(Boolean enableForServiceDesk) {
        pluginSettings.put(MoOAuthPluginConstants.SignInSettings.ENABLE_FOR_SERVICE_DESK.getKey(),
                BooleanUtils.toString(enableForServiceDesk, "true", "false", "false"));
    }

    /**
     * toBooleanObject returns null for absent or unrecognised text, which toBooleanDefaultIfNull
     * turns into TRUE. For example, unset gives TRUE, "false" gives FALSE and "maybe" gives TRUE.
     */
    public Boolean getEnableForServiceDesk() {
        return toBooleanDefaultIfNull(BooleanUtils.toBooleanObject(
                (String) pluginSettings.get(MoOAuthPluginConstants.SignInSettings.ENABLE_FOR_SERVICE_DESK.getKey())), TRUE);
    }

    public void setEnableForSoftware(Boolean enableForSoftware) {
        pluginSettings.put(MoOAuthPluginConstants.SignInSettings.ENABLE_FOR_SOFTWARE.getKey(),
                BooleanUtils.toString(enableForSoftware, "true", "false", "false"));
    }

    /**
     * Same rule as getEnableForServiceDesk: only recognised false-like text turns it off.
     */
    public Boolean getEnableForSoftware() {
        return toBooleanDefaultIfNull(BooleanUtils.toBooleanObject((String) pluginSettings.get(MoOAuthPluginConstants.SignInSettings.ENABLE_FOR_SOFTWARE.getKey())), TRUE);
    }

    public String getAdminSessionOption() {
        return defaultIfBlank((String)pluginSettings.get(MoOAuthPluginConstants.SignInSettings.ADMIN_SESSION_OPTION.getKey()), "");
    }

    public void setAdminSessionOption(String adminSessionOption) {
        pluginSettings.put(MoOAuthPluginConstants.SignInSettings.ADMIN_SESSION_OPTION.getKey(),
                trimToEmpty(defaultIfBlank(adminSessionOption, "")));
    }

    public void setAllowedDomains(String allowedDomains) {
        pluginSettings.put(MoOAuthPluginConstants.SignInSettings.ALLOWED_DOMAINS.getKey(),
                trimToEmpty(defaultIfBlank(allowedDomains, "")));
    }

    public String getAllowedDomains() {
        return defaultIfBlank((String)pluginSettings.get(MoOAuthPluginConstants.SignInSettings.ALLOWED_DOMAINS.getKey()), "");
    }

    /**
     * Plain toBoolean, so an absent key reads as false, unlike the service-desk and software
     * flags, which default to TRUE.
     */
    public Boolean getEnableForAgents() {
        return BooleanUtils.toBoolean((String)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.ENABLE_FOR_AGENTS.getKey()));
    }

    public void setEnableForAgents(Boolean enableForAgents) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.ENABLE_FOR_AGENTS.getKey(), BooleanUtils.toString(enableForAgents, "true", "false", "false"));
    }

    /**
     * A null or empty stored list is replaced by a one-element list with the trimmed first default
     * group of the first licensed application. The replacement is not saved.
     */
    public List<String> getAgentGroups() {
        List<String> agentGroups = (List)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.AGENT_GROUPS.getKey());
        if (agentGroups != null && agentGroups.size() != 0) {
            return agentGroups;
        } else {
            agentGroups = new ArrayList();
            agentGroups.add(this.getDefaultGroupForInitialConfiguration().get(0).trim());
            return agentGroups;
        }
    }

    public void setAgentGroups(List<String> agentGroups) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.AGENT_GROUPS.getKey(), agentGroups);
    }

    public String getAgentGroupRegexPattern() {
        return defaultIfBlank((String)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.AGENTS_GROUP_REGEX_PATTERN.getKey()), "");
    }

    public void setAgentGroupRegexPattern(String regexPattern) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.AGENTS_GROUP_REGEX_PATTERN.getKey(), trimToEmpty(defaultIfBlank(regexPattern, "")));
    }

    public String getCustomLogoutURL() {
        return defaultIfBlank((String) this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.CUSTOM_LOGOUT_URL.getKey()), "");
    }

    public void setCustomLogoutURL(String customLogoutURL) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.CUSTOM_LOGOUT_URL.getKey(), trimToEmpty(defaultIfBlank(customLogoutURL, "")));
    }

    /**
     * Falls back to the bundled template text loaded in the static initialiser, or to "" if that
     * load failed.
     */
    public String getErrorMsgTemplate() {
        return defaultIfBlank((String) this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.ERROR_MSG_TEMPLATE.getKey()), ERRORMSG_TEMPLATE);
    }

    /**
     * For blank input the bundled template text itself is written into the store, so from then on
     * the stored copy no longer follows ERRORMSG_TEMPLATE.
     */
    public void setErrorMsgTemplate(String errorMsgTemplate) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.ERROR_MSG_TEMPLATE.getKey(), trimToEmpty(defaultIfBlank(errorMsgTemplate, ERRORMSG_TEMPLATE)));
    }

    public Boolean getEnableErrorMsgTemplate() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.ENABLE_ERRORMSG_TEMPLATE.getKey())), FALSE);
    }

    public void setEnableErrorMsgTemplate(Boolean enableErrorMsgTemplate) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.ENABLE_ERRORMSG_TEMPLATE.getKey(),
                BooleanUtils.toString(enableErrorMsgTemplate, "true", "false", "false"));
    }

    /**
     * Plain toBoolean, so the restriction is off until "true" or a similar value is stored.
     */
    public Boolean getPluginApiAccessRestriction() {
        return BooleanUtils.toBoolean((String)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.PLUGIN_API_ACCESS_RESTRICTION.getKey()));
    }

    public void setPluginApiAccessRestriction(Boolean pluginApiAccessRestriction) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.PLUGIN_API_ACCESS_RESTRICTION.getKey(), BooleanUtils.toString(pluginApiAccessRestriction, "true", "false", "false"));
    }

    public String getSingleLogoutURL() {
        return defaultIfBlank((String) this.pluginSettings.get(MoOAuthPluginConstants.OAuthConfiguration.SINGLE_LOGOUT_URL.getKey()), "");
    }

    public void setSingleLogoutURL(String singleLogoutURL) {
        this.pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.SINGLE_LOGOUT_URL.getKey(),
                trimToEmpty(defaultIfBlank(singleLogoutURL, "")));
    }

    /**
     * Off by default; the template text is kept independently and still returned by
     * getLogoutTemplate.
     */
    public Boolean getEnablelogoutTemplate() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.ENABLE_LOGOUT_TEMPLATE.getKey())), FALSE);
    }

    public void setEnablelogoutTemplate(Boolean enablelogoutTemplate) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.ENABLE_LOGOUT_TEMPLATE.getKey(),
                BooleanUtils.toString(enablelogoutTemplate, "true", "false", "false"));
    }

    /**
     * Blank or absent reads as the built-in HTML from getDefaultLogoutTemplate.
     */
    public String getLogoutTemplate() {
        return defaultIfBlank((String)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.LOGOUT_TEMPLATE.getKey()), getDefaultLogoutTemplate());
    }

    /**
     * Blank input stores a copy of the built-in HTML, so the key then holds that text rather than
     * staying empty.
     */
    public void setLogoutTemplate(String logoutTemplate) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.LOGOUT_TEMPLATE.getKey(),
                trimToEmpty(defaultIfBlank(logoutTemplate, this.getDefaultLogoutTemplate())));
    }

    public Boolean getDefaultLoginDisabled() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.DISABLE_DEFAULT_LOGIN.getKey())), FALSE);
    }

    public void setDefaultLoginDisabled(Boolean defaultLoginDisabled) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.DISABLE_DEFAULT_LOGIN.getKey(), BooleanUtils.toString(defaultLoginDisabled, "true", "false", "false"));
    }

    /**
     * Absent or blank reads as TRUE; otherwise the stored text decides, so "false" or unrecognised
     * text gives FALSE.
     */
    public Boolean getBackdoorEnabled() {
        String backdoorEnabled = (String)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.ENABLE_BACKDOOR.getKey());
        if (StringUtils.isBlank(backdoorEnabled) || backdoorEnabled == null) {
            return Boolean.TRUE;
        }

        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(backdoorEnabled), false);
    }

    public void setBackdoorEnabled(Boolean backdoorEnabled) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.ENABLE_BACKDOOR.getKey(), BooleanUtils.toString(backdoorEnabled, "true", "false", "false"));
    }

    /**
     * Plain toBoolean, so restriction is off until "true" or a similar value is stored.
     */
    public Boolean getRestrictBackdoor() {
        return BooleanUtils.toBoolean((String)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.RESTRICT_BACKDOOR.getKey()));
    }

    public void setRestrictBackdoor(Boolean restrictBackdoor) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.RESTRICT_BACKDOOR.getKey(), BooleanUtils.toString(restrictBackdoor, "true", "false", "false"));
    }

    /**
     * Same fallback as getAgentGroups: null or empty yields a fresh one-element list with the
     * first default group, not saved.
     */
    public List<String> getBackdoorGroups() {
        List<String> backdoorGroups = (List)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.BACKDOOR_GROUPS.getKey());
        if (backdoorGroups == null || backdoorGroups.size() == 0) {
            backdoorGroups = new ArrayList();
            backdoorGroups.add(this.getDefaultGroupForInitialConfiguration().get(0).trim());
        }

        return backdoorGroups;
    }

    public void setBackdoorGroups(List<String> backdoorGroups) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.BACKDOOR_GROUPS.getKey(), backdoorGroups);
    }

    /**
     * Absent or blank reads as TRUE; stored text such as "false" turns it off.
     */
    public Boolean getEnableAutoRedirectDelay() {
        String autoRedirectDelay = (String)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.ENABLE_AUTO_REDIRECT_DELAY.getKey());
        if (StringUtils.isBlank(autoRedirectDelay)) {
            return Boolean.TRUE;
        } else {
            return toBooleanDefaultIfNull(BooleanUtils.toBoolean(autoRedirectDelay), false);
        }
    }

    public void setEnableAutoRedirectDelay(Boolean enableAutoRedirectDelay) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.ENABLE_AUTO_REDIRECT_DELAY.getKey(), BooleanUtils.toString(enableAutoRedirectDelay, "true", "false", "false"));
    }

    /**
     * Off by default, separate from the main getDefaultLoginDisabled flag.
     */
    public Boolean getDefaultLoginDisabledJSD() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.DISABLE_DEFAULT_LOGIN_JSD.getKey())), FALSE);
    }

    public void setDefaultLoginDisabledJSD(Boolean defaultLoginDisabledJSD) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.DISABLE_DEFAULT_LOGIN_JSD.getKey(), BooleanUtils.toString(defaultLoginDisabledJSD, "true", "false", "false"));
    }

    /**
     * Absent or blank reads as TRUE; a stored value goes through toBoolean, so "false" or
     * unrecognised text gives FALSE.
     */
    public Boolean getBackdoorEnabledJSD() {
        String backdoorEnabledJSD = (String)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.ENABLE_BACKDOOR_JSD.getKey());
        if (StringUtils.isBlank(backdoorEnabledJSD)) {
            return Boolean.TRUE;
        } else {
            return toBooleanDefaultIfNull(BooleanUtils.toBoolean(backdoorEnabledJSD), true);
        }
    }

    public void setBackdoorEnabledJSD(Boolean backdoorEnabledJSD) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.ENABLE_BACKDOOR_JSD.getKey(), BooleanUtils.toString(backdoorEnabledJSD, "true", "false", "false"));
    }

    public String getRestrictAutoRedirectURLs() {
        return defaultIfBlank((String)this.pluginSettings.get(MoOAuthPluginConstants.SignInSettings.RESTRICT_AUTO_REDIRECT_URL.getKey()), "");
    }

    public void setRestrictAutoRedirectURLs(String autoRedirectURLs) {
        this.pluginSettings.put(MoOAuthPluginConstants.SignInSettings.RESTRICT_AUTO_REDIRECT_URL.getKey(), trimToEmpty(defaultIfBlank(autoRedirectURLs, "")));
    }

    /**
     * Builds a login URL with oauth_sso=false whose os_destination is the web-sudo page, also with
     * oauth_sso=false. For example, base <base> gives
     * <base>/login.jsp?oauth_sso=false&os_destination=<base>/secure/admin/WebSudoAuthenticate!default.jspa?oauth_sso=false.
     */
    public String getAdminSessionUrl() {
        return this.getLoginPageUrl().concat("?oauth_sso=false&os_destination=").concat(this.getBaseUrl().concat("/secure/admin/WebSudoAuthenticate!default.jspa?oauth_sso=false"));
    }

    /**
     * Fixed key that none of the clear or reset methods here removes, so it survives them.
     */
    public Boolean getResetSettings() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean((String)this.pluginSettings.get("lanvirio.oauth.RESET_SETTINGS")), FALSE);
    }

    public void setResetSettings(Boolean resetSettings) {
        this.pluginSettings.put("lanvirio.oauth.RESET_SETTINGS", BooleanUtils.toString(resetSettings, "true", "false", "false"));
    }

    /**
     * Stored under a fixed key outside the enum groups; removeIdp rewrites it, and the enum resets
     * leave it.
     */
    public void setIdpMap(HashMap<String, String> idpMap) {
        this.pluginSettings.put("lanvirio.oauth.IDP_MAP", idpMap);
    }

    /**
     * Raw cast to HashMap. A missing value gives a new empty map that is not saved, and a value of
     * another type fails the cast.
     */
    public HashMap<String, String> getIdpMap() {
        HashMap<String, String> idpMap = (HashMap)this.pluginSettings.get("lanvirio.oauth.IDP_MAP");
        if (idpMap == null) {
            return new HashMap();
        }
        return idpMap;
    }

    public void setIdPList(ArrayList<String> idpList) {
        this.pluginSettings.put("lanvirio.oauth.IDP_LIST", idpList);
    }

    /**
     * A missing list gives a new empty ArrayList that is not saved; clearPluginSettings and
     * removeIdp rely on this to never see null.
     */
    public ArrayList<String> getIdPList() {
        ArrayList<String> idpList = (ArrayList)this.pluginSettings.get("lanvirio.oauth.IDP_LIST");
        if (idpList == null) {
            return new ArrayList();
        }
            return idpList;
    }

    /**
     * The key is the prefix followed directly by the IdP name, so "idp1" gives
     * "lanvirio.oauth.IDP_CONFIGidp1". The config is stored as JSON text.
     */
    public void setIdpConfig(JSONObject idpConfigObj, String idpName) {
        LOGGER.debug("setIdPConfig idpConfigString " + idpConfigObj.toString());
        LOGGER.debug("setIdPConfig key lanvirio.oauth.IDP_CONFIG" + idpName);
        this.pluginSettings.put("lanvirio.oauth.IDP_CONFIG" + idpName, idpConfigObj.toString());
    }

    /**
     * Returns null when the key is absent or blank, so callers must check. Malformed stored JSON
     * surfaces as a JSONException from the JSONObject constructor.
     */
    public JSONObject getIdpConfig(String idpName) throws JSONException {
        LOGGER.debug("getIdPConfig key lanvirio.oauth.IDP_CONFIG" + idpName);
        String idpConfigString = (String)this.pluginSettings.get("lanvirio.oauth.IDP_CONFIG" + idpName);
        if (StringUtils.isNotBlank(idpConfigString)) {
            return new JSONObject(idpConfigString);
        } else {
            return null;
        }
    }

    /**
     * The key is the prefix followed directly by the ID, for example
     * "lanvirio.oauth.ATTRIBUTE_MAPPING_CONFIGidp1". removeIdp deletes only the IDP_CONFIG key, so
     * this entry stays after an IdP is removed.
     */
    public void setAttributeMappingConfig(JSONObject attributeMappingConfig, String idpID) {
        this.pluginSettings.put("lanvirio.oauth.ATTRIBUTE_MAPPING_CONFIG" + idpID, attributeMappingConfig.toString());
    }

    /**
     * Same contract as getIdpConfig: null for a blank or absent key, and a JSONException for
     * unparsable text.
     */
    public JSONObject getAttributeMappingConfig(String idpID) throws JSONException {
        String attributeMappingConfig = (String)this.pluginSettings.get("lanvirio.oauth.ATTRIBUTE_MAPPING_CONFIG" + idpID);
        if (StringUtils.isNotBlank(attributeMappingConfig)) {
            return new JSONObject(attributeMappingConfig);
        }
        return null;
    }

    /**
     * Keyed like setAttributeMappingConfig, as prefix plus ID, and likewise left in place by
     * removeIdp.
     */
    public void setGroupMappingConfig(JSONObject groupMappingConfig, String idpID) {
        this.pluginSettings.put("lanvirio.oauth.GROUP_MAPPING_CONFIG" + idpID, groupMappingConfig.toString());
    }

    public JSONObject getGroupMappingConfig(String idpID) throws JSONException {
        String groupMappingConfig = (String)this.pluginSettings.get("lanvirio.oauth.GROUP_MAPPING_CONFIG" + idpID);
        if (StringUtils.isNotBlank(groupMappingConfig)) {
            return new JSONObject(groupMappingConfig);
        }
        return null;
    }


    /**
     * Arrays.asList wraps the array as a list before storing, and a null array throws inside
     * Arrays.asList.
     */
    public void setDomains(String[] domains) {
        this.pluginSettings.put(DomainMappingSettings.DOMAINS.getKey(), Arrays.asList(domains));
    }

    @SuppressWarnings("unchecked")
    public List<String> getDomains() {
        // Missing reads as a new empty list that is not saved.
        List<String> domains = (List<String>) this.pluginSettings.get(DomainMappingSettings.DOMAINS.getKey());
        return domains != null ? domains : new ArrayList<>();
    }

    public void setUseDomainMapping(Boolean useDomainMapping) {
        this.pluginSettings.put(DomainMappingSettings.USE_DOMAIN_MAPPING.getKey(),
                BooleanUtils.toString(useDomainMapping, "true", "false", "false"));
    }

    public Boolean getUseDomainMapping() {
        return toBooleanDefaultIfNull(BooleanUtils.toBoolean(
                (String) pluginSettings.get(DomainMappingSettings.USE_DOMAIN_MAPPING.getKey())), FALSE);
    }

    /**
     * Keys are domains and values are IdP IDs, as getDomainsFromidpID and removeIdp read them.
     */
    public void setDomainMapping(HashMap<String, String> domainMapping) {
        pluginSettings.put(DomainMappingSettings.DOMAIN_MAPPING.getKey(), domainMapping);
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, String> getDomainMapping() {
        HashMap<String, String> domainMapping = (HashMap<String, String>) this.pluginSettings
                .get(DomainMappingSettings.DOMAIN_MAPPING.getKey());
        return domainMapping != null ? domainMapping : new HashMap<>();
    }

    /**
     * Collects every domain whose mapped IdP equals idpID. For example, {a.com=idp1, b.com=idp2,
     * c.com=idp1} with idp1 gives {a.com, c.com}. Objects.equals makes a null idpID match only
     * null values.
     */
    public Set<String> getDomainsFromidpID(String idpID) {
        HashMap<String, String> domainMapping = (HashMap<String, String>) this.pluginSettings
                .get(DomainMappingSettings.DOMAIN_MAPPING.getKey());
        if (domainMapping != null) {
            Set<String> domains = new HashSet<String>();
            for (Map.Entry<String, String> entry : domainMapping.entrySet()) {
                if (Objects.equals(idpID, entry.getValue())) {
                    domains.add(entry.getKey());
                }
            }
            return domains;
        }
        // A stored mapping yields a HashSet and a missing one an empty TreeSet, so only the empty
        // result is a sorted set.
        return new TreeSet<String>();
    }


    /**
     * The message shows by default: absent or blank reads as TRUE.
     */
    public Boolean getShowRestApiMsg() {
        String showRestApiMsg = (String) pluginSettings.get(MoOAuthPluginConstants.OAuthConfiguration.SHOW_REST_API_MSG.getKey());
        if (StringUtils.isBlank(showRestApiMsg)) {
            return Boolean.TRUE;
        }
        return BooleanUtils.toBoolean(showRestApiMsg);
    }

    public void setShowRestApiMsg(Boolean showRestApiMsg) {
        pluginSettings.put(MoOAuthPluginConstants.OAuthConfiguration.SHOW_REST_API_MSG.getKey(), BooleanUtils.toString(showRestApiMsg, "true", "false", "false"));
    }

    /**
     * Full wipe of everything the enum groups cover. It also removes each IdP through removeIdp
     * and resets domain mapping, but not the fixed-key values such as tokens or RESET_SETTINGS.
     */
    public void clearPluginSettings() {
        // IdPs are removed first, while the IdP list still names them, so their config keys and
        // domain mappings are dropped before the bulk resets.
        for (String idp : getIdPList()) {
            removeIdp(idp);
        }
        this.resetOAuthConfig();
        this.resetAttributeMapping();
        this.resetGroupMapping();
        this.resetSignOnSettings();
        // This is the only clear method that also resets the domain-mapping settings.
        this.resetDomainMappingSettings();
    }

    /**
     * Deletes one IdP's config key, drops it from the IdP list and map, removes its domain
     * mappings, and prunes the domain list to domains that still have a mapping. Each changed
     * structure is written back.
     */
    public void removeIdp(String idpID) {
        this.pluginSettings.remove("lanvirio.oauth.IDP_CONFIG" + idpID);
        ArrayList<String> idpList = this.getIdPList();
        HashMap<String, String> idpMap = this.getIdpMap();
        // getIdPList never returns null, so the null test always passes. The map entry is removed
        // only when the list contains the ID, so an ID present only in the map stays there.
        if (idpList != null && idpList.contains(idpID)) {
            idpList.remove(idpID);
            idpMap.remove(idpID);
        }
        // Both are written back even when nothing changed.
        this.setIdpMap(idpMap);
        this.setIdPList(idpList);
        HashMap<String, String> domainMapping = this.getDomainMapping();
        List<String> domains = this.getDomains();
        // Entries are removed through the iterator so the entry set can shrink during the walk
        // without a ConcurrentModificationException.
        Iterator<Map.Entry<String, String>> domainMappingIterator = domainMapping.entrySet().iterator();
        while (domainMappingIterator.hasNext()) {
            Map.Entry<String, String> currentEntry = domainMappingIterator.next();
            // Every mapping value must be non-null, since equals is called on it.
            if (currentEntry.getValue().equals(idpID)) {
                domainMappingIterator.remove();
            }
        }
        LOGGER.debug("[removeIdP] Domain Mapping: " + domainMapping.toString());
        LOGGER.debug("[removeIdP] Domains Before Remove : " + domains.toString());
        // Domains to drop are gathered first and removed in a second loop, because removing from
        // domains inside the for-each over it would throw ConcurrentModificationException.
        List<String> removedDomains = new LinkedList<>();
        // Any domain without a remaining mapping is dropped, not only those of this IdP. For
        // example, domains [a.com, b.com, c.com] with mapping {a.com=idp1, b.com=idp2} and idpID
        // idp1 leave mapping {b.com=idp2} and domains [b.com].
        for (String domain : domains) {
            if (!domainMapping.keySet().contains(domain)) {
                removedDomains.add(domain);
            }
        }
        LOGGER.debug("Need To Remove Domain : " + removedDomains);
        if (removedDomains.size() > 0) {
            for (String removedDomain : removedDomains) {
                domains.remove(removedDomain);
            }
        }
        LOGGER.debug("[removeIdP] Domains After Remove: " + domains.toString());
        // Mapping and domain list are saved together at the end, so every stored domain has a
        // mapping entry.
        this.setDomainMapping(domainMapping);
        this.setDomains(domains.toArray(new String[0]));
    }

    /**
     * Removes token and test-state keys, then resets the OAuth, attribute and group enum groups.
     * It leaves sign-on settings, domain mapping, RETURN_URL and all IdP entries untouched.
     */
    public void clearOldConfiguration() {
        this.pluginSettings.remove("lanvirio.oauth.GOOGLE_REFRESH_TOKEN");
        this.pluginSettings.remove("lanvirio.oauth.REFRESH_TOKEN");
        this.pluginSettings.remove("lanvirio.oauth.ACCESS_TOKEN");
        this.pluginSettings.remove("lanvirio.oauth.IS_CREDENTIALS_VERIFIED");
        this.pluginSettings.remove("lanvirio.oauth.USER_INFO_MAP");
        this.pluginSettings.remove("lanvirio.oauth.CURRENT_URL");
        // These two keys have no getter or setter in this class but are cleared alongside the
        // others.
        this.pluginSettings.remove("lanvirio.oauth.IS_TEST_CONFIGURATION_CLICKED");
        this.pluginSettings.remove("lanvirio.oauth.IS_VERIFY_CREDENTIALS_CLICKED");
        this.resetOAuthConfig();
        this.resetAttributeMapping();
        this.resetGroupMapping();
    }

    /**
     * Like clearOldConfiguration but also removes RETURN_URL and resets sign-on settings. It still
     * leaves IdP entries and domain-mapping settings in place.
     */
    public void clearPluginConfiguration() {
        this.pluginSettings.remove("lanvirio.oauth.USER_INFO_MAP");
        this.pluginSettings.remove("lanvirio.oauth.CURRENT_URL");
        this.pluginSettings.remove("lanvirio.oauth.IS_TEST_CONFIGURATION_CLICKED");
        this.pluginSettings.remove("lanvirio.oauth.IS_VERIFY_CREDENTIALS_CLICKED");
        this.pluginSettings.remove("lanvirio.oauth.REFRESH_TOKEN");
        this.pluginSettings.remove("lanvirio.oauth.ACCESS_TOKEN");
        this.pluginSettings.remove("lanvirio.oauth.IS_CREDENTIALS_VERIFIED");
        this.pluginSettings.remove("lanvirio.oauth.RETURN_URL");
        this.pluginSettings.remove("lanvirio.oauth.GOOGLE_REFRESH_TOKEN");
        this.resetOAuthConfig();
        this.resetAttributeMapping();
        this.resetGroupMapping();
        this.resetSignOnSettings();
    }

    /**
     * Removes every key in the OAuthConfiguration enum, so each matching getter returns its
     * fallback afterwards.
     */
    public void resetOAuthConfig() {
        LOGGER.debug("resetOAuthConfig called ");
        for (MoOAuthPluginConstants.OAuthConfiguration constant : MoOAuthPluginConstants.OAuthConfiguration.values()) {
            this.resetConfig(constant.getKey());
        }
    }

    /**
     * Removes every AttributeMapping key, including the custom attribute map.
     */
    public void resetAttributeMapping() {
        LOGGER.debug("resetAttributeMapping called ");
        for (MoOAuthPluginConstants.AttributeMapping constant : MoOAuthPluginConstants.AttributeMapping.values()) {
            this.resetConfig(constant.getKey());
        }
    }

    /**
     * Removes every GroupMapping key, including default groups and role mapping, so
     * getDefaultGroups falls back to Jira's default group.
     */
    public void resetGroupMapping() {
        LOGGER.debug("resetGroupMapping called ");
        for (MoOAuthPluginConstants.GroupMapping constant : MoOAuthPluginConstants.GroupMapping.values()) {
            this.resetConfig(constant.getKey());
        }
    }

    /**
     * Removes every SignInSettings key, so backdoor and service-desk flags return to their TRUE
     * defaults.
     */
    public void resetSignOnSettings() {
        LOGGER.debug("resetSignOnSettings called ");
        for (MoOAuthPluginConstants.SignInSettings constant : MoOAuthPluginConstants.SignInSettings.values()) {
            this.resetConfig(constant.getKey());
        }
    }

    /**
     * Removes every DomainMappingSettings key, so getDomains and getDomainMapping return empty
     * collections.
     */
    public void resetDomainMappingSettings() {
        LOGGER.debug("resetDomainMappingSettings called ");
        for (MoOAuthPluginConstants.DomainMappingSettings constant : MoOAuthPluginConstants.DomainMappingSettings.values()) {
            this.resetConfig(constant.getKey());
        }
    }

    /**
     * Only removes the key; the next read of it falls back to the getter's default.
     */
    public void resetConfig(String constantKey) {
        this.pluginSettings.remove(constantKey);
    }

    /**
     * Built-in logout page HTML. Its $-prefixed placeholders for web resources, plugin key and
     * base URL are left as is here for whatever renders the template.
     */
    public String getDefaultLogoutTemplate() {
        return "<html><head><title>Logout</title>$webResourceManager.requireResource('$pluginproperties.pluginkey:resources')<meta name='decorator' content='atl.general'></head><body class='aui-layout aui-theme-default page-type-login' ><div class='aui-page-panel'><div class='aui-page-panel-inner'><section class='aui-page-panel-content'><header><h1>You have logged out successfully</h1></header><div class='aui-message info'><p class='title'>You are now logged out. Any automatic login has also been stopped.</p><p>Didn't mean to log out?<a href='$baseUrl'> Log in again.</a><p></div></section></div></div></body></html>";
    }


    /**
     * True whenever MoOAuthHttpUtils.getCookie returns a non-null result for the
     * verify_credentials_in_use name; the cookie value is not inspected.
     */
    public boolean isVerifyCredentialsInUse(HttpServletRequest request) {
        return MoOAuthHttpUtils.getCookie("verify_credentials_in_use", request) != null ;
    }

    /**
     * Same presence-only test as isVerifyCredentialsInUse, for the test_configuration_in_use
     * cookie.
     */
    public boolean isTestIDPConfigurationInUse(HttpServletRequest request) {
        return MoOAuthHttpUtils.getCookie("test_configuration_in_use", request) != null ;
    }


    public PluginSettingsFactory getPluginSettingsFactory() {
        return pluginSettingsFactory;
    }

    /**
     * Reads only the first array element and splits it on commas. StringUtils.split treats
     * adjacent separators as one and drops empty tokens, so "a,,b" gives [a, b]. A null array
     * gives an empty ArrayList.
     */
    public List<String> convertArrayToList(String[] agentGroups) {
        List<String> agentGroupsList = new ArrayList<>();
        if(agentGroups != null) {
            // The result of Arrays.asList is fixed-size, so it cannot grow or shrink after this
            // point.
            agentGroupsList = Arrays.asList(StringUtils.split(agentGroups[0], ","));
            agentGroupsList.removeAll(Arrays.asList(new String[]{null, ""}));
        }
        return agentGroupsList;
    }

    /**
     * Same behaviour as convertArrayToList: the first element is split on commas, and a null array
     * gives an empty list.
     */
    public List<String> convertGroupsArrayToList(String[] agentGroups) {
        List<String> agentGroupsList = new ArrayList<>();
        if(agentGroups != null) {
            agentGroupsList = Arrays.asList(StringUtils.split(agentGroups[0], ","));
            agentGroupsList.removeAll(Arrays.asList(new String[]{null, ""}));
        }

        return agentGroupsList;
    }

    /**
     * Returns the current store, which is the one replaced by setPluginSettings or
     * setPluginSettingsFactory if either was called.
     */
    public PluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(PluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    /**
     * Creates a new BuildUtilsInfoImpl on each call and returns its version-number array.
     */
    public int[] getJiraVersionNumber() {
       BuildUtilsInfo buildUtilsInfo = new BuildUtilsInfoImpl();
       return buildUtilsInfo.getVersionNumbers();
    }

    /**
     * Looks up this plugin by the license manager's plugin key, logs its name and returns its
     * declared version.
     */
    public String getPluginVersion() {
        String pluginKey = this.pluginLicenseManager.getPluginKey();
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);
        LOGGER.debug("Plugin Name: " + plugin.getName());
        return plugin.getPluginInformation().getVersion();
    }

    /**
     * Uses the same key lookup as getPluginVersion and returns the plugin's display name.
     */
    public String getPluginName() {
        String pluginKey = this.pluginLicenseManager.getPluginKey();
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);
        return plugin.getName();
    }
}
