/*
 * Holds one server reply: the HTTP response code, which the caller sets, plus session id, status
 * and payload sections exposed only through getters. isOk needs both HTTP 200 and an "OK" status
 * in any letter case, while isSent checks only the HTTP code.
 */
package com.brirolio.cardiosurprise.marshall;

import com.brirolio.cardiosurprise.model.CircuitBundle;

import java.util.ArrayList;
import java.util.Locale;

public class NetworkResult {
	private int httpResponseCode;
	private String sessionId;
	private String status;
	@SuppressWarnings("unused")
	private int error;
	@SuppressWarnings("unused")
	private String errorDescription;

	private ArrayList<String> circuitsNames; 
	private ResultAchievements achievements;
	private ResultUser user;
	private ArrayList<ResultHowToSection> howItWorks;
	private ArrayList<CircuitBundle> CircuitBundles;

	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	public void setHttpResponseCode(int httpResponseCode) {
		this.httpResponseCode = httpResponseCode;
	}

	public ArrayList<CircuitBundle> getCircuitBundles() {
		return CircuitBundles;
	}

	public ArrayList<ResultHowToSection> getHowItWorks() {
		return howItWorks;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getStatus() {
		// Uppercasing with Locale.US keeps the comparison independent of the device locale. A null
		// status would throw here.
		return status.toUpperCase(Locale.US);
	}

	public ResultUser getUser() {
		return user;
	}

	public ResultAchievements getAchievements() {
		return achievements;
	}

	public ArrayList<String> getCircuitNames() {
		return circuitsNames;
	}

	public boolean isOk() {
		// The null check runs before getStatus to avoid that throw. For example, 200 with "ok"
		// gives true, and 500 gives false.
		return getHttpResponseCode() == 200 && status != null && "OK".equals(getStatus());
	}
	
	/**
	 * Looks only at the HTTP code and ignores status.
	 */
	public boolean isSent() {
		return getHttpResponseCode() == 200;
	}
}
