/*
 * Groups the setting names into five enums by settings section, and every getKey builds the stored
 * key as PREFIX followed by the constant's name(), so CLIENT_ID's key is PREFIX + "CLIENT_ID".
 * Because the key comes from name() and not from position, renaming a constant changes the key
 * under which its value is found. Two constants with the same name in different enums would share
 * one key.
 */
package com.lanvirio.oauth.jira;

/**
 * The keys of the stored settings, by section. A constant's name is its key in an exported file,
 * and getKey() is its stored key.
 */
public class MoOAuthPluginConstants {

    /**
     * Shared by all five getKey methods, so changing it moves every stored key at once.
     */
    private static final String PREFIX = "lanvirio.oauth.";

    /**
     * Keys of each IdP's application object: MoOAuthPluginHandler reads and writes each of them
     * with getKey() inside that one JSON object, not as separate settings.
     */
    public enum OAuthConfiguration {
        ACCESSTOKEN_END_POINT,
        ACR_VALUE_CHECK,
        APP_HOSTED_ON,
        AUTHORIZE_END_POINT,
        CHECK_ISSUER_FOR,
        CLIENT_ID,
        CLIENT_SECRET,
        CUSTOM_APP_NAME,
        CUSTOM_ISSUER_VALUE,
        DEFAULT_APP_NAME,
        DIRECTORY_ID,
        DOMAIN_NAME,
        ENABLE_CHECK_ISSUER_FOR,
        FETCH_GROUPS_ENDPOINT,
        HOST_NAME,
        JWKS_END_POINT,
        NONCE_CHECK,
        PUBLIC_KEY,
        REALM_NAME,
        SCOPE,
        SEND_TOKEN_AUTHORIZATION_PARAMETERS_IN,
        SHOW_REST_API_MSG,
        SINGLE_LOGOUT_URL,
        TENANT_ID,
        USERINFO_END_POINT,
        USE_STATE_PARAMETER,
        VALIDATE_SIGNATURE_METHOD;

        /**
         * Same body in each enum: PREFIX plus the exact constant name with its case kept; the only
         * separator is the dot that ends PREFIX.
         */
        public String getKey() {
            return PREFIX + name();
        }
    }

    /**
     * AttributeMapping keys are used the same way inside each IdP's attribute object, and
     * GroupMapping keys inside its group object.
     */
    public enum AttributeMapping {
        CUSTOM_ATTRIBUTE_MAPPING,
        CUSTOM_LANGUAGE_ATTRIBUTE,
        EMAIL_ATTRIBUTE,
        ENABLE_LANGUAGE_MAPPING,
        ENABLE_REGEX_PATTERN,
        FIRST_NAME_ATTRIBUTE,
        FULL_NAME_ATTRIBUTE,
        KEEP_EXISTING_USER_ATTRIBUTES,
        LANGUAGE_MAP,
        LAST_NAME_ATTRIBUTE,
        LOGIN_USER_BY_ATTRIBUTE,
        REGEX_PATTERN,
        USERNAME_ATTRIBUTE,
        USE_SEPARATE_NAME_ATTRIBUTE;

        public String getKey() {
            return PREFIX + name();
        }
    }

    public enum GroupMapping {
        CREATE_NEW_GROUPS,
        CREATE_USER_IF_ROLE_MAPPED,
        DEFAULT_GROUPS,
        ENABLE_DEFAULT_GROUPS_FOR,
        KEEP_EXISTING_USER_ROLES,
        ON_THE_FLY_ASSIGN_NEW_GROUPS_ONLY,
        ON_THE_FLY_DO_NOT_REMOVE_GROUPS,
        ON_THE_FLY_GROUP_MAPPING,
        RESTRICT_USER_CREATION,
        ROLE_ATTRIBUTE,
        ROLE_MAPPING;

        public String getKey() {
            return PREFIX + name();
        }
    }

    public enum SignInSettings {
        ADMIN_SESSION_OPTION,
        AGENTS_GROUP_REGEX_PATTERN,
        AGENT_GROUPS,
        ALLOWED_DOMAINS,
        BACKDOOR_GROUPS,
        CUSTOM_LOGOUT_URL,
        DISABLE_DEFAULT_LOGIN,
        DISABLE_DEFAULT_LOGIN_JSD,
        ENABLE_AUTO_REDIRECT_DELAY,
        ENABLE_BACKDOOR,
        ENABLE_BACKDOOR_JSD,
        ENABLE_ERRORMSG_TEMPLATE,
        ENABLE_FOR_AGENTS,
        ENABLE_FOR_SERVICE_DESK,
        ENABLE_FOR_SOFTWARE,
        ENABLE_LOGOUT_TEMPLATE,
        ERROR_MSG_TEMPLATE,
        LOGIN_BUTTON_TEXT,
        LOGOUT_TEMPLATE,
        PLUGIN_API_ACCESS_RESTRICTION,
        RELAY_STATE,
        RESTRICT_AUTO_REDIRECT_URL,
        RESTRICT_BACKDOOR,
        SSO_BUTTON_LOCATION;

        public String getKey() {
            return PREFIX + name();
        }
    }

    public enum DomainMappingSettings {
        DOMAINS,
        DOMAIN_MAPPING,
        USE_DOMAIN_MAPPING;

        public String getKey() {
            return PREFIX + name();
        }
    }
}
