/*
 * Backs the group-mapping admin form for OAuth users. WebWork fills the private fields through the
 * setters from request parameters. doExecute checks the license; when roleMappingSubmitted is set,
 * it validates the input, rebuilds the group map from numbered request parameters and saves
 * everything through MoOAuthPluginHandler.saveRoleMapping. On both a save and a plain page load it
 * then picks an IdP id and reloads the fields from that IdP's MoIDPConfig, or from
 * MoOAuthSettings, so the page shows stored values rather than the submitted ones. The getters
 * feed the view; getExistingGroups merges the groups found by retrieveGroups with every group the
 * stored configuration names.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Action for setting up Role Mapping for users coming from OAuth Server
 */

public class MoOAuthGroupMappingAction extends JiraWebActionSupport {
    private static Log LOGGER = LogFactory.getLog(MoOAuthGroupMappingAction.class);
    private MoOAuthSettings settings;
    private PluginLicenseManager pluginLicenseManager;
    /**
     * Raw list rebuilt on every getExistingGroups call, so a value given through setExistingGroups
     * does not survive the next read.
     */
    private List existingGroups;
    private I18nHelper i18nHelper;
    private Boolean roleMappingSubmitted;
    private String roleAttributeOauth;
    /**
     * Submitted as an array, but doExecute reads only element 0, as a comma-separated list of
     * group names.
     */
    private String[] defaultGroupsOauth;
    /**
     * Stored default groups for the view, filled by initializeOAuthConfig or initializeNewForm
     * rather than from the request.
     */
    private List<String> defaultGroupsList;
    private Boolean restrictUserCreationOauth;
    /**
     * Map shown on the page; both initialize methods copy into a TreeMap, so the keys come out in
     * sorted order.
     */
    private Map<String, String> roleMapping;
    private Boolean createUsersIfRoleMapped;
    private Boolean keepExistingUserRolesOauth;
    private MoOAuthPluginHandler pluginHandler;
    private String enableDefaultGroupsForOauth;
    private Boolean onTheFlyGroupCreationOauth;
    private Boolean createNewGroupsOauth;
    private Boolean onTheFlyAssignNewGroupsOnlyOauth;
    /**
     * Same shape as defaultGroupsOauth: only element 0 is read, and it is split on commas.
     */
    private String[] onTheFlyDoNotRemoveGroups;
    private List<String> onTheFlyDoNotRemoveGroupsList;
    private String idpName;
    /**
     * IdP being edited; when blank, doExecute either saves under a fixed default id or picks,
     * creates or skips an IdP before loading the form.
     */
    private String idpID;
    /**
     * Refreshed from settings on every getIdpMap call.
     */
    private HashMap<String, String> idpMap;
    private Boolean gmIdpChanged;

    /**
     * Collaborators arrive through the constructor; the setters further down can replace them.
     */
    public MoOAuthGroupMappingAction(MoOAuthSettings settings,
                                     MoOAuthPluginHandler pluginHandler,
                                     PluginLicenseManager pluginLicenseManager,
                                     I18nHelper i18nHelper) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginLicenseManager = pluginLicenseManager;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Validating all the user input for the Role mapping
     *
     * @return true if any validation error was found
     */
    public Boolean validation() {
        LOGGER.debug("Role Mapping Configuration Action doValidate");
        /**
         * If the form is not submitted, it isn't necessary to process any further.
         * Return immediately.
         */
        if (!BooleanUtils.toBoolean(roleMappingSubmitted)) {
            return false;
        }
            // Every check runs even after one fails, so all messages for the request are added
            // together.
            boolean isError = false;

            if (!isSystemAdministrator()) {
                addErrorMessageByKeyIfAbsent("oauth.error.config.admin.privilege");
                isError = true;
            }

            // Only an explicitly submitted empty array fails here; null means the field was absent
            // and is accepted, for example {} fails while null passes.
            if (defaultGroupsOauth != null && defaultGroupsOauth.length <= 0) {
                LOGGER.error("Default group is blank. Please select atleast one default group.");
                addErrorMessageByKeyIfAbsent("oauth.error.config.defaultgroup.empty");
                isError = true;
            }
            // Blank covers null, empty and whitespace-only, so "  " as the group attribute is
            // rejected while on-the-fly mapping is on.
            if (BooleanUtils.toBoolean(onTheFlyGroupCreationOauth) && StringUtils.isBlank(roleAttributeOauth)) {
                LOGGER.error("Group Attribute can't be blank when On The Fly Group Mapping is enabled.");
                addErrorMessageByKeyIfAbsent("Group Attribute can't be blank when On The Fly Group Mapping is enabled.");
                isError = true;
            }
            return isError;
    }

    /**
     * Executes the request depending upon each scenario of the Role Mapping form
     */
    public String doExecute() throws Exception {
        try {
            // An invalid license sends the browser to the add-on management URL and returns null,
            // so no view is rendered; if sending the redirect throws, the error is logged and the
            // normal flow continues.
            if (!settings.isLicenseValid()) {
                try {
                    getHttpResponse().sendRedirect(settings.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    LOGGER.error("An error occurred while validating license", e);
                }
            }
            /**
             * Save the role map.
             */
            if (BooleanUtils.toBoolean(roleMappingSubmitted)) {
                // validation repeats the roleMappingSubmitted check, which is already true here,
                // and returns true when any message was added.
                Boolean error = validation();
                if (!error) {
                    // Local map shadowing the field; the field is reloaded from stored data
                    // further down, after the save.
                    HashMap<String, String> roleMapping = new HashMap<>();
                    List<String> defaultGroupList = new ArrayList<>();
                    // A missing or blank count becomes "0" and the loop does not run; a
                    // non-numeric value throws NumberFormatException, which the generic catch
                    // turns into the "input" result.
                    int totalNumberOfRoles = Integer.parseInt(
                            StringUtils.defaultIfBlank(request.getParameter("totalNumberOfRoles"), "0"));
                    // Rows are numbered from 0, so totalNumberOfRoles=2 reads
                    // userGroupKey_0/userGroupValue_0 and userGroupKey_1/userGroupValue_1.
                    for (int i = 0; i < totalNumberOfRoles; i++) {
                        String key = request.getParameter("userGroupKey_" + i);
                        String value = request.getParameter("userGroupValue_" + i);
                        // Skips rows with an empty key or value, the "select-group-to-map"
                        // placeholder in any letter case, and keys the map already contains;
                        // stored pairs are trimmed.
                        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value) &&
                                !StringUtils.equalsIgnoreCase("select-group-to-map", key) &&
                                !BooleanUtils.toBoolean(roleMapping.containsKey(key))) {
                            roleMapping.put(key.trim(), value.trim());
                        }
                    }

                    //Multiple default groups
                    if (defaultGroupsOauth != null) {
                        LOGGER.debug("multiple default groups -" + defaultGroupsOauth.toString());
                        // StringUtils.split treats adjacent commas as one separator, so
                        // {"jira-users,,devs"} yields [jira-users, devs].
                        defaultGroupList = Arrays.asList(StringUtils.split(defaultGroupsOauth[0], ","));
                        defaultGroupList.removeAll(Arrays.asList(null, ""));
                    }

                    List<String> onTheFlyDoNotRemoveGroupsList = new ArrayList<>();
                    //Multiple On-The-Fly Do Not Remove Groups
                    if (onTheFlyDoNotRemoveGroups != null && onTheFlyDoNotRemoveGroups.length > 0) {
                        LOGGER.debug("multiple Do not remove groups -" + onTheFlyDoNotRemoveGroups.length);
                        onTheFlyDoNotRemoveGroupsList = Arrays.asList(StringUtils.split(onTheFlyDoNotRemoveGroups[0], ","));
                        onTheFlyDoNotRemoveGroupsList.removeAll(Arrays.asList(null, ""));
                    } else {
                        onTheFlyDoNotRemoveGroupsList = (List<String>) settings.getOnTheFlyDoNotRemoveGroups();
                    }

                    // A save without an IdP id goes under this fixed default id, and because idpID
                    // is then non-blank the IdP-selection block below is skipped.
                    if (StringUtils.isBlank(idpID)) {
                        idpID = "lanvirio.oauth.DEFAULT_IDP_ID";
                    }
                    // The role attribute is trimmed before saving; the remaining form values are
                    // passed as submitted.
                    pluginHandler.saveRoleMapping(
                            idpID, roleAttributeOauth.trim(), keepExistingUserRolesOauth, createUsersIfRoleMapped,
                            roleMapping, defaultGroupList, restrictUserCreationOauth, enableDefaultGroupsForOauth,
                            onTheFlyGroupCreationOauth, createNewGroupsOauth, onTheFlyAssignNewGroupsOnlyOauth,
                            onTheFlyDoNotRemoveGroupsList);
                    addMessageToResponse(i18nHelper.getText("oauth.success.config"), "success", true, null);
                }
            }

            // Runs on page loads without an idp parameter: it takes the first listed IdP when any
            // exist, shows the form from global settings when the client ID or secret is blank,
            // and otherwise creates a random id and hands it to replaceOldSettingsWithNew before
            // loading that IdP.
            if(StringUtils.isBlank(idpID)) {
                if(!settings.getIdpMap().isEmpty()) {
                    idpID = settings.getIdPList().get(0);
                } else if (!StringUtils.isNotBlank(settings.getClientID()) || !StringUtils.isNotBlank(settings.getClientSecret())){
                    initializeNewForm();
                    return "success";
                } else {
                    idpID = UUID.randomUUID().toString();
                    pluginHandler.replaceOldSettingsWithNew(idpID);
                }
            }
            // Loads the fields from the chosen IdP, so the page shows what is stored, also after a
            // failed validation.
            initializeOAuthConfig();
            return "success";

        } catch (MoOAuthPluginException e) {
            LOGGER.error("An error occurred at "
                    + " while initializeOAuthConfig ", e);
            addErrorMessage(e.getMessage());
            return "input";
        } catch (Exception e) {
            LOGGER.error("An error occurred at "
                    + " while initializeOAuthConfig ", e);
            addErrorMessage("An error occurred.");
            return "input";
        }
    }

    /**
     * Initializing the various variables from the IDP configuration object
     */
    private void initializeOAuthConfig() {
        MoIDPConfig idpConfig = pluginHandler.constructIdpConfigObject(idpID);
        idpName = idpConfig.getCustomAppName();
        keepExistingUserRolesOauth = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getKeepExistingUserRoles(), Boolean.TRUE);
        defaultGroupsList = idpConfig.getDefaultGroups();
        roleMapping = new TreeMap(idpConfig.getRoleMapping());
        roleAttributeOauth = idpConfig.getRoleAttribute();
        createUsersIfRoleMapped = idpConfig.getCreateUsersIfRoleMapped();
        restrictUserCreationOauth = idpConfig.getRestrictUserCreation();
        enableDefaultGroupsForOauth = idpConfig.getEnableDefaultGroupsFor();
        onTheFlyGroupCreationOauth = idpConfig.getOnTheFlyGroupMapping();
        createNewGroupsOauth = BooleanUtils.toBooleanDefaultIfNull(idpConfig.getCreateNewGroups(), Boolean.TRUE);
        onTheFlyAssignNewGroupsOnlyOauth = idpConfig.getOnTheFlyAssignNewGroupsOnly();
        onTheFlyDoNotRemoveGroupsList = idpConfig.getOnTheFlyDoNotRemoveGroups();

    }

    /**
     * Gets called when there is no existing IDP by intializing fields from Settings
     */
    private void initializeNewForm() {
        keepExistingUserRolesOauth = BooleanUtils.toBooleanDefaultIfNull(settings.getKeepExistingUserRoles(), Boolean.TRUE);
        defaultGroupsList = (List<String>) settings.getDefaultGroups();
        roleMapping = new TreeMap(settings.getRoleMapping());
        roleAttributeOauth = settings.getRoleAttribute();
        createUsersIfRoleMapped = settings.getCreateUsersIfRoleMapped();
        restrictUserCreationOauth = settings.getRestrictUserCreation();
        enableDefaultGroupsForOauth = settings.getEnableDefaultGroupsFor();
        onTheFlyGroupCreationOauth = settings.getOnTheFlyGroupMapping();
        createNewGroupsOauth = settings.getCreateNewGroups();
        onTheFlyAssignNewGroupsOnlyOauth = settings.getOnTheFlyAssignNewGroupsOnly();
        onTheFlyDoNotRemoveGroupsList = (List<String>) settings.getOnTheFlyDoNotRemoveGroups();

    }

    /**
     * Retrives existing groups for view
     *
     * @return the existing groups plus all groups used in the configuration
     */
    public List<String> getExistingGroups() {
        existingGroups = MoOAuthPluginHandler.retrieveGroups("*", 50);
        if (idpID != null) {
            MoIDPConfig idpConfig = pluginHandler.constructIdpConfigObject(idpID);
            // An IdP without both a client ID and a secret falls through to the settings branch,
            // so its own group lists are not added.
            if (StringUtils.isNotBlank(idpConfig.getClientID()) && StringUtils.isNotBlank(idpConfig.getClientSecret())) {
                if (idpConfig.getDefaultGroups() != null && idpConfig.getDefaultGroups().size() > 0) {
                    for (String group : idpConfig.getDefaultGroups()) {
                        // The trimmed name is checked first, so " devs" is not added when "devs"
                        // is already listed.
                        if (!existingGroups.contains(group.trim())) {
                            existingGroups.add(group.trim());
                        }
                    }
                }
                if (idpConfig.getRoleMapping() != null) {
                    for (String group : idpConfig.getRoleMapping().keySet()) {
                        if (!existingGroups.contains(group.trim())) {
                            existingGroups.add(group.trim());
                        }
                    }
                }
                if (idpConfig.getOnTheFlyDoNotRemoveGroups() != null && idpConfig.getOnTheFlyDoNotRemoveGroups().size() > 0) {
                    for (String group : idpConfig.getOnTheFlyDoNotRemoveGroups()) {
                        if (!existingGroups.contains(group.trim())) {
                            existingGroups.add(group.trim());
                        }
                    }
                }
                return existingGroups;
            } else {

                // Local list shadowing the defaultGroupsOauth field, which holds the submitted
                // array.
                List<String> defaultGroupsOauth = (List<String>) settings.getDefaultGroups();
                if (defaultGroupsOauth != null && defaultGroupsOauth.size() > 0) {
                    for (String group : defaultGroupsOauth) {
                        if (!existingGroups.contains(group.trim())) {
                            existingGroups.add(group.trim());
                        }
                    }
                }
                if (settings.getRoleMapping() != null) {
                    for (String group : settings.getRoleMapping().keySet()) {
                        if (!existingGroups.contains(group.trim())) {
                            existingGroups.add(group.trim());
                        }
                    }
                }
                List<String> onTheFlyDoNotRemoveGroups = (List<String>) settings.getOnTheFlyDoNotRemoveGroups();
                if (onTheFlyDoNotRemoveGroups != null && onTheFlyDoNotRemoveGroups.size() > 0) {
                    for (String group : onTheFlyDoNotRemoveGroups) {
                        if (!existingGroups.contains(group.trim())) {
                            existingGroups.add(group.trim());
                        }
                    }
                }

            }
        } else {

            // No IdP selected: only global settings supply the extra group names.
            List<String> defaultGroupsOauth = (List<String>) settings.getDefaultGroups();
            if (defaultGroupsOauth != null && defaultGroupsOauth.size() > 0) {
                for (String group : defaultGroupsOauth) {
                    if (!existingGroups.contains(group.trim())) {
                        existingGroups.add(group.trim());
                    }
                }
            }
            if (settings.getRoleMapping() != null) {
                for (String group : settings.getRoleMapping().keySet()) {
                    if (!existingGroups.contains(group.trim())) {
                        existingGroups.add(group.trim());
                    }
                }
            }
            List<String> onTheFlyDoNotRemoveGroups = (List<String>) settings.getOnTheFlyDoNotRemoveGroups();
            if (onTheFlyDoNotRemoveGroups != null && onTheFlyDoNotRemoveGroups.size() > 0) {
                for (String group : onTheFlyDoNotRemoveGroups) {
                    if (!existingGroups.contains(group.trim())) {
                        existingGroups.add(group.trim());
                    }
                }
            }
        }
        return existingGroups;
    }

    public I18nHelper getI18nHelper() {
        return i18nHelper;
    }

    public void setI18nHelper(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public MoOAuthSettings getSettings() {
        return settings;
    }

    public void setSettings(MoOAuthSettings settings) {
        this.settings = settings;
    }

    /**
     * Whatever is set here is replaced the next time getExistingGroups is called.
     */
    public void setExistingGroups(ArrayList existingGroups) {
        this.existingGroups = existingGroups;
    }

    public Boolean getRoleMappingSubmitted() {
        return roleMappingSubmitted;
    }

    public void setRoleMappingSubmitted(Boolean roleMappingSubmitted) {
        this.roleMappingSubmitted = roleMappingSubmitted;
    }

    public String getRoleAttributeOauth() {
        return roleAttributeOauth;
    }

    public void setRoleAttributeOauth(String roleAttributeOauth) {
        this.roleAttributeOauth = roleAttributeOauth;
    }

    public String[] getDefaultGroupsOauth() {
        return defaultGroupsOauth;
    }

    public void setDefaultGroupsOauth(String[] defaultGroupsOauth) {
        this.defaultGroupsOauth = defaultGroupsOauth;
    }

    public List<String> getDefaultGroupsList() {
        return defaultGroupsList;
    }

    public void setDefaultGroupsList(List<String> defaultGroupsList) {
        this.defaultGroupsList = defaultGroupsList;
    }

    public Map<String, String> getRoleMapping() {
        return roleMapping;
    }

    public void setRoleMapping(Map<String, String> roleMapping) {
        this.roleMapping = roleMapping;
    }

    public Boolean getCreateUsersIfRoleMapped() {
        return createUsersIfRoleMapped;
    }

    public void setCreateUsersIfRoleMapped(Boolean createUsersIfRoleMapped) {
        this.createUsersIfRoleMapped = createUsersIfRoleMapped;
    }

    public Boolean getKeepExistingUserRolesOauth() {
        return keepExistingUserRolesOauth;
    }

    public void setKeepExistingUserRolesOauth(Boolean keepExistingUserRolesOauth) {
        this.keepExistingUserRolesOauth = keepExistingUserRolesOauth;
    }

    public MoOAuthPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoOAuthPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public Boolean getRestrictUserCreationOauth() {
        return restrictUserCreationOauth;
    }

    public void setRestrictUserCreationOauth(Boolean restrictUserCreationOauth) {
        this.restrictUserCreationOauth = restrictUserCreationOauth;
    }

    public String getIdpName() {
        return idpName;
    }

    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }

    public String getIdpID() {
        return idpID;
    }

    public void setIdpID(String idpID) {
        this.idpID = idpID;
    }

    /**
     * Reads settings on every call, so a map given through setIdpMap is overwritten on the next
     * read.
     */
    public HashMap<String, String> getIdpMap() {
        idpMap = settings.getIdpMap();
        return idpMap;
    }

    public void setIdpMap(HashMap<String, String> idpMap) {
        this.idpMap = idpMap;
    }

    public Boolean getGmIdpChanged() {
        return gmIdpChanged;
    }

    public void setGmIdpChanged(Boolean gmIdpChanged) {
        this.gmIdpChanged = gmIdpChanged;
    }

    public String getEnableDefaultGroupsForOauth() {
        return enableDefaultGroupsForOauth;
    }

    public void setEnableDefaultGroupsForOauth(String enableDefaultGroupsForOauth) {
        this.enableDefaultGroupsForOauth = enableDefaultGroupsForOauth;
    }

    public Boolean getOnTheFlyGroupCreationOauth() {
        return onTheFlyGroupCreationOauth;
    }

    public void setOnTheFlyGroupCreationOauth(Boolean onTheFlyGroupCreationOauth) {
        this.onTheFlyGroupCreationOauth = onTheFlyGroupCreationOauth;
    }

    public Boolean getCreateNewGroupsOauth() {
        return createNewGroupsOauth;
    }

    public void setCreateNewGroupsOauth(Boolean createNewGroupsOauth) {
        this.createNewGroupsOauth = createNewGroupsOauth;
    }

    public Boolean getOnTheFlyAssignNewGroupsOnlyOauth() {
        return onTheFlyAssignNewGroupsOnlyOauth;
    }

    public void setOnTheFlyAssignNewGroupsOnlyOauth(Boolean onTheFlyAssignNewGroupsOnlyOauth) {
        this.onTheFlyAssignNewGroupsOnlyOauth = onTheFlyAssignNewGroupsOnlyOauth;
    }

    public String[] getOnTheFlyDoNotRemoveGroups() {
        return onTheFlyDoNotRemoveGroups;
    }

    public void setOnTheFlyDoNotRemoveGroups(String[] onTheFlyDoNotRemoveGroups) {
        this.onTheFlyDoNotRemoveGroups = onTheFlyDoNotRemoveGroups;
    }

    public List<String> getOnTheFlyDoNotRemoveGroupsList() {
        return onTheFlyDoNotRemoveGroupsList;
    }

    public void setOnTheFlyDoNotRemoveGroupsList(List<String> onTheFlyDoNotRemoveGroupsList) {
        this.onTheFlyDoNotRemoveGroupsList = onTheFlyDoNotRemoveGroupsList;
    }
}
