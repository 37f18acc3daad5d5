/*
 * Picks one logout destination per GET, in strict priority order, and invalidates the session on
 * every branch before responding. The IdP config comes from the IdP named in the logout cookie
 * when that value is non-blank, and otherwise from the injected default. The logout and base-URL
 * cookies are expired before the choice is made, so a repeated logout falls back to the default
 * IdP. Errors in the main flow only log and set status 500, while template rendering errors are
 * only logged.
 */
package com.lanvirio.oauth.jira.servlet;

import com.atlassian.templaterenderer.velocity.one.six.VelocityTemplateRenderer;
import com.lanvirio.oauth.jira.MoOAuthManager;
import com.lanvirio.oauth.jira.MoOAuthPluginHandler;
import com.lanvirio.oauth.jira.MoOAuthSettings;
import com.lanvirio.oauth.jira.dto.MoIDPConfig;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet class that ends the user's session and redirects to the Identity
 * Provider's Single Logout URL, the logout template, a custom logout URL or
 * the logout page.
 *
 */
public class MoOAuthLogoutServlet extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoOAuthLogoutServlet.class);
    private MoOAuthSettings settings;
    private MoOAuthManager oauthManager;
    private VelocityTemplateRenderer renderer;
    /**
     * Default IdP config, used whenever the request carries no usable logout cookie.
     */
    private MoIDPConfig idpConfig;
    private MoOAuthPluginHandler pluginHandler;

    public MoOAuthLogoutServlet(MoOAuthSettings settings, MoOAuthManager oauthManager,
                                VelocityTemplateRenderer renderer, MoIDPConfig idpConfig, MoOAuthPluginHandler pluginHandler) {
        super();
        this.settings = settings;
        this.oauthManager = oauthManager;
        this.renderer = renderer;
        this.idpConfig = idpConfig;
        this.pluginHandler = pluginHandler;
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            // A local copy, so one user's IdP is not kept for the next logout
            MoIDPConfig idpConfig = this.idpConfig;
            // The IdP name is read before the cookie is expired, so clearing it below does not
            // affect this request's choice.
            Cookie logoutCookie = getCookie("mo.jira-oauth.logoutcookie", request);
            String idp = "";
            if (logoutCookie != null) {
                idp = logoutCookie.getValue();
            }
            clearCookie("mo.jira-oauth.logoutcookie", request, response);
            clearCookie("mo.jira-oauth.baseurl", request, response);
            // When the cookie is missing or blank, the default config stays in use. If the lookup
            // returns null, reading the single logout URL below throws and the catch sets status
            // 500.
            if (StringUtils.isNotBlank(idp)) {
                idpConfig = pluginHandler.constructIdpConfigObject(idp);
            }
            HttpSession session = request.getSession();
            if (StringUtils.isNotEmpty(idpConfig.getSingleLogoutURL())) { // single logout
                LOGGER.debug("Redirect to single logout url: " + idpConfig.getSingleLogoutURL());
                session.invalidate();
                MoOAuthManager.httpRedirect(response, idpConfig.getSingleLogoutURL());
            } else if (BooleanUtils.toBoolean(settings.getEnablelogoutTemplate())
                    && StringUtils.isNotBlank(settings.getLogoutTemplate())) { // logout template
                LOGGER.debug("Redirect to logout template");
                session.invalidate();
                String applicationType = request.getParameter("application");
                redirectToCustomLogoutTemplate(response, request, applicationType);
            } else if (StringUtils.isNotEmpty(settings.getCustomLogoutURL())) { // custom logout URL
                LOGGER.debug("Redirect to custom logout url: " + settings.getCustomLogoutURL());
                session.invalidate();
                MoOAuthManager.httpRedirect(response, settings.getCustomLogoutURL());
            } else { // logout page
                LOGGER.debug("Redirect to Logout page");
                session.invalidate();

                // application=jira, in any case, goes to the logout page. Any other value,
                // including a missing one, goes to the JSD login page with &logout=true appended,
                // which assumes that URL already has a query string.
                if (StringUtils.equalsIgnoreCase(request.getParameter("application"), "jira"))
                    response.sendRedirect(settings.getLogoutPageUrl());
                else
                    response.sendRedirect(settings.getJSDLoginPageUrl() + "&logout=true");
            }

        } catch (Exception e) {
            LOGGER.error("An Error Occurred  while redirecting", e);
            // Setting the status has no effect once a redirect has already committed the response.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Despite its name, this method sends no redirect: it writes the rendered template as the HTML
     * body. The template's baseUrl is the Jira base URL for application jira (any case) and the
     * JSD login page URL otherwise. Rendering or writing failures are only logged, so the client
     * may get an empty body.
     */
    public void redirectToCustomLogoutTemplate(ServletResponse response, ServletRequest request,
                                                String applicationType) {
        try {
            LOGGER.debug("Logout template enabled.");
            Map<String, Object> context = new HashMap<>();
            if (StringUtils.equalsIgnoreCase(applicationType, "jira")) {
                context.put("baseUrl", settings.getBaseUrl());
            } else {
                context.put("baseUrl", settings.getJSDLoginPageUrl());
            }

            response.setContentType("text/html;charset=utf-8");
            response.getWriter().write(renderer.renderFragment(settings.getLogoutTemplate(), context));
        } catch (Exception e) {
            LOGGER.error("An Error Occurred while sending response ", e);
        }

    }

    /**
     * Reuses the request's cookie object with path / and max age 0, which asks the browser to
     * delete it. This only matches a cookie stored under path /. Nothing is sent when the request
     * lacks the cookie.
     */
    public void clearCookie(String cookieName, HttpServletRequest request, HttpServletResponse response) {
        Cookie cookie = getCookie(cookieName, request);
        if (cookie != null) {
            cookie.setPath("/");
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }

    /**
     * Returns the first cookie whose name matches exactly, or null when the request has none.
     */
    private Cookie getCookie(String cookieName, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null)
            for (Cookie cookie : cookies)
                if (cookie.getName().equals(cookieName))
                    return cookie;

        return null;
    }
}
