/*
 * Holds a private playlist list with no accessors.
 */
package com.brirolio.cardiosurprise.model;

import java.util.ArrayList;

public class MusicLibrary {
	@SuppressWarnings("unused")
	private ArrayList<Playlist> library;
}
