/*
 * Serializable pair of flags describing how a circuit session ended: whether a new circuit is
 * needed and whether the circuit was completed. Both default to false.
 */
package com.brirolio.cardiosurprise.model;

import java.io.Serializable;

public class InCircuitResult implements Serializable {
	private static final long serialVersionUID = 5363305298476811244L;
	
	private boolean needNewCircuit;
	private boolean circuitCompleted;
	
	public boolean isNeedNewCircuit() {
		return needNewCircuit;
	}
	public void setNeedNewCircuit(boolean needNewCircuit) {
		this.needNewCircuit = needNewCircuit;
	}
	public boolean isCircuitCompleted() {
		return circuitCompleted;
	}
	public void setCircuitCompleted(boolean circuitCompleted) {
		this.circuitCompleted = circuitCompleted;
	}

	
}
