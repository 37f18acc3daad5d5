/*
 * Holds one identity provider's settings: client credentials and endpoints, token and issuer
 * checks, user attribute mapping, and role and group handling. The class is only a data holder
 * with getters and setters and no validation or links between fields, so rules such as which
 * fields must be set together live in the code that fills and reads it. Boolean settings use the
 * wrapper type, so an unset flag is null rather than false. Only the two map getters substitute an
 * empty value for null. Several accessors drop the Oauth suffix of their field, so property names
 * seen through the accessors differ from the field names.
 */
package com.lanvirio.oauth.jira.dto;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MoIDPConfig {
    
    /**
     * Kept as given; nothing here generates it or checks that it is unique.
     */
    private String id;
    private String appName;
    private String customAppName;
    private String clientID;
    private String clientSecret;
    private String appHostedOn;
    private String domainName;
    private String scope;
    private String tenantID;
    /**
     * Exposed through getCredentialsVerified and setCredentialsVerified, so the accessor-based
     * property name is credentialsVerified, not isCredentialsVerified.
     */
    private Boolean isCredentialsVerified;
    private Boolean useStateParameter;
    private String singleLogoutURL;
    private String directoryId;
    private String publicKey;
    private String validateSignatureMethod;
    /**
     * Its accessors keep the lowercase j after get and set, so renaming either the field or the
     * accessors changes the property name that accessor-based code sees.
     */
    private String jWKSEndpointURL;
    private String hostName;
    private String realmName;
    /**
     * These three issuer fields are stored independently; nothing here clears customIssuerValue
     * when the check is turned off.
     */
    private Boolean enableCheckIssuerFor;
    private String  checkIssuerFor;
    private String customIssuerValue;
    private String authorizeEndpoint;
    private String accessTokenEndpoint;
    private String userInfoEndpoint;
    private String fetchGroupsEndpoint;
    /**
     * Held as a free-form String, so any allowed set of values is enforced only by the code that
     * reads it.
     */
    private String sendTokenAuthParameterIn;
    private Boolean acrValueCheck;
    private Boolean nonceCheck;
    /**
     * From here to loginUserAttributeOauth the fields carry an Oauth suffix; most of their
     * accessors drop it (getUsernameAttribute reads usernameAttributeOauth), but
     * keepExistingUserAttributesOauth and loginUserAttributeOauth keep it.
     */
    private String usernameAttributeOauth;
    private String emailAttributeOauth;
    /**
     * The pattern and its enable flag are separate, so a pattern can be stored while
     * regexPatternEnabledOauth is false or null, and nothing here compiles or checks it.
     */
    private String regexPatternOauth;
    private Boolean regexPatternEnabledOauth;
    private String fullNameAttributeOauth;
    /**
     * The flag and both sets of name attributes are all kept at the same time; choosing between
     * full name and first and last name is left to the callers.
     */
    private Boolean useSeparateNameAttributesOauth;
    private String firstNameAttributeOauth;
    private String lastNameAttributeOauth;
    private Boolean keepExistingUserAttributesOauth;
    private String loginUserAttributeOauth;
    private Boolean enableLanguageMapping;
    /**
     * languageMap and languageMapping are two unrelated Strings as far as this class goes; neither
     * is parsed here.
     */
    private String languageMap;
    private String languageMapping;
    /**
     * Read through a getter that substitutes an empty TreeMap when this is null.
     */
    private Map<String, String> customAttributeMapping;
    private Boolean keepExistingUserRolesOauth;
    /**
     * Unlike the two maps, this list has no fallback, so getDefaultGroups returns null until a
     * list is set.
     */
    private List<String> defaultGroupsOauth;
    /**
     * Same null fallback as customAttributeMapping: getRoleMapping returns a new empty TreeMap
     * while this is unset.
     */
    private Map<String, String> roleMapping ;
    private String roleAttributeOauth;
    private Boolean createUsersIfRoleMapped;
    private Boolean restrictUserCreationOauth;
    /**
     * A String, unlike the Boolean enable flags around it, so its allowed values are set by
     * callers.
     */
    private String enableDefaultGroupsForOauth;
    private Boolean onTheFlyGroupMappingOauth;
    private Boolean createNewGroupsOauth;
    private Boolean onTheFlyAssignNewGroupsOnlyOauth;
    /**
     * Keeps its own name in the accessors and, like the other lists, is returned as is, including
     * null.
     */
    private List<String> onTheFlyDoNotRemoveGroups;

    /**
     * Leaves every field null; values arrive only through the setters.
     */
    public MoIDPConfig() {
        
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCustomAppName() {
        return customAppName;
    }

    public void setCustomAppName(String customAppName) {
        this.customAppName = customAppName;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getTenantID() {
        return tenantID;
    }

    public void setTenantID(String tenantID) {
        this.tenantID = tenantID;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getAppHostedOn() {
        return appHostedOn;
    }

    public void setAppHostedOn(String appHostedOn) {
        this.appHostedOn = appHostedOn;
    }

    /**
     * Returns null, not false, when the flag was never set, so callers testing it must allow for
     * null.
     */
    public Boolean getCredentialsVerified() {
        return isCredentialsVerified;
    }

    public void setCredentialsVerified(Boolean credentialsVerified) {
        isCredentialsVerified = credentialsVerified;
    }

    public Boolean getUseStateParameter() {
        return useStateParameter;
    }

    public void setUseStateParameter(Boolean useStateParameter) {
        this.useStateParameter = useStateParameter;
    }

    public String getSingleLogoutURL() {
        return singleLogoutURL;
    }

    public void setSingleLogoutURL(String singleLogoutURL) {
        this.singleLogoutURL = singleLogoutURL;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setjWKSEndpointURL(String jWKSEndpointURL) {
        this.jWKSEndpointURL = jWKSEndpointURL;
    }

    public void setValidateSignatureMethod(String validateSignatureMethod) {
        this.validateSignatureMethod = validateSignatureMethod;
    }

    public String getjWKSEndpointURL() {
        return jWKSEndpointURL;
    }

    public String getValidateSignatureMethod() {
        return validateSignatureMethod;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCheckIssuerFor() {
        return checkIssuerFor;
    }

    public void setCheckIssuerFor(String checkIssuerFor) {
        this.checkIssuerFor = checkIssuerFor;
    }

    public String getCustomIssuerValue() {
        return customIssuerValue;
    }

    public void setCustomIssuerValue(String customIssuerValue) {
        this.customIssuerValue = customIssuerValue;
    }

    public Boolean getEnableCheckIssuerFor() {
        return enableCheckIssuerFor;
    }

    public void setEnableCheckIssuerFor(Boolean enableCheckIssuerFor) {
        this.enableCheckIssuerFor = enableCheckIssuerFor;
    }

    public String getAuthorizeEndpoint() {
        return authorizeEndpoint;
    }

    public void setAuthorizeEndpoint(String authorizeEndpoint) {
        this.authorizeEndpoint = authorizeEndpoint;
    }

    public String getAccessTokenEndpoint() {
        return accessTokenEndpoint;
    }

    public void setAccessTokenEndpoint(String accessTokenEndpoint) {
        this.accessTokenEndpoint = accessTokenEndpoint;
    }

    public String getUserInfoEndpoint() {
        return userInfoEndpoint;
    }

    public void setUserInfoEndpoint(String userInfoEndpoint) {
        this.userInfoEndpoint = userInfoEndpoint;
    }

    public String getFetchGroupsEndpoint() {
        return fetchGroupsEndpoint;
    }

    public void setFetchGroupsEndpoint(String fetchGroupsEndpoint) {
        this.fetchGroupsEndpoint = fetchGroupsEndpoint;
    }

    /**
     * Accessor name drops the Oauth suffix of usernameAttributeOauth; the same holds for the
     * attribute accessors down to getLastNameAttribute.
     */
    public String getUsernameAttribute() {
        return usernameAttributeOauth;
    }

    public void setUsernameAttribute(String usernameAttribute) {
        this.usernameAttributeOauth = usernameAttribute;
    }

    public String getEmailAttribute() {
        return emailAttributeOauth;
    }

    public void setEmailAttribute(String emailAttribute) {
        this.emailAttributeOauth = emailAttribute;
    }

    public String getRegexPattern() {
        return regexPatternOauth;
    }

    public void setRegexPattern(String regexPattern) {
        this.regexPatternOauth = regexPattern;
    }

    public Boolean getRegexPatternEnabled() {
        return regexPatternEnabledOauth;
    }

    public void setRegexPatternEnabled(Boolean regexPatternEnabled) {
        this.regexPatternEnabledOauth = regexPatternEnabled;
    }

    public String getFullNameAttribute() {
        return fullNameAttributeOauth;
    }

    public void setFullNameAttribute(String fullNameAttribute) {
        this.fullNameAttributeOauth = fullNameAttribute;
    }

    public Boolean getUseSeparateNameAttributes() {
        return useSeparateNameAttributesOauth;
    }

    public void setUseSeparateNameAttributes(Boolean useSeparateNameAttributes) {
        this.useSeparateNameAttributesOauth = useSeparateNameAttributes;
    }

    public String getFirstNameAttribute() {
        return firstNameAttributeOauth;
    }

    public void setFirstNameAttribute(String firstNameAttribute) {
        this.firstNameAttributeOauth = firstNameAttribute;
    }

    public String getLastNameAttribute() {
        return lastNameAttributeOauth;
    }

    public void setLastNameAttribute(String lastNameAttribute) {
        this.lastNameAttributeOauth = lastNameAttribute;
    }


    /**
     * Keeps the Oauth suffix in its accessor names, unlike the attribute accessors above.
     */
    public Boolean getKeepExistingUserAttributesOauth() {
        return keepExistingUserAttributesOauth;
    }

    public void setKeepExistingUserAttributesOauth(Boolean keepExistingUserAttributes) {
        this.keepExistingUserAttributesOauth = keepExistingUserAttributes;
    }

    public String getLoginUserAttributeOauth() {
        return loginUserAttributeOauth;
    }

    public void setLoginUserAttributeOauth(String loginUserAttribute) {
        this.loginUserAttributeOauth = loginUserAttribute;
    }

    public Boolean getEnableLanguageMapping() {
        return enableLanguageMapping;
    }

    public void setEnableLanguageMapping(Boolean enableLanguageMapping) {
        this.enableLanguageMapping = enableLanguageMapping;
    }

    public String getLanguageMap() {
        return languageMap;
    }

    public void setLanguageMap(String languageMap) {
        this.languageMap = languageMap;
    }

    public String getLanguageMapping() {
        return languageMapping;
    }

    public void setLanguageMapping(String languageMapping) {
        this.languageMapping = languageMapping;
    }

    public Boolean getKeepExistingUserRoles() {
        return keepExistingUserRolesOauth;
    }

    public void setKeepExistingUserRoles(Boolean keepExistingUserRoles) {
        this.keepExistingUserRolesOauth = keepExistingUserRoles;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this object.
     */
    public List<String> getDefaultGroups() {
        return defaultGroupsOauth;
    }

    public void setDefaultGroups(List<String> defaultGroups) {
        this.defaultGroupsOauth = defaultGroups;
    }

    /**
     * When roleMapping is null a new empty TreeMap is built on each call and not stored, so
     * entries put into it are lost. Example: with no map set, getRoleMapping().put(a, b) followed
     * by getRoleMapping() gives an empty map again. A stored map is returned itself, so changes
     * made to it do persist.
     */
    public Map<String, String> getRoleMapping() {
        return roleMapping == null ? new TreeMap<>() : roleMapping;
    }

    /**
     * Stores the reference given; passing null brings back the empty-map fallback in the getter.
     */
    public void setRoleMapping(Map<String, String> roleMapping) {
        this.roleMapping = roleMapping;
    }

    public String getRoleAttribute() {
        return roleAttributeOauth;
    }

    public void setRoleAttribute(String roleAttribute) {
        this.roleAttributeOauth = roleAttribute;
    }

    public Boolean getCreateUsersIfRoleMapped() {
        return createUsersIfRoleMapped;
    }

    public void setCreateUsersIfRoleMapped(Boolean createUsersIfRoleMapped) {
        this.createUsersIfRoleMapped = createUsersIfRoleMapped;
    }

    public Boolean getRestrictUserCreation() {
        return restrictUserCreationOauth;
    }

    public void setRestrictUserCreation(Boolean restrictUserCreation) {
        this.restrictUserCreationOauth = restrictUserCreation;
    }

    public String getSendTokenAuthParameterIn() {
        return sendTokenAuthParameterIn;
    }

    public void setSendTokenAuthParameterIn(String sendTokenAuthParameterIn) {
        this.sendTokenAuthParameterIn = sendTokenAuthParameterIn;
    }


    /**
     * Same plain get and set as the other flags, just written on single lines.
     */
    public Boolean getAcrValueCheck() { return acrValueCheck; }

    public void setAcrValueCheck(Boolean acrValueCheck) { this.acrValueCheck = acrValueCheck; }

    public Boolean getNonceCheck() {
        return nonceCheck;
    }

    public void setNonceCheck(Boolean nonceCheck) {
        this.nonceCheck = nonceCheck;
    }

    /**
     * Returns the raw String, null when never set.
     */
    public String getEnableDefaultGroupsFor() {
        return enableDefaultGroupsForOauth;
    }

    public void setEnableDefaultGroupsFor(String enableDefaultGroupsFor) {
        this.enableDefaultGroupsForOauth = enableDefaultGroupsFor;
    }

    /**
     * These three group flags are independent Booleans; how they combine is left to the code that
     * applies group mapping.
     */
    public Boolean getOnTheFlyGroupMapping() {
        return onTheFlyGroupMappingOauth;
    }

    public void setOnTheFlyGroupMapping(Boolean onTheFlyGroupMapping) {
        this.onTheFlyGroupMappingOauth = onTheFlyGroupMapping;
    }

    public Boolean getCreateNewGroups() {
        return createNewGroupsOauth;
    }

    public void setCreateNewGroups(Boolean createNewGroups) {
        this.createNewGroupsOauth = createNewGroups;
    }

    public Boolean getOnTheFlyAssignNewGroupsOnly() {
        return onTheFlyAssignNewGroupsOnlyOauth;
    }

    public void setOnTheFlyAssignNewGroupsOnly(Boolean onTheFlyAssignNewGroupsOnly) {
        this.onTheFlyAssignNewGroupsOnlyOauth = onTheFlyAssignNewGroupsOnly;
    }

    /**
     * No fallback: returns null until a list is set.
     */
    public List<String> getOnTheFlyDoNotRemoveGroups() {
        return onTheFlyDoNotRemoveGroups;
    }

    public void setOnTheFlyDoNotRemoveGroups(List<String> onTheFlyDoNotRemoveGroups) {
        this.onTheFlyDoNotRemoveGroups = onTheFlyDoNotRemoveGroups;
    }

    /**
     * Same rule as getRoleMapping: a fresh empty TreeMap that is not kept while the field is null,
     * otherwise the stored map itself.
     */
    public Map<String, String> getCustomAttributeMapping() {
        return customAttributeMapping == null ? new TreeMap<>() : customAttributeMapping;
    }

    public void setCustomAttributeMapping(Map<String, String> customAttributeMapping) {
        this.customAttributeMapping = customAttributeMapping;
    }
}
