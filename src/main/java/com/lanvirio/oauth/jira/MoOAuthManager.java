/*
 * Sends the browser a redirect to the given URL through the servlet response.
 */
package com.lanvirio.oauth.jira;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class MoOAuthManager {

    public static void httpRedirect(HttpServletResponse response, String url) throws IOException {
        response.sendRedirect(url);
    }
}
