/*
 * Lets the user check playlists or artists from the device's music, chosen by the "music_source"
 * extra, and stores the checked names in the database. On opening, names saved earlier are matched
 * against the listed items to pre-check rows. On leaving by either back path, the stored rows of
 * that kind are replaced by the current selection.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.adapter.MusicItemAdapter;
import com.brirolio.cardiosurprise.model.ListItem;
import com.brirolio.cardiosurprise.model.MusicArtist;
import com.brirolio.cardiosurprise.model.Playlist;
import com.brirolio.cardiosurprise.utils.AudioUtils;
import com.brirolio.cardiosurprise.utils.DbUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MusicSelectActivity extends Activity {

	// 0 means playlists, anything else means artists
	private int musicSource;

	// list view that holds the music items
	private ListView lvMusic;

	private TextView tvMusicSource;

	private MusicItemAdapter musicAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_select);

		// The extra must be present; a missing value fails when it is unboxed to int.
		musicSource = (Integer) getIntent()
				.getSerializableExtra("music_source");
		initControls();
	}

	private void initControls() {
		AudioUtils audioUtils = ((CSApplication) getApplication())
				.getAudioUtils();

		tvMusicSource = (TextView) findViewById(R.id.tvMusicSource);
		// Compared with PLAYLIST_SELECT; any other value takes the artist branch.
		if (musicSource == MusicSettingsActivity.PLAYLIST_SELECT) {
			musicAdapter = new MusicItemAdapter(this,
					audioUtils.getPlaylists());
			tvMusicSource.setText(R.string.str_playlists);
		} else {
			tvMusicSource.setText(R.string.str_artists);
			musicAdapter = new MusicItemAdapter(this,
					audioUtils.getArtists());
		}

		lvMusic = (ListView) findViewById(R.id.lvMusic);
		musicAdapter.setOnItemSelect(onItemSelect);
		lvMusic.setAdapter(musicAdapter);
		setSelection();
	}

	/**
	 * Rows keep their checked state in the adapter, which saveSelectedMusic reads, so nothing is
	 * done per tap.
	 */
	private MusicItemAdapter.OnItemSelect onItemSelect = new MusicItemAdapter.OnItemSelect() {
		@Override
		public void onItemSelect(ListItem item) {
		}
	};

	/**
	 * Set up currently selected items to be checked. Get data from database
	 */
	private void setSelection() {
		// Each adapter row is checked when its text equals any stored name. With n rows and m
		// stored items, this makes n times m comparisons, and stored names not in the list are
		// ignored.
		List<ListItem> items = getDbItems();
		for(int i = 0; i < musicAdapter.getCount(); i++) {
			for(ListItem item : items) {
				String name = item.getText();
				if(musicAdapter.getItem(i).getText().equals(name)) {
					musicAdapter.setSelectedItem(i);
				}
			}
		}
	}

	/**
	 * Returns the stored Playlist or MusicArtist rows as ListItems. On a database error, the trace
	 * is printed and an empty list is returned, so nothing is pre-checked.
	 */
	private List<ListItem> getDbItems() {
		DbUtils db = CSApplication.getApp().getDbUtils();
		List<ListItem> items = new ArrayList<>();
		try {
			if(musicSource == MusicSettingsActivity.PLAYLIST_SELECT) {
				List<Playlist> playList = db.getAll(Playlist.class);
				for(ListItem item : playList) items.add(item);
			} else {
				List<MusicArtist> artists = db.getAll(MusicArtist.class);
				for(ListItem item : artists) items.add(item);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * The selection is saved before finishing, as it is in onBackPressed.
	 */
	public void ibBackClick(View view) {
		saveSelectedMusic();
		finish();
	}

	@Override
	public void onBackPressed() {
		saveSelectedMusic();
		super.onBackPressed();
	}

	/**
	 * Deletes every stored row of the chosen kind, then writes one new row per checked item, named
	 * by its text. With nothing checked, the table is left empty. Errors are printed, not
	 * rethrown.
	 */
	private void saveSelectedMusic() {
		DbUtils db = CSApplication.getApp().getDbUtils();
		try {
			if(musicSource == MusicSettingsActivity.PLAYLIST_SELECT) {
				db.deleteAll(Playlist.class);
				List<Playlist> playLists = new ArrayList<>();
				List<ListItem> selected = musicAdapter.getSelectedItems();
				for(ListItem item : selected) {
					Playlist newPlaylist = new Playlist();
					newPlaylist.setName(item.getText());
					playLists.add(newPlaylist);
				}
				db.fillObject(playLists, Playlist.class);
			} else {
				db.deleteAll(MusicArtist.class);
				List<MusicArtist> artists = new ArrayList<>();
				List<ListItem> selected = musicAdapter.getSelectedItems();
				for(ListItem item : selected) {
					MusicArtist newArtist = new MusicArtist();
					newArtist.setName(item.getText());
					artists.add(newArtist);
				}
				db.fillObject(artists, MusicArtist.class);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
