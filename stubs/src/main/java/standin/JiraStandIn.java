// Stand-in for Jira, the host that loads this plug-in (Jira is not served by any registry). It does
// Jira's part for this plug-in only: it reads the plug-in's atlassian-plugin.xml, creates its
// components, and serves its servlets and webwork actions over HTTP on localhost, with in-memory
// settings, a licence manager with no licence installed, and the users and groups of jira-data.json.
// The same process serves a stand-in of the vendor's support service at /support/query.
package standin;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.velocity.one.six.VelocityTemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;
import webwork.util.BeanUtil;

public class JiraStandIn {

    private static final String FRAME = "<html><head><title>$alias</title><style>label{display:block;margin:6px 0}</style></head><body>\n"
            + "#foreach($message in $action.errorMessages)<div class=\"aui-message error\">$message</div>\n#end"
            + "#foreach($message in $action.responseMessages)<div class=\"aui-message success\">$message</div>\n#end"
            + "$body</body></html>\n";

    public final LicenseManager licenseManager;
    private final Map<Class<?>, Object> components = new HashMap<>();
    private final Map<String, Element> actions = new HashMap<>();
    private final VelocityEngine velocity = new VelocityEngine();
    private final Server server;
    private String baseUrl;

    public static void main(String[] args) throws Exception {
        JiraStandIn jira = new JiraStandIn(Integer.getInteger("jira.port", 2990));
        System.out.println("Jira stand-in serving the plug-in at " + jira.getBaseUrl());
        jira.server.join();
    }

    public JiraStandIn(int port) throws Exception {
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocity.init();
        licenseManager = new LicenseManager(plugin.getAttribute("key"));
        registerHostServices(plugin);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        for (Element component : elements(plugin, "component")) {
            Class<?> type = Class.forName(component.getAttribute("class"));
            components.put(type, create(type));
        }
        for (Element servlet : elements(plugin, "servlet")) {
            Servlet instance = (Servlet) create(Class.forName(servlet.getAttribute("class")));
            context.addServlet(new ServletHolder(instance), "/jira/plugins/servlet" + text(servlet, "url-pattern"));
        }
        for (Element action : elements(plugin, "action")) {
            actions.put(action.getAttribute("alias"), action);
        }
        context.addServlet(new ServletHolder(new ActionServlet()), "/jira/secure/admin/*");
        context.addServlet(new ServletHolder(new SupportServlet()), "/support/query");

        server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        int localPort = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        baseUrl = "http://localhost:" + localPort + "/jira";
        System.setProperty("lanvirio.oauth.support.url", "http://localhost:" + localPort + "/support/query");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public <T> T getComponent(Class<T> type) {
        return type.cast(components.get(type));
    }

    public void stop() throws Exception {
        server.stop();
    }

    private void registerHostServices(Element plugin) throws IOException {
        Map<String, Object> stored = new ConcurrentHashMap<>();
        PluginSettings pluginSettings = new PluginSettings() {
            public Object get(String key) {
                return copy(stored.get(key));
            }

            // This stub stores values of any type. SAL accepts only String, List of String, Map of
            // String to String and Properties, and throws IllegalArgumentException for any other
            // type.
            public Object put(String key, Object value) {
                return value == null ? stored.remove(key) : stored.put(key, copy(value));
            }

            public Object remove(String key) {
                return stored.remove(key);
            }
        };
        ComponentAccessor.register(PluginSettingsFactory.class, () -> pluginSettings);
        ComponentAccessor.register(PluginLicenseManager.class, licenseManager);

        PluginInformation information = new PluginInformation();
        information.setVersion(text(plugin, "version"));
        Plugin loaded = new LoadedPlugin(plugin.getAttribute("name"), information);
        // This stub knows only this plug-in and gives null for any other key. Jira's
        // PluginAccessor returns every installed plug-in.
        ComponentAccessor.register(PluginAccessor.class, key -> licenseManager.getPluginKey().equals(key) ? loaded : null);
        // Only "jira.baseurl" has a value here, and every other key gives null, unlike Jira.
        // baseUrl is read when the lambda is called, so even this key gives null until the
        // constructor has started the server.
        ComponentAccessor.register(ApplicationProperties.class, key -> "jira.baseurl".equals(key) ? baseUrl : null);
        ResourceBundle texts = ResourceBundle.getBundle(elements(plugin, "resource").get(0).getAttribute("location"));
        ComponentAccessor.register(I18nHelper.class, key -> texts.containsKey(key) ? texts.getString(key) : key);
        ComponentAccessor.register(VelocityTemplateRenderer.class, (fragment, context) -> {
            StringWriter out = new StringWriter();
            velocity.evaluate(new VelocityContext(context), out, "fragment", fragment);
            return out.toString();
        });

        JSONObject data = new JSONObject(IOUtils.toString(getClass().getResourceAsStream("/jira-data.json"), StandardCharsets.UTF_8));
        JSONObject users = data.getJSONObject("users");
        JSONObject applications = data.getJSONObject("applications");
        ComponentAccessor.register(UserManager.class,
                name -> name != null && users.has(name) ? new User(name, users.getJSONObject(name).getString("email")) : null);
        ComponentAccessor.register(GroupManager.class, new GroupManager() {
            public Collection<Group> getAllGroups() {
                return groups(data.getJSONArray("groups"));
            }

            public boolean isUserInGroup(ApplicationUser user, String groupName) {
                return user != null && users.getJSONObject(user.getName()).getJSONArray("groups").toList().contains(groupName);
            }
        });
        ComponentAccessor.register(ApplicationRoleManager.class,
                key -> groups(applications.getJSONObject(key.value()).getJSONArray("defaultGroups")));
        ComponentAccessor.register(ApplicationAuthorizationService.class,
                key -> applications.getJSONObject(key.value()).getBoolean("licensed"));
        // Every user in jira-data.json counts as billable here. Jira counts only the users whose
        // groups give them application access.
        ComponentAccessor.register(LicenseCountService.class, users::length);
    }

    private Object create(Class<?> type) throws Exception {
        // getConstructors returns constructors in no fixed order, so a class with several public
        // constructors may be built with any of them. An argument type that is neither a plug-in
        // component nor a registered host service is passed as null; Jira's Spring-based injection
        // would instead fail the plug-in's start-up.
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> argumentType = constructor.getParameterTypes()[i];
            arguments[i] = components.containsKey(argumentType) ? components.get(argumentType)
                    : ComponentAccessor.getComponent(argumentType);
        }
        return constructor.newInstance(arguments);
    }

    private static Object copy(Object value) {
        if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        }
        return value instanceof Map ? new HashMap<>((Map<?, ?>) value) : value;
    }

    private static Set<Group> groups(JSONArray names) {
        Set<Group> groups = new LinkedHashSet<>();
        for (Object name : names) {
            groups.add(new JiraGroup((String) name));
        }
        return groups;
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static String text(Element parent, String tag) {
        return elements(parent, tag).get(0).getTextContent().trim();
    }

    /**
     * What Jira's webwork does for an action: a new action per request, the request's parameters
     * bound to its setters, execute(), and the view of its result rendered in a page frame.
     */
    private class ActionServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest httpRequest, HttpServletResponse response) throws IOException {
            String alias = StringUtils.removeEnd(StringUtils.removeStart(httpRequest.getPathInfo(), "/"), ".jspa");
            Element action = actions.get(alias);
            if (action == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            try {
                HttpServletRequest request = asCurrentUser(httpRequest);
                if (StringUtils.startsWith(request.getContentType(), "multipart/form-data")) {
                    request = new MultiPartRequestWrapper(request, System.getProperty("java.io.tmpdir"), 2 * 1024 * 1024);
                }
                ServletActionContext.setContext(request, response, getServletContext(), alias);
                ActionSupport instance = (ActionSupport) create(Class.forName(action.getAttribute("name")));
                BeanUtil.setProperties(request.getParameterMap(), instance);
                String result = instance.execute();
                if (result == null || response.isCommitted()) {
                    return;
                }
                VelocityContext context = new VelocityContext();
                context.put("action", instance);
                context.put("alias", alias);
                StringWriter body = new StringWriter();
                for (Element view : elements(action, "view")) {
                    if (view.getAttribute("name").equals(result)) {
                        velocity.mergeTemplate(view.getTextContent().trim(), "UTF-8", context, body);
                    }
                }
                context.put("body", body.toString());
                response.setContentType("text/html;charset=utf-8");
                velocity.evaluate(context, response.getWriter(), alias, FRAME);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * The current user: the one named by HTTP basic auth (the password is not checked), else admin.
     */
    private static HttpServletRequest asCurrentUser(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        String user = StringUtils.startsWith(authorization, "Basic ") ? StringUtils.substringBefore(
                new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8), ":") : "admin";
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getRemoteUser() {
                return user;
            }
        };
    }

    /**
     * Stand-in of the vendor's support service: refuses a query without email or text, else
     * prints it.
     */
    private static class SupportServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            JSONObject query = new JSONObject(IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8));
            if (StringUtils.isAnyBlank(query.optString("email"), query.optString("query"))) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write("Please enter your email and your query.");
                return;
            }
            System.out.println("Support query received: " + query);
            response.getWriter().write("Query received.");
        }
    }

    /**
     * No licence is installed until a test's own call sets one.
     */
    public static class LicenseManager implements PluginLicenseManager {
        private final String pluginKey;
        private volatile PluginLicense license;

        LicenseManager(String pluginKey) {
            this.pluginKey = pluginKey;
        }

        public Option<PluginLicense> getLicense() {
            return Option.option(license);
        }

        public String getPluginKey() {
            return pluginKey;
        }

        public void setLicense(PluginLicense license) {
            this.license = license;
        }
    }

    private record LoadedPlugin(String getName, PluginInformation getPluginInformation) implements Plugin {
    }

    private record User(String getName, String getEmailAddress) implements ApplicationUser {
    }

    private record JiraGroup(String getName) implements Group {
    }
}
