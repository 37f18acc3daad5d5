package com.lanvirio.oauth;

/**
 * A plug-in error whose message is fit to be shown on the page.
 */
public class MoOAuthPluginException extends RuntimeException {

    public enum PluginErrorCode {
        SAVING_DETAILS
    }

    public MoOAuthPluginException(PluginErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
    }
}
