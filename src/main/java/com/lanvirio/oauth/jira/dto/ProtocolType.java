/*
 * Two protocol kinds, OAUTH and OPENID, with no fields or behavior.
 */
package com.lanvirio.oauth.jira.dto;

public enum ProtocolType {
	OAUTH, 
	OPENID;
}
