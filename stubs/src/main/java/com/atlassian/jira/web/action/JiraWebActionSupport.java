// Stand-in for Jira's API (the host is not served by any registry): the base of Jira's webwork
// actions, on webwork's own ActionSupport.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;

public class JiraWebActionSupport extends ActionSupport {
    protected HttpServletRequest request = ServletActionContext.getRequest();
    private final List<String> responseMessages = new ArrayList<>();

    public HttpServletRequest getHttpRequest() {
        return ServletActionContext.getRequest();
    }

    public HttpServletResponse getHttpResponse() {
        return ServletActionContext.getResponse();
    }

    public boolean isSystemAdministrator() {
        return ComponentAccessor.getGroupManager().isUserInGroup(
                ComponentAccessor.getUserManager().getUserByName(getHttpRequest().getRemoteUser()), "jira-administrators");
    }

    public void addErrorMessageByKeyIfAbsent(String key) {
        String message = ComponentAccessor.getComponent(I18nHelper.class).getText(key);
        if (!getErrorMessages().contains(message)) {
            addErrorMessage(message);
        }
    }

    public void addMessageToResponse(String message, String type, boolean closeable, String target) {
        responseMessages.add(message);
    }

    /** The messages added with addMessageToResponse, shown by the host's page frame. */
    public List<String> getResponseMessages() {
        return responseMessages;
    }
}
