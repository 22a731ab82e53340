/*
 * Rebuilds the stored playlist and artist tables from the lists AudioUtils returns. Each static
 * method deletes every existing row, builds one entity per list item named by the item's text, and
 * passes the new list to fillObject.
 */
package com.brirolio.cardiosurprise.controller;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.model.ListItem;
import com.brirolio.cardiosurprise.model.MusicArtist;
import com.brirolio.cardiosurprise.model.Playlist;
import com.brirolio.cardiosurprise.utils.AudioUtils;
import com.brirolio.cardiosurprise.utils.DbUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MusicController {

	
    /**
     * Init table with playlists
     */
    public static void selectAllPlaylists(){
        DbUtils dbUtils = CSApplication.getApp().getDbUtils();
        AudioUtils audio = CSApplication.getApp().getAudioUtils();
        try {
			// If deleteAll succeeds and a later step throws SQLException, the stack trace is
			// printed and the table stays empty.
			dbUtils.deleteAll(Playlist.class);
	        List<Playlist> playLists = new ArrayList<Playlist>();
	        List<ListItem> selected = audio.getPlaylists();
	        for (ListItem item : selected) {
	        	 Playlist newPlaylist = new Playlist();
	        	 newPlaylist.setName(item.getText());
	        	 playLists.add(newPlaylist);
	        }
	        dbUtils.fillObject(playLists, Playlist.class);
	        
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    public static void selectAllArtists(){
    	DbUtils dbUtils = CSApplication.getApp().getDbUtils();
        AudioUtils audio = CSApplication.getApp().getAudioUtils();
        try {
			// Same order as playlists: delete everything, then refill with one artist per item
			// text.
			dbUtils.deleteAll(MusicArtist.class);
	        List<MusicArtist> artists = new ArrayList<MusicArtist>();
	        List<ListItem> selected = audio.getArtists();
	        for (ListItem item : selected) {
	        	MusicArtist newArtist = new MusicArtist();
	        	newArtist.setName(item.getText());
	        	artists.add(newArtist);
	        }
	        dbUtils.fillObject(artists, MusicArtist.class);
	        
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
}
