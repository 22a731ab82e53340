/*
 * User reply section exposing first name, last name and session id read-only.
 */
package com.brirolio.cardiosurprise.marshall;

public class ResultUser {
	private String firstname;
	private String lastname;
	private String sessionId;
	
	public String getSessionId() {return sessionId;}
	public String getFirstName() {return firstname;}
	public String getLastName() {return lastname;}
}
