/*
 * Wraps a list of circuits, returned as is and null until assigned.
 */
package com.brirolio.cardiosurprise.model;

import java.util.ArrayList;

public class CardioLibrary {
	private ArrayList<Circuit> circuits;
	
	public ArrayList<Circuit> getCircuits() {
		return circuits;
	}
	
}
