/*
 * Finds a request cookie by exact, case-sensitive name; when several share the name the first in
 * the request wins, and a null name never matches.
 */
package com.lanvirio.oauth.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class MoOAuthHttpUtils {

    /**
     * Returns the request's cookie of that name, or null.
     */
    public static Cookie getCookie(String cookieName, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(cookieName)) {
                    return cookie;
                }
            }
        }
        return null;
    }
}
