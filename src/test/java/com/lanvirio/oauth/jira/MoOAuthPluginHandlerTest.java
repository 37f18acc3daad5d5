package com.lanvirio.oauth.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvirio.oauth.jira.dto.MoIDPConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.JiraStandIn;

/**
 * The rules of the per-IdP configuration that the jobs rest on, through the components the
 * Jira stand-in creates.
 */
public class MoOAuthPluginHandlerTest {

    private JiraStandIn jira;
    private MoOAuthSettings settings;
    private MoOAuthPluginHandler pluginHandler;
    private MoOAuthPluginConfigurationsHandler configurationsHandler;

    @Before
    public void start() throws Exception {
        // Port 0 lets Jetty pick a free port. Each construction also registers a new in-memory
        // settings store and new host services in the static ComponentAccessor, replacing those of
        // the previous test, so no settings carry over between tests.
        jira = new JiraStandIn(0);
        settings = jira.getComponent(MoOAuthSettings.class);
        pluginHandler = jira.getComponent(MoOAuthPluginHandler.class);
        configurationsHandler = jira.getComponent(MoOAuthPluginConfigurationsHandler.class);
    }

    @After
    public void stop() throws Exception {
        jira.stop();
    }

    private void saveMappings(String idpID) {
        // assertMappings checks only some of these values; "mail", "given", "family" and
        // "en:English" are saved but never asserted.
        pluginHandler.saveAttributeMapping(idpID, "upn", "mail", "^(.*)@", true, "name", false, "given", "family",
                null, "email", true, "en:English", "locale", Map.of("team", "grp"));
        pluginHandler.saveRoleMapping(idpID, "groups", false, true, new HashMap<>(Map.of("developers", "devs")),
                List.of("jira-software-users"), null, "allUsers", true, false, null, List.of("jira-administrators"));
    }

    private static void assertMappings(MoIDPConfig config) {
        assertEquals("upn", config.getUsernameAttribute());
        assertEquals("^(.*)@", config.getRegexPattern());
        assertTrue(config.getRegexPatternEnabled());
        assertFalse(config.getUseSeparateNameAttributes());
        assertFalse(config.getKeepExistingUserAttributesOauth());
        assertEquals("email", config.getLoginUserAttributeOauth());
        assertEquals("locale", config.getLanguageMapping());
        assertEquals(Map.of("team", "grp"), config.getCustomAttributeMapping());
        assertEquals("groups", config.getRoleAttribute());
        assertFalse(config.getKeepExistingUserRoles());
        assertEquals(Map.of("developers", "devs"), config.getRoleMapping());
        assertEquals(List.of("jira-software-users"), config.getDefaultGroups());
        assertFalse(config.getRestrictUserCreation());
        assertEquals("allUsers", config.getEnableDefaultGroupsFor());
        assertTrue(config.getOnTheFlyGroupMapping());
        assertEquals(List.of("jira-administrators"), config.getOnTheFlyDoNotRemoveGroups());
    }

    @Test
    public void savedMappingsAreConstructedAgainAndAnUnknownIdpLeavesFieldsNull() {
        saveMappings("idp");
        MoIDPConfig config = pluginHandler.constructIdpConfigObject("idp");
        assertEquals("idp", config.getId());
        assertMappings(config);

        // An IdP that was never saved still gives a config object rather than null, with null
        // fields, including the Boolean and List ones. A caller that unboxes
        // getKeepExistingUserRoles() would get a NullPointerException.
        MoIDPConfig unknown = pluginHandler.constructIdpConfigObject("unknown");
        assertNull(unknown.getClientID());
        assertNull(unknown.getKeepExistingUserRoles());
        assertNull(unknown.getDefaultGroups());
    }

    @Test
    public void savedMappingsSurviveExportAndImport() {
        // The client ID "c2", the app name, the agent groups, the domains and the domain mapping
        // asserted below come from this import, not from saveMappings.
        configurationsHandler.importPluginConfigurations(JobsTest.CONFIG);
        saveMappings("idp-two");
        settings.setLoginButtonText("Company login");
        String export = configurationsHandler.generateConfigurationsJson();

        // Clearing first means every value asserted after the re-import must have travelled
        // through the export string, not stayed behind in the settings.
        settings.clearPluginSettings();
        configurationsHandler.importPluginConfigurations(export);
        MoIDPConfig config = pluginHandler.constructIdpConfigObject("idp-two");
        assertEquals("c2", config.getClientID());
        assertEquals("Azure", config.getCustomAppName());
        assertMappings(config);
        assertEquals("Company login", settings.getLoginButtonText());
        assertEquals(List.of("jira-servicedesk-agents"), settings.getAgentGroups());
        assertEquals(Arrays.asList("example.com", "example.org"), settings.getDomains());
        assertEquals("idp-one", settings.getDomainMapping().get("example.com"));
    }

    @Test
    public void domainMappingIsCheckedOnlyWhenOn() {
        // With the check off, even a null list is valid. With it on, a null list, an empty list,
        // or a list with one blank entry (" ") is invalid.
        assertTrue(pluginHandler.isValidDomainMapping(null, false));
        assertFalse(pluginHandler.isValidDomainMapping(null, true));
        assertFalse(pluginHandler.isValidDomainMapping(new String[0], true));
        assertFalse(pluginHandler.isValidDomainMapping(new String[] {"example.com", " "}, true));
        assertTrue(pluginHandler.isValidDomainMapping(new String[] {"example.com"}, true));

        // With the check off, any text passes. With it on, surrounding spaces are accepted, as in
        // " mail.example.co.uk ". One bad entry fails the whole list: "localhost" fails even
        // beside a good domain, and so does a label that starts with a hyphen.
        assertTrue(pluginHandler.isValidDomainEntered(new String[] {"not a domain"}, false));
        assertTrue(pluginHandler.isValidDomainEntered(new String[] {" mail.example.co.uk "}, true));
        assertFalse(pluginHandler.isValidDomainEntered(new String[] {"example.com", "localhost"}, true));
        assertFalse(pluginHandler.isValidDomainEntered(new String[] {"-bad.example.com"}, true));
    }

    @Test
    public void oldSettingsMoveToANewIdpWhenAPageOpens() throws Exception {
        settings.setAppName("Google");
        settings.setClientID("old-client");
        settings.setClientSecret("old-secret");
        settings.setUsernameAttribute("email");
        settings.setRoleMapping(new HashMap<>(Map.of("developers", "devs")));

        new java.net.URL(jira.getBaseUrl() + "/secure/admin/oauth.groupmapping.jspa").openStream().close();
        assertEquals(1, settings.getIdPList().size());
        // The new IdP's ID is not fixed by the test, so it is read back from the list, which holds
        // exactly one entry.
        String idpID = settings.getIdPList().get(0);
        assertEquals("Google", settings.getIdpMap().get(idpID));
        MoIDPConfig config = pluginHandler.constructIdpConfigObject(idpID);
        assertEquals("old-client", config.getClientID());
        assertEquals("email", config.getUsernameAttribute());
        assertEquals(Map.of("developers", "devs"), config.getRoleMapping());
        // The test never set jira-software-users, so this default group comes from the migration
        // itself.
        assertEquals(List.of("jira-software-users"), config.getDefaultGroups());
        // After the move, the old single-IdP client ID is left as an empty string, not null.
        assertEquals("", settings.getClientID());
    }

    @Test
    public void usersAndGroupsComeFromJira() {
        // Lowercase group names match "JIRA", so the search ignores case. The limit of 5 is above
        // the three matches, so all of them come back.
        assertEquals(List.of("jira-administrators", "jira-servicedesk-agents", "jira-software-users"),
                MoOAuthPluginHandler.retrieveGroups("JIRA", 5));
        // "*" matches every group, and the limit of 2 cuts the list to its first two names.
        assertEquals(List.of("developers", "jira-administrators"), MoOAuthPluginHandler.retrieveGroups("*", 2));
        // An unknown user gives an empty string rather than null.
        assertEquals("", pluginHandler.getUserEmailAddress("nobody"));
        assertTrue(pluginHandler.isUserPresentInGroups("bob", List.of("jira-servicedesk-agents", "developers")));
        // A name with no Jira user gives false rather than an exception.
        assertFalse(pluginHandler.isUserPresentInGroups("nobody", List.of("developers")));
    }
}
