/*
 * Each IdP's settings are kept as three JSON objects fetched from MoOAuthSettings by IdP id. The
 * save methods load the current object, overwrite their own keys and hand it back, and
 * constructIdpConfigObject reads all three into one MoIDPConfig. Flags are written as
 * "true"/"false" text by toText and read by getBoolean, which gives null only for a key never
 * written. The domain methods check submitted domains and then pair them by position with the
 * stored IdP list, while the rest query Jira's user and group managers or post to the support
 * service; the only instance state is the MoOAuthSettings passed in.
 */
package com.lanvirio.oauth.jira;

import static com.lanvirio.oauth.jira.MoOAuthPluginConstants.AttributeMapping.*;
import static com.lanvirio.oauth.jira.MoOAuthPluginConstants.GroupMapping.*;
import static com.lanvirio.oauth.jira.MoOAuthPluginConstants.OAuthConfiguration.*;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.oauth.MoOAuthPluginException;
import com.lanvirio.oauth.jira.dto.MoIDPConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads and writes the per-IdP configuration, which lives in three JSON texts of the settings
 * (application, attribute mapping, group mapping) keyed like the global settings, and reaches
 * Jira's users and groups for the pages and servlets.
 */
public class MoOAuthPluginHandler {

    private static Log LOGGER = LogFactory.getLog(MoOAuthPluginHandler.class);

    /**
     * The system property that holds the URL of the support service.
     */
    private static final String SUPPORT_URL_PROPERTY = "lanvirio.oauth.support.url";

    /**
     * Stored in the application object beside the OAuthConfiguration keys but not one of them, so
     * its key is spelled out here in the same prefix-plus-name form that getKey builds.
     */
    private static final String IS_CREDENTIALS_VERIFIED = "lanvirio.oauth.IS_CREDENTIALS_VERIFIED";

    /**
     * Used as a whole-string match after trimming: one or more labels, each starting and ending
     * with a letter or digit with hyphens only inside and each followed by a dot, then a final
     * part of two or more letters. "example.com" and "a-b.example.io" pass; "not_a_domain",
     * "localhost" and "a-.com" fail.
     */
    private static final Pattern DOMAIN_PATTERN = Pattern.compile("([a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}");

    private MoOAuthSettings settings;

    public MoOAuthPluginHandler(MoOAuthSettings settings) {
        this.settings = settings;
    }

    /**
     * Never null: a missing text or key leaves its field null, so an unknown IdP gives a config
     * with only its id set.
     */
    public MoIDPConfig constructIdpConfigObject(String idpID) {
        MoIDPConfig idpConfig = new MoIDPConfig();
        idpConfig.setId(idpID);
        // defaultIfNull swaps a missing object for an empty one, so the opt reads below need no
        // null checks of their own.
        JSONObject app = ObjectUtils.defaultIfNull(settings.getIdpConfig(idpID), new JSONObject());
        JSONObject attributes = ObjectUtils.defaultIfNull(settings.getAttributeMappingConfig(idpID), new JSONObject());
        JSONObject groups = ObjectUtils.defaultIfNull(settings.getGroupMappingConfig(idpID), new JSONObject());

        idpConfig.setAppName(app.optString(DEFAULT_APP_NAME.getKey(), null));
        // A blank or missing custom name falls back to the name the IdP map lists for this id: a
        // stored "" with a map entry "Portal" yields "Portal", and with no map entry the result is
        // null.
        idpConfig.setCustomAppName(StringUtils.defaultIfBlank(app.optString(CUSTOM_APP_NAME.getKey(), null),
                settings.getIdpMap().get(idpID)));
        idpConfig.setClientID(app.optString(CLIENT_ID.getKey(), null));
        idpConfig.setClientSecret(app.optString(CLIENT_SECRET.getKey(), null));
        idpConfig.setAppHostedOn(app.optString(APP_HOSTED_ON.getKey(), null));
        idpConfig.setDomainName(app.optString(DOMAIN_NAME.getKey(), null));
        idpConfig.setScope(app.optString(SCOPE.getKey(), null));
        idpConfig.setTenantID(app.optString(TENANT_ID.getKey(), null));
        // getBoolean leaves the field null when the key is absent, so callers can tell "never
        // saved" from false; once a flag is written through toText it reads back as true or false.
        idpConfig.setCredentialsVerified(getBoolean(app, IS_CREDENTIALS_VERIFIED));
        idpConfig.setUseStateParameter(getBoolean(app, USE_STATE_PARAMETER.getKey()));
        idpConfig.setSingleLogoutURL(app.optString(SINGLE_LOGOUT_URL.getKey(), null));
        idpConfig.setDirectoryId(app.optString(DIRECTORY_ID.getKey(), null));
        idpConfig.setPublicKey(app.optString(PUBLIC_KEY.getKey(), null));
        idpConfig.setValidateSignatureMethod(app.optString(VALIDATE_SIGNATURE_METHOD.getKey(), null));
        idpConfig.setjWKSEndpointURL(app.optString(JWKS_END_POINT.getKey(), null));
        idpConfig.setHostName(app.optString(HOST_NAME.getKey(), null));
        idpConfig.setRealmName(app.optString(REALM_NAME.getKey(), null));
        idpConfig.setEnableCheckIssuerFor(getBoolean(app, ENABLE_CHECK_ISSUER_FOR.getKey()));
        idpConfig.setCheckIssuerFor(app.optString(CHECK_ISSUER_FOR.getKey(), null));
        idpConfig.setCustomIssuerValue(app.optString(CUSTOM_ISSUER_VALUE.getKey(), null));
        idpConfig.setAuthorizeEndpoint(app.optString(AUTHORIZE_END_POINT.getKey(), null));
        idpConfig.setAccessTokenEndpoint(app.optString(ACCESSTOKEN_END_POINT.getKey(), null));
        idpConfig.setUserInfoEndpoint(app.optString(USERINFO_END_POINT.getKey(), null));
        idpConfig.setFetchGroupsEndpoint(app.optString(FETCH_GROUPS_ENDPOINT.getKey(), null));
        idpConfig.setSendTokenAuthParameterIn(app.optString(SEND_TOKEN_AUTHORIZATION_PARAMETERS_IN.getKey(), null));
        idpConfig.setAcrValueCheck(getBoolean(app, ACR_VALUE_CHECK.getKey()));
        idpConfig.setNonceCheck(getBoolean(app, NONCE_CHECK.getKey()));

        idpConfig.setUsernameAttribute(attributes.optString(USERNAME_ATTRIBUTE.getKey(), null));
        idpConfig.setEmailAttribute(attributes.optString(EMAIL_ATTRIBUTE.getKey(), null));
        idpConfig.setRegexPattern(attributes.optString(REGEX_PATTERN.getKey(), null));
        idpConfig.setRegexPatternEnabled(getBoolean(attributes, ENABLE_REGEX_PATTERN.getKey()));
        idpConfig.setFullNameAttribute(attributes.optString(FULL_NAME_ATTRIBUTE.getKey(), null));
        idpConfig.setUseSeparateNameAttributes(getBoolean(attributes, USE_SEPARATE_NAME_ATTRIBUTE.getKey()));
        idpConfig.setFirstNameAttribute(attributes.optString(FIRST_NAME_ATTRIBUTE.getKey(), null));
        idpConfig.setLastNameAttribute(attributes.optString(LAST_NAME_ATTRIBUTE.getKey(), null));
        idpConfig.setKeepExistingUserAttributesOauth(getBoolean(attributes, KEEP_EXISTING_USER_ATTRIBUTES.getKey()));
        idpConfig.setLoginUserAttributeOauth(attributes.optString(LOGIN_USER_BY_ATTRIBUTE.getKey(), null));
        idpConfig.setEnableLanguageMapping(getBoolean(attributes, ENABLE_LANGUAGE_MAPPING.getKey()));
        idpConfig.setLanguageMap(attributes.optString(LANGUAGE_MAP.getKey(), null));
        idpConfig.setLanguageMapping(attributes.optString(CUSTOM_LANGUAGE_ATTRIBUTE.getKey(), null));
        // getMap copies the nested object into a HashMap of text values, so entry order is not
        // kept; a missing or non-object value gives null, not an empty map.
        idpConfig.setCustomAttributeMapping(getMap(attributes, CUSTOM_ATTRIBUTE_MAPPING.getKey()));

        idpConfig.setKeepExistingUserRoles(getBoolean(groups, KEEP_EXISTING_USER_ROLES.getKey()));
        // Default groups and the do-not-remove list are JSON arrays; getList returns them in
        // stored order, and null rather than an empty list when the key is absent.
        idpConfig.setDefaultGroups(getList(groups, DEFAULT_GROUPS.getKey()));
        idpConfig.setRoleMapping(getMap(groups, ROLE_MAPPING.getKey()));
        idpConfig.setRoleAttribute(groups.optString(ROLE_ATTRIBUTE.getKey(), null));
        idpConfig.setCreateUsersIfRoleMapped(getBoolean(groups, CREATE_USER_IF_ROLE_MAPPED.getKey()));
        idpConfig.setRestrictUserCreation(getBoolean(groups, RESTRICT_USER_CREATION.getKey()));
        idpConfig.setEnableDefaultGroupsFor(groups.optString(ENABLE_DEFAULT_GROUPS_FOR.getKey(), null));
        idpConfig.setOnTheFlyGroupMapping(getBoolean(groups, ON_THE_FLY_GROUP_MAPPING.getKey()));
        idpConfig.setCreateNewGroups(getBoolean(groups, CREATE_NEW_GROUPS.getKey()));
        idpConfig.setOnTheFlyAssignNewGroupsOnly(getBoolean(groups, ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey()));
        idpConfig.setOnTheFlyDoNotRemoveGroups(getList(groups, ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey()));
        return idpConfig;
    }

    /**
     * Loads the current attribute object so keys this method does not write survive, then sets
     * each attribute key from the arguments. A null Boolean argument goes through toText and is
     * stored as "false", so it reads back as false, not null.
     */
    public void saveAttributeMapping(String idpID, String usernameAttribute, String emailAttribute, String regexPattern,
            Boolean regexPatternEnabled, String fullNameAttribute, Boolean useSeparateNameAttributes,
            String firstNameAttribute, String lastNameAttribute, Boolean keepExistingUserAttributes,
            String loginUserAttribute, Boolean enableLanguageMapping, String languageMap, String languageMapping,
            Map<String, String> customAttributeMapping) {
        LOGGER.debug("Saving attribute mapping of " + idpID);
        JSONObject config = ObjectUtils.defaultIfNull(settings.getAttributeMappingConfig(idpID), new JSONObject());
        config.put(USERNAME_ATTRIBUTE.getKey(), usernameAttribute);
        config.put(EMAIL_ATTRIBUTE.getKey(), emailAttribute);
        config.put(REGEX_PATTERN.getKey(), regexPattern);
        config.put(ENABLE_REGEX_PATTERN.getKey(), toText(regexPatternEnabled));
        config.put(FULL_NAME_ATTRIBUTE.getKey(), fullNameAttribute);
        config.put(USE_SEPARATE_NAME_ATTRIBUTE.getKey(), toText(useSeparateNameAttributes));
        config.put(FIRST_NAME_ATTRIBUTE.getKey(), firstNameAttribute);
        config.put(LAST_NAME_ATTRIBUTE.getKey(), lastNameAttribute);
        config.put(KEEP_EXISTING_USER_ATTRIBUTES.getKey(), toText(keepExistingUserAttributes));
        config.put(LOGIN_USER_BY_ATTRIBUTE.getKey(), loginUserAttribute);
        config.put(ENABLE_LANGUAGE_MAPPING.getKey(), toText(enableLanguageMapping));
        config.put(LANGUAGE_MAP.getKey(), languageMap);
        config.put(CUSTOM_LANGUAGE_ATTRIBUTE.getKey(), languageMapping);
        config.put(CUSTOM_ATTRIBUTE_MAPPING.getKey(), customAttributeMapping);
        settings.setAttributeMappingConfig(config, idpID);
    }

    /**
     * Same read-modify-write as saveAttributeMapping, on the group object: keys not written here
     * survive, and each Boolean, null included, is stored as "true" or "false" text.
     */
    public void saveRoleMapping(String idpID, String roleAttribute, Boolean keepExistingUserRoles,
            Boolean createUsersIfRoleMapped, Map<String, String> roleMapping, List<String> defaultGroups,
            Boolean restrictUserCreation, String enableDefaultGroupsFor, Boolean onTheFlyGroupMapping,
            Boolean createNewGroups, Boolean onTheFlyAssignNewGroupsOnly, List<String> onTheFlyDoNotRemoveGroups) {
        LOGGER.debug("Saving group mapping of " + idpID);
        JSONObject config = ObjectUtils.defaultIfNull(settings.getGroupMappingConfig(idpID), new JSONObject());
        config.put(ROLE_ATTRIBUTE.getKey(), roleAttribute);
        config.put(KEEP_EXISTING_USER_ROLES.getKey(), toText(keepExistingUserRoles));
        config.put(CREATE_USER_IF_ROLE_MAPPED.getKey(), toText(createUsersIfRoleMapped));
        config.put(ROLE_MAPPING.getKey(), roleMapping);
        config.put(DEFAULT_GROUPS.getKey(), defaultGroups);
        config.put(RESTRICT_USER_CREATION.getKey(), toText(restrictUserCreation));
        config.put(ENABLE_DEFAULT_GROUPS_FOR.getKey(), enableDefaultGroupsFor);
        config.put(ON_THE_FLY_GROUP_MAPPING.getKey(), toText(onTheFlyGroupMapping));
        config.put(CREATE_NEW_GROUPS.getKey(), toText(createNewGroups));
        config.put(ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY.getKey(), toText(onTheFlyAssignNewGroupsOnly));
        config.put(ON_THE_FLY_DO_NOT_REMOVE_GROUPS.getKey(), onTheFlyDoNotRemoveGroups);
        settings.setGroupMappingConfig(config, idpID);
    }

    /**
     * Moves the old single-IdP settings into the texts of idpID, lists the IdP under its custom
     * name (else its app name) and clears the old settings.
     */
    public void replaceOldSettingsWithNew(String idpID) {
        LOGGER.debug("Moving the old configuration to " + idpID);
        // Built from scratch rather than loaded, so it holds only the keys put here, while the two
        // mapping objects below are merged into whatever idpID already has.
        JSONObject app = new JSONObject();
        app.put(DEFAULT_APP_NAME.getKey(), settings.getAppName());
        app.put(CUSTOM_APP_NAME.getKey(), settings.getCustomAppName());
        app.put(CLIENT_ID.getKey(), settings.getClientID());
        app.put(CLIENT_SECRET.getKey(), settings.getClientSecret());
        app.put(APP_HOSTED_ON.getKey(), settings.getAppHostedOn());
        app.put(DOMAIN_NAME.getKey(), settings.getDomainName());
        app.put(SCOPE.getKey(), settings.getScope());
        app.put(TENANT_ID.getKey(), settings.getTenantID());
        app.put(IS_CREDENTIALS_VERIFIED, toText(settings.getIsCredentialsVerified()));
        app.put(USE_STATE_PARAMETER.getKey(), toText(settings.getUseStateParameter()));
        app.put(SINGLE_LOGOUT_URL.getKey(), settings.getSingleLogoutURL());
        app.put(DIRECTORY_ID.getKey(), settings.getDirectoryId());
        app.put(PUBLIC_KEY.getKey(), settings.getPublicKey());
        app.put(VALIDATE_SIGNATURE_METHOD.getKey(), settings.getValidateSignatureMethod());
        app.put(JWKS_END_POINT.getKey(), settings.getjWKSEndpointURL());
        app.put(HOST_NAME.getKey(), settings.getHostName());
        app.put(REALM_NAME.getKey(), settings.getRealmName());
        app.put(ENABLE_CHECK_ISSUER_FOR.getKey(), toText(settings.getEnableCheckIssuerFor()));
        app.put(CHECK_ISSUER_FOR.getKey(), settings.getCheckIssuerFor());
        app.put(CUSTOM_ISSUER_VALUE.getKey(), settings.getCustomIssuerValue());
        app.put(AUTHORIZE_END_POINT.getKey(), settings.getAuthorizeEndpoint());
        app.put(ACCESSTOKEN_END_POINT.getKey(), settings.getAccessTokenEndpoint());
        app.put(USERINFO_END_POINT.getKey(), settings.getUserInfoEndpoint());
        app.put(FETCH_GROUPS_ENDPOINT.getKey(), settings.getFetchGroupsEndpoint());
        app.put(SEND_TOKEN_AUTHORIZATION_PARAMETERS_IN.getKey(), settings.getSendTokenAuthParameterIn());
        app.put(ACR_VALUE_CHECK.getKey(), toText(settings.getAcrValueCheck()));
        app.put(NONCE_CHECK.getKey(), toText(settings.getNonceCheck()));
        settings.setIdpConfig(app, idpID);

        // Reusing the save methods gives the moved mapping objects the same key and flag format as
        // a save made from the pages.
        saveAttributeMapping(idpID, settings.getUsernameAttribute(), settings.getEmailAttribute(),
                settings.getRegexPattern(), settings.getRegexPatternEnabled(), settings.getFullNameAttribute(),
                settings.getUseSeparateNameAttributes(), settings.getFirstNameAttribute(),
                settings.getLastNameAttribute(), settings.getKeepExistingUserAttributesOauth(),
                settings.getLoginUserAttributeOauth(), settings.getEnableLanguageMapping(), settings.getLanguageMap(),
                settings.getLanguageMapping(), settings.getCustomAttributeMapping());
        saveRoleMapping(idpID, settings.getRoleAttribute(), settings.getKeepExistingUserRoles(),
                settings.getCreateUsersIfRoleMapped(), settings.getRoleMapping(),
                (List<String>) settings.getDefaultGroups(), settings.getRestrictUserCreation(),
                settings.getEnableDefaultGroupsFor(), settings.getOnTheFlyGroupMapping(),
                settings.getCreateNewGroups(), settings.getOnTheFlyAssignNewGroupsOnly(),
                (List<String>) settings.getOnTheFlyDoNotRemoveGroups());

        // The id is appended only if absent, so moving twice into one id keeps a single list
        // entry, while its map name is overwritten each time; both are written back through the
        // setters afterwards.
        ArrayList<String> idpList = settings.getIdPList();
        HashMap<String, String> idpMap = settings.getIdpMap();
        if (!idpList.contains(idpID)) {
            idpList.add(idpID);
        }
        // The custom name unless blank, else the app name: custom "" with app name "Portal" lists
        // the IdP as "Portal".
        idpMap.put(idpID, StringUtils.defaultIfBlank(settings.getCustomAppName(), settings.getAppName()));
        settings.setIdPList(idpList);
        settings.setIdpMap(idpMap);
        // Runs last because every step above reads the old values through the settings getters;
        // clearing earlier would hand them cleared values.
        settings.clearOldConfiguration();
    }

    /**
     * The sign-in section back to its defaults; the group lists are kept as empty lists so that an
     * import stores arrays as lists.
     */
    public void saveDefaultSignInSettings() {
        // The reset comes first so the empty lists set after it are the values that remain.
        settings.resetSignOnSettings();
        settings.setAgentGroups(new ArrayList<>());
        settings.setBackdoorGroups(new ArrayList<>());
    }

    /**
     * The domain mapping section back to its defaults, with an empty domain list and mapping.
     */
    public void saveDefaultDomainMappingSettings() {
        // As in saveDefaultSignInSettings, the reset precedes the explicit empty array and map so
        // those are the final values.
        settings.resetDomainMappingSettings();
        settings.setDomains(new String[0]);
        settings.setDomainMapping(new HashMap<>());
    }

    /**
     * With mapping on, false when no domain was sent or one of them is blank.
     */
    public boolean isValidDomainMapping(String[] domains, Boolean useDomainMapping) {
        // With the flag null or false the answer is true whatever was sent. With it on, a null or
        // empty array fails, and so does any null, empty or whitespace-only entry: {"example.net",
        // " "} gives false.
        return !BooleanUtils.toBoolean(useDomainMapping)
                || (ArrayUtils.isNotEmpty(domains) && !StringUtils.isAnyBlank(domains));
    }

    /**
     * With mapping on, true only when every entry is a domain name such as example.com.
     */
    public Boolean isValidDomainEntered(String[] domains, boolean useDomainMapping) {
        // Each entry is trimmed before matching, so " example.com " passes; the first failing
        // entry returns false at once, and an empty array returns true.
        if (useDomainMapping) {
            for (String domain : domains) {
                if (!DOMAIN_PATTERN.matcher(StringUtils.trimToEmpty(domain)).matches()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stores the flag and, when domains were sent, the trimmed domains with the i-th domain mapped
     * to the i-th IdP of the IdP list.
     */
    public void saveListIDPConfigurations(String[] domains, boolean useDomainMapping) {
        // The flag is stored even when no domains came; a null array leaves the stored domains and
        // mapping as they were.
        settings.setUseDomainMapping(useDomainMapping);
        if (domains != null) {
            // The trimmed array is what gets stored, empty entries included, so positions stay
            // aligned with the IdP list.
            String[] trimmedDomains = StringUtils.stripAll(domains);
            List<String> idpList = settings.getIdPList();
            // A new map on each save, so pairs from an earlier save do not carry over.
            HashMap<String, String> domainMapping = new HashMap<>();
            // Pairing stops at the shorter length: three domains for two IdPs store the third
            // domain but map it to nothing. E.g. {" example.net ", "example.io"} with IdPs
            // [idp-one, idp-two] gives example.net to idp-one and example.io to idp-two.
            for (int i = 0; i < trimmedDomains.length && i < idpList.size(); i++) {
                // An empty entry skips its IdP instead of shifting later domains; a domain
                // repeated at two positions ends up mapped to the later IdP.
                if (StringUtils.isNotEmpty(trimmedDomains[i])) {
                    domainMapping.put(trimmedDomains[i], idpList.get(i));
                }
            }
            settings.setDomains(trimmedDomains);
            settings.setDomainMapping(domainMapping);
        }
    }

    /**
     * That Jira user's email, or "" when there is no such user.
     */
    public String getUserEmailAddress(String username) {
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(username);
        // An unknown name comes back from getUserByName as null and is turned into "" rather than
        // passed on.
        return user != null ? user.getEmailAddress() : "";
    }

    /**
     * True at the first listed group that holds the user, checked in list order with one group
     * manager call each; false for an unknown user or an empty list.
     */
    public Boolean isUserPresentInGroups(String username, List<String> groups) {
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(username);
        if (user != null) {
            for (String group : groups) {
                if (ComponentAccessor.getGroupManager().isUserInGroup(user, group)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sorted names of Jira's groups that contain the query, ignoring case ("*" matches all), at
     * most limit of them, in a list the caller may add to.
     */
    public static List<String> retrieveGroups(String query, int limit) {
        // Every group Jira holds is tested; a null query matches none, because containsIgnoreCase
        // is false for null, and an empty query matches all.
        List<String> groups = new ArrayList<>();
        for (Group group : ComponentAccessor.getGroupManager().getAllGroups()) {
            if (StringUtils.equals(query, "*") || StringUtils.containsIgnoreCase(group.getName(), query)) {
                groups.add(group.getName());
            }
        }
        // Sorted in natural String order, which is case-sensitive, before the cut, so the limit
        // keeps the first names: groups "developers", "jira-administrators", "jira-software-users"
        // with query "JIRA" and limit 1 give ["jira-administrators"].
        Collections.sort(groups);
        // subList is a view of groups; copying it gives an independent list the caller may grow. A
        // limit of 0 gives an empty list.
        return new ArrayList<>(groups.subList(0, Math.min(limit, groups.size())));
    }

    /**
     * Sends the query as JSON to the support service named by the support URL setting.
     */
    public void submitSupportQuery(String email, String phone, String query) throws MoOAuthPluginException {
        // The property is read on each call, and a blank value fails before any connection is
        // opened.
        String supportUrl = System.getProperty(SUPPORT_URL_PROPERTY);
        if (StringUtils.isBlank(supportUrl)) {
            throw new MoOAuthPluginException(MoOAuthPluginException.PluginErrorCode.SAVING_DETAILS,
                    "The support service is not set up. Please try again later.", null);
        }
        JSONObject body = new JSONObject();
        // putOpt skips null values, so a missing phone is left out of the body instead of being
        // sent as null.
        body.putOpt("email", email);
        body.putOpt("phone", phone);
        body.putOpt("query", query);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(supportUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The stream is closed before the status is read; getResponseCode then completes the
            // exchange.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, other 2xx codes included, counts as failure; the
            // service's error body becomes the shown message when it has text, else a generic one
            // is used.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                InputStream error = connection.getErrorStream();
                String message = error == null ? "" : IOUtils.toString(error, StandardCharsets.UTF_8);
                throw new MoOAuthPluginException(MoOAuthPluginException.PluginErrorCode.SAVING_DETAILS,
                        StringUtils.defaultIfBlank(message, "Your query could not be sent."), null);
            }
        } catch (IOException e) {
            LOGGER.error("An error occurred while sending the support query", e);
            throw new MoOAuthPluginException(MoOAuthPluginException.PluginErrorCode.SAVING_DETAILS,
                    "Your query could not be sent. Please try again later.", e);
        }
    }

    /**
     * True becomes "true", while false and null both become "false", so a flag written this way is
     * never absent afterwards.
     */
    private static String toText(Boolean flag) {
        return BooleanUtils.toString(flag, "true", "false", "false");
    }

    /**
     * has() separates a missing key, giving null, from a stored one; optBoolean turns the
     * "true"/"false" text that toText writes back into a boolean.
     */
    private static Boolean getBoolean(JSONObject config, String key) {
        return config.has(key) ? config.optBoolean(key) : null;
    }

    private static List<String> getList(JSONObject config, String key) {
        // optJSONArray gives null both for a missing key and for a value that is not an array;
        // each element is read with optString, keeping stored order.
        JSONArray array = config.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static Map<String, String> getMap(JSONObject config, String key) {
        // Same null rule as getList for a missing or non-object value; values are read with
        // optString into a HashMap.
        JSONObject object = config.optJSONObject(key);
        if (object == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (String name : object.keySet()) {
            map.put(name, object.optString(name));
        }
        return map;
    }
}
