/*
 * Starts a fresh JiraStandIn before each test and stops it after, then drives the
 * login-configuration and logout servlets and the admin actions over HTTP with one shared
 * HttpClient. Most tests first load CONFIG through the import handler directly, then assert on
 * response bodies, Location headers, or the settings and handler objects taken from the same
 * instance. The helpers compose: request builds a URL from the base, as adds Basic credentials,
 * send returns the body as text, and post and upload wrap send for form and multipart bodies.
 */
package com.lanvirio.oauth.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.JiraStandIn;

/**
 * Each job through the Jira stand-in, over real HTTP.
 */
public class JobsTest {

    /**
     * Two IdPs in the sectioned format, keyed by constant names: only idp-one has mappings and a
     * single logout URL, idp-two only a client id. Agents are members of jira-servicedesk-agents,
     * and domain mapping sends example.com to idp-one and example.org to idp-two, which the login,
     * domain and export tests rely on.
     */
    static final String CONFIG = """
            {"Identity Providers": [
              {"ID": "idp-one", "Name": "Okta",
               "Application Configuration": {"CLIENT_ID": "c1", "CLIENT_SECRET": "s1",
                 "SINGLE_LOGOUT_URL": "https://idp.example.com/logout"},
               "Attribute Mapping": {"USERNAME_ATTRIBUTE": "sub"},
               "Group Mapping": {"DEFAULT_GROUPS": ["developers"], "ROLE_MAPPING": {"developers": "devs"}}},
              {"ID": "idp-two", "Name": "Azure", "Application Configuration": {"CLIENT_ID": "c2"}}],
             "Sign In Settings": {"ENABLE_FOR_AGENTS": true, "AGENT_GROUPS": ["jira-servicedesk-agents"]},
             "Domain Mapping Configurations": {"USE_DOMAIN_MAPPING": true, "DOMAINS": ["example.com", "example.org"],
               "DOMAIN_MAPPING": {"example.com": "idp-one", "example.org": "idp-two"}}}""";

    private static final String GET_CONFIG = "/plugins/servlet/oauth/getconfig";
    private static final String LOGOUT = "/plugins/servlet/oauth/logout";
    /**
     * Ends in a dot so action names append directly, e.g. ADMIN + "listoauth.jspa".
     */
    private static final String ADMIN = "/secure/admin/oauth.";

    /**
     * A client from newHttpClient does not follow redirects, so redirect responses come back as
     * they are and location can read their Location header.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    private JiraStandIn jira;
    private MoOAuthSettings settings;
    private MoOAuthPluginHandler pluginHandler;

    @Before
    public void start() throws Exception {
        // A new instance per test, so every test starts from the same settings and users; stop in
        // @After releases it.
        jira = new JiraStandIn(0);
        // Taken from the instance that serves the requests, so a change made through settings
        // shows in the next response, as the restriction and logout tests rely on.
        settings = jira.getComponent(MoOAuthSettings.class);
        pluginHandler = jira.getComponent(MoOAuthPluginHandler.class);
    }

    @After
    public void stop() throws Exception {
        jira.stop();
    }

    /**
     * Calls the import handler directly, without HTTP, so tests not about importing get CONFIG
     * without an upload.
     */
    private void importConfig() {
        jira.getComponent(MoOAuthPluginConfigurationsHandler.class).importPluginConfigurations(CONFIG);
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(jira.getBaseUrl() + path));
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String path) throws Exception {
        return send(request(path));
    }

    /**
     * Form bodies must already be URL-encoded; a "+" stands for a space, as the domain tests use.
     */
    private String post(String path, String form) throws Exception {
        return send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(BodyPublishers.ofString(form))).body();
    }

    /**
     * Hand-built multipart body with boundary "b": a field importFileSubmitted=true and a file
     * part configFile holding the JSON. Each part header ends in CRLF CRLF, and the final "--b--"
     * closes the body.
     */
    private HttpResponse<String> upload(String json) throws Exception {
        String body = "--b\r\nContent-Disposition: form-data; name=\"importFileSubmitted\"\r\n\r\ntrue\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"configFile\"; filename=\"config.json\"\r\n"
                + "Content-Type: application/json\r\n\r\n" + json + "\r\n--b--\r\n";
        return send(request(ADMIN + "importexport.jspa").header("Content-Type", "multipart/form-data; boundary=b")
                .POST(BodyPublishers.ofString(body)));
    }

    /**
     * Null when the response has no Location header, which assertEquals then compares against the
     * expected URL.
     */
    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse(null);
    }

    /**
     * Basic credentials for user with password "x". In these tests a request without this header
     * saves settings, while one made as bob is refused.
     */
    private static HttpRequest.Builder as(String user, HttpRequest.Builder request) {
        return request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes()));
    }

    /**
     * A dynamic proxy implementing PluginLicense: getError gives EXPIRED, isEvaluation gives true,
     * and every other method answers false, so it only suits code that calls these two or methods
     * returning boolean.
     */
    private static PluginLicense expiredEvaluation() {
        return (PluginLicense) Proxy.newProxyInstance(JobsTest.class.getClassLoader(), new Class<?>[] {PluginLicense.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getError" -> Option.option(LicenseError.EXPIRED);
                    case "isEvaluation" -> true;
                    default -> false;
                });
    }

    @Test
    public void loginConfigurationNamesTheIdpOfTheDomainTheAgentAndSingleLogout() throws Exception {
        importConfig();
        JSONObject config = new JSONObject(get(GET_CONFIG + "?username=bob@example.org").body());
        assertTrue(config.getBoolean("isConfigured"));
        assertTrue(config.getBoolean("useDomainMapping"));
        assertEquals("idp-two", config.getString("idp"));
        assertEquals("Okta", config.getJSONObject("idpMap").getString("idp-one"));
        assertFalse(config.getBoolean("enableSingleLogout"));

        config = new JSONObject(get(GET_CONFIG + "?username=alice&calledFor=agentValidation").body());
        assertTrue(config.getBoolean("isAgent"));
        assertEquals("alice@example.com", config.getString("userAgentEmailAddress"));
        config = new JSONObject(get(GET_CONFIG + "?username=bob&calledFor=agentValidation").body());
        assertFalse(config.getBoolean("isAgent"));

        config = new JSONObject(send(request(GET_CONFIG).header("Cookie", "mo.jira-oauth.logoutcookie=idp-one")).body());
        assertTrue(config.getBoolean("enableSingleLogout"));
    }

    @Test
    public void loginConfigurationIsRefusedOffJiraWhenRestrictedAndEmptyForAnExpiredEvaluation() throws Exception {
        settings.setPluginApiAccessRestriction(true);
        assertEquals(403, get(GET_CONFIG).statusCode());
        HttpRequest.Builder fromJira = request(GET_CONFIG).header("Referer", jira.getBaseUrl() + "/login.jsp");
        assertFalse(new JSONObject(send(fromJira).body()).getBoolean("isConfigured"));

        jira.licenseManager.setLicense(expiredEvaluation());
        assertEquals("{\"isConfigured\":false}", send(fromJira).body());
    }

    @Test
    public void logoutGoesToTheSingleLogoutUrlOfTheCookiesIdpOnly() throws Exception {
        importConfig();
        HttpResponse<String> response = send(request(LOGOUT).header("Cookie", "mo.jira-oauth.logoutcookie=idp-one"));
        assertEquals("https://idp.example.com/logout", location(response));
        assertEquals(jira.getBaseUrl() + "/secure/Logout!default.jspa", location(get(LOGOUT + "?application=jira")));
        assertEquals(settings.getJSDLoginPageUrl() + "&logout=true", location(get(LOGOUT)));
    }

    @Test
    public void logoutRendersTheTemplateBeforeTheCustomUrl() throws Exception {
        settings.setCustomLogoutURL("https://example.com/bye");
        assertEquals("https://example.com/bye", location(get(LOGOUT)));
        settings.setEnablelogoutTemplate(true);
        String page = get(LOGOUT + "?application=jira").body();
        assertTrue(page, page.contains("<a href='" + jira.getBaseUrl() + "'> Log in again.</a>"));
    }

    @Test
    public void attributeMappingIsSavedAndShownAgain() throws Exception {
        importConfig();
        String page = post(ADMIN + "attributemapping.jspa", "attributeMappingSubmitted=true&idpID=idp-two"
                + "&usernameAttributeOauth=upn&emailAttributeOauth=mail&regexPatternOauth=&fullNameAttributeOauth=name"
                + "&firstNameAttributeOauth=&lastNameAttributeOauth=&loginUserAttributeOauth=email"
                + "&userAttrKey[0]=team&userAttrValue[0]=grp&userAttrKey[1]=&userAttrValue[1]=x&totalNumberOfRoles=2");
        assertTrue(page, page.contains("Settings saved successfully."));

        page = get(ADMIN + "attributemapping.jspa?idpID=idp-two").body();
        assertTrue(page, page.contains("<h2>User attribute mapping for Azure</h2>"));
        assertTrue(page.contains("name=\"usernameAttributeOauth\" value=\"upn\""));
        assertTrue(page.contains("<option selected>email</option>"));
        assertTrue(page.contains("name=\"userAttrKey[0]\" value=\"team\""));
        assertTrue(page.contains("name=\"keepExistingUserAttributesOauth\" value=\"true\" >"));
    }

    @Test
    public void attributeMappingIsNotSavedWithAnInvalidFormOrByANonAdministrator() throws Exception {
        importConfig();
        String form = "attributeMappingSubmitted=true&idpID=idp-two&usernameAttributeOauth=upn&emailAttributeOauth="
                + "&fullNameAttributeOauth=&firstNameAttributeOauth=&lastNameAttributeOauth=";
        String page = post(ADMIN + "attributemapping.jspa", form + "&regexPatternEnabledOauth=true&regexPatternOauth=(");
        assertTrue(page, page.contains("Regular expression is not valid"));
        page = post(ADMIN + "attributemapping.jspa", form + "&loginUserAttributeOauth=email");
        assertTrue(page, page.contains("Email cannot be empty."));
        page = post(ADMIN + "attributemapping.jspa", form.replace("usernameAttributeOauth=upn", "usernameAttributeOauth="));
        assertTrue(page, page.contains("Username cannot be empty."));
        page = send(as("bob", request(ADMIN + "attributemapping.jspa")).header("Content-Type",
                "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(form))).body();
        assertTrue(page, page.contains("You need system administrator rights to change these settings."));
        assertNull(pluginHandler.constructIdpConfigObject("idp-two").getUsernameAttribute());
    }

    @Test
    public void groupMappingIsSavedAndShownWithJirasGroups() throws Exception {
        importConfig();
        String page = post(ADMIN + "groupmapping.jspa", "roleMappingSubmitted=true&idpID=idp-one&roleAttributeOauth=groups"
                + "&defaultGroupsOauth=jira-software-users,,developers&enableDefaultGroupsForOauth=allUsers"
                + "&userGroupKey_0=jira-administrators&userGroupValue_0=admins"
                + "&userGroupKey_1=select-group-to-map&userGroupValue_1=x&totalNumberOfRoles=2");
        assertTrue(page, page.contains("Settings saved successfully."));

        page = get(ADMIN + "groupmapping.jspa").body();
        assertTrue(page, page.contains("<h2>Group mapping for Okta</h2>"));
        assertTrue(page.contains("name=\"defaultGroupsOauth\" value=\"jira-software-users,developers\""));
        assertTrue(page.contains("<option selected>allUsers</option>"));
        assertTrue(page.contains("<option selected>jira-administrators</option>"));
        assertFalse(page.contains("value=\"devs\""));
        assertTrue(page.contains("<option>jira-servicedesk-agents</option>"));
        assertTrue(page.contains("name=\"keepExistingUserRolesOauth\" value=\"true\" >"));

        page = post(ADMIN + "groupmapping.jspa", "roleMappingSubmitted=true&idpID=idp-one&roleAttributeOauth="
                + "&onTheFlyGroupCreationOauth=true");
        assertTrue(page, page.contains("Group Attribute can't be blank when On The Fly Group Mapping is enabled."));
        send(as("bob", request(ADMIN + "groupmapping.jspa")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(BodyPublishers.ofString("roleMappingSubmitted=false&idpID=idp-one&roleAttributeOauth=other")));
        assertEquals("groups", pluginHandler.constructIdpConfigObject("idp-one").getRoleAttribute());
    }

    @Test
    public void configuredApplicationsSaveTheDomainMapping() throws Exception {
        assertEquals(jira.getBaseUrl() + ADMIN + "configure.jspa", location(get(ADMIN + "listoauth.jspa")));
        importConfig();
        String page = post(ADMIN + "listoauth.jspa", "domainsSubmitted=true&useDomainMapping=true"
                + "&domains=+example.net+&domains=example.io");
        assertTrue(page, page.contains("Settings saved successfully."));
        assertTrue(page.contains("<td>Azure</td>"));
        assertTrue(page.contains("value=\"example.net\""));
        assertEquals("idp-two", settings.getDomainMapping().get("example.io"));
        assertTrue(get(ADMIN + "listoauth.jspa?status=success").body().contains("Settings saved successfully."));
        assertTrue(get(ADMIN + "listoauth.jspa?operation=delete&status=missing").body()
                .contains("OAuth Provider does not exist"));
    }

    @Test
    public void configuredApplicationsRefuseAnInvalidDomainMappingAndStillListTheApplications() throws Exception {
        importConfig();
        String[][] cases = {
                {"&domains=example.net&domains=+", "Please enter a domain for every application"},
                {"&domains=example.net&domains=not_a_domain", "Invalid domain entered. Please enter valid domain."},
                {"&domains=example.net", "You must add domains for all the applications"}};
        for (String[] invalid : cases) {
            String page = post(ADMIN + "listoauth.jspa", "domainsSubmitted=true&useDomainMapping=true" + invalid[0]);
            assertTrue(page, page.contains(invalid[1]));
            assertTrue(page, page.contains("<td>Okta</td>"));
            assertTrue(page, page.contains("value=\"example.org\""));
        }
        assertEquals("idp-one", settings.getDomainMapping().get("example.com"));
    }

    @Test
    public void importOfTheNewFormatListsItsApplications() throws Exception {
        assertTrue(upload(CONFIG).body().contains("Configurations Imported Successfully"));
        String page = get(ADMIN + "listoauth.jspa").body();
        assertTrue(page, page.contains("<td>Okta</td>"));
        assertTrue(page.contains("<td>Azure</td>"));

        String error = upload("{\"Identity Providers\": [{\"ID\": \"x\", \"Name\": \"X\","
                + " \"Application Configuration\": {\"CLIENT_ID\": \"cx\"}}, {\"ID\": \"y\", \"Name\": \"Y\"}]}").body();
        assertTrue(error, error.contains("No Application Found. Please upload correct file"));
        assertEquals(settings.getIdPList().toString(), 2, settings.getIdPList().size());
        assertTrue(upload("not json").body().contains("Please make sure you have selected valid configurations file"));
    }

    @Test
    public void importOfTheOldFormatAddsOneApplicationNamedByTheFileOrIdp() throws Exception {
        upload("{\"OAuth Configuration\": {\"CLIENT_ID\": \"old\", \"DEFAULT_APP_NAME\": \"Google\"},"
                + " \"Attribute Mapping\": {\"EMAIL_ATTRIBUTE\": \"mail\"}}");
        String idpID = settings.getIdPList().get(0);
        assertEquals("Google", settings.getIdpMap().get(idpID));
        assertEquals("mail", pluginHandler.constructIdpConfigObject(idpID).getEmailAttribute());

        upload("{\"OAuth Configuration\": {\"CLIENT_ID\": \"old\"}}");
        assertEquals(1, settings.getIdPList().size());
        assertEquals("IDP", settings.getIdpMap().get(settings.getIdPList().get(0)));
    }

    @Test
    public void exportShowsEveryApplicationAlsoWithoutMappings() throws Exception {
        importConfig();
        HttpResponse<String> response = get(ADMIN + "importexport.jspa");
        String page = response.body();
        assertEquals(page, 200, response.statusCode());
        JSONObject export = new JSONObject(page.substring(page.indexOf("{", page.indexOf("<textarea")),
                page.indexOf("</textarea>")));
        assertEquals("Security", export.getString("PLUGIN_NAME"));
        assertEquals(2, export.getJSONArray("Identity Providers").length());
        JSONObject okta = export.getJSONArray("Identity Providers").getJSONObject(0);
        assertEquals("c1", okta.getJSONObject("Application Configuration").getString("CLIENT_ID"));
        assertEquals("idp-one", export.getJSONObject("Domain Mapping Configurations")
                .getJSONObject("DOMAIN_MAPPING").getString("example.com"));
    }

    @Test
    public void contactUsSendsTheQueryOrShowsWhyNot() throws Exception {
        String page = post(ADMIN + "contactus.jspa", "submitSupportQuery=true&email=a@example.com&phone=1&query=Help");
        assertTrue(page, page.contains("Thank you for your query."));
        page = post(ADMIN + "contactus.jspa", "submitSupportQuery=true&email=a@example.com");
        assertTrue(page, page.contains("Please enter your email and your query."));
    }

    @Test
    public void licenceDetailsShowOrRedirectForAnInvalidLicence() throws Exception {
        String page = get(ADMIN + "licensedetails.jspa").body();
        assertTrue(page, page.contains("No licence is installed."));
        assertTrue(page.contains("Security 1.0.0"));
        jira.licenseManager.setLicense(expiredEvaluation());
        assertEquals(jira.getBaseUrl() + "/plugins/servlet/upm", location(get(ADMIN + "licensedetails.jspa")));
    }

    @Test
    public void userDirectoryInfoShowsOrRedirectsForAnInvalidLicence() throws Exception {
        assertTrue(get(ADMIN + "userdirectoryinfo.jspa").body().contains("Jira users: 3"));
        jira.licenseManager.setLicense(expiredEvaluation());
        assertEquals(jira.getBaseUrl() + "/plugins/servlet/upm", location(get(ADMIN + "userdirectoryinfo.jspa")));
    }
}
