/*
 * Edits music preferences: a "no music" switch, a shuffle switch, and rows that open
 * MusicSelectActivity to pick a playlist or an artist. initControls sets both checkboxes and label
 * colours from the stored PrefsUtils flags, and only then attaches the listeners, so that setup
 * does not trigger them. Turning "no music" on or off saves the inverted flag and enables or
 * disables the artist, playlist and shuffle rows together. The shuffle flag is saved in
 * llShuffleClick instead. Picked items return through onActivityResult and are shown by name.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.model.MusicArtist;
import com.brirolio.cardiosurprise.model.Playlist;
import com.brirolio.cardiosurprise.utils.PrefsUtils;

public class MusicSettingsActivity extends Activity {

    /**
     * Tells MusicSelectActivity which list to show; the value is PLAYLIST_SELECT or ARTIST_SELECT.
     */
    public static final String EXTRA_MUSIC_SOURCE = "music_source";
    public static final int PLAYLIST_SELECT = 0;
    public static final int ARTIST_SELECT = 1;
    /**
     * Result extra keys, read in onActivityResult as a Serializable Playlist and MusicArtist.
     */
    public static final String EXTRA_PLAYLIST = "play_list_id";
    public static final String EXTRA_ARTIST = "extra_artist";
    /**
     * Let onActivityResult tell a playlist result from an artist result.
     */
    public static final int REQUEST_PLAYLIST = 1;
    public static final int REQUEST_ARTIST = 2;

    CheckBox cbNoMusic;
    CheckBox cbShuffleEnabled;
    private LinearLayout llArtist;
    private LinearLayout llPlaylist;
    private LinearLayout llShuffle;
    private Playlist playlist;
    private MusicArtist artist;
    private TextView tvArtistName;
    private TextView tvPlaylistName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_settings);
        initControls();
    }

    private void initControls() {
        final PrefsUtils prefUtils = CSApplication.getApp().getPrefsUtils();
        boolean isMusicEnabled = prefUtils.isMusicEnabled();
        boolean isShuffleEnabled = prefUtils.isShuffleEnabled();

        cbNoMusic = (CheckBox) findViewById(R.id.cbNoMusic);
        cbShuffleEnabled = (CheckBox) findViewById(R.id.cbShuffle);

        // The box means "no music", so it shows the inverse of the stored flag. Shuffle appears
        // checked only if music is enabled as well: music off with shuffle saved on shows it
        // unchecked.
        cbNoMusic.setChecked(!isMusicEnabled);
        cbShuffleEnabled.setChecked(isMusicEnabled && isShuffleEnabled);
        setButonTextColor(null, R.id.tvNoMusic, !isMusicEnabled);
        setButonTextColor(null, R.id.tvShuffle, isMusicEnabled && isShuffleEnabled);

        llArtist = (LinearLayout) findViewById(R.id.llArtist);
        llPlaylist = (LinearLayout) findViewById(R.id.llPlaylist);
        llShuffle = (LinearLayout) findViewById(R.id.llShuffle);
        // Needs the three rows found above, since it calls setEnabled on each, and the shuffle box
        // found earlier.
        setMusicEnabled(isMusicEnabled);

        cbNoMusic.setOnCheckedChangeListener(cbNoMusicCheckedListener);
        cbShuffleEnabled.setOnCheckedChangeListener(cbShuffleEnabledCheckedListenet);

        tvArtistName = (TextView) findViewById(R.id.tvArtistName);
        tvPlaylistName = (TextView) findViewById(R.id.tvPlayListName);
    }

    private CompoundButton.OnCheckedChangeListener cbNoMusicCheckedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CSApplication.getApp().getPrefsUtils().setMusicEnabled(!isChecked);

            setButonTextColor(null, R.id.tvNoMusic, isChecked);

            setMusicEnabled(!isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener cbShuffleEnabledCheckedListenet = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setButonTextColor(null, R.id.tvShuffle, isChecked);
        }
    };

    /**
     * Enables or disables the rows as a group and re-derives the shuffle box from the saved pref,
     * so turning music back on restores the last shuffle choice. Once listeners are attached, a
     * change here also recolours the shuffle label.
     */
    private void setMusicEnabled(boolean isMusicEnabled) {
        llArtist.setEnabled(isMusicEnabled);
        llPlaylist.setEnabled(isMusicEnabled);
        llShuffle.setEnabled(isMusicEnabled);
        cbShuffleEnabled.setChecked(isMusicEnabled && CSApplication.getApp().getPrefsUtils().isShuffleEnabled());
    }

    public void llShuffleClick(View v) {
        // Toggle first, then save the box's new state, so the pref matches what the box shows.
        cbShuffleEnabled.setChecked(!cbShuffleEnabled.isChecked());
        ((CSApplication)getApplication()).getPrefsUtils().setShuffleEnabled(cbShuffleEnabled.isChecked());
    }

    public void llNoMusicClick(View v) {
        // Toggling fires cbNoMusicCheckedListener, which saves the pref and updates the rows.
        cbNoMusic.setChecked(!cbNoMusic.isChecked());
    }

    public void ibPlaylistClick(View view) {
        Intent iMusicSelect = new Intent(this, MusicSelectActivity.class);
        iMusicSelect.putExtra(EXTRA_MUSIC_SOURCE, PLAYLIST_SELECT);
        startActivityForResult(iMusicSelect, REQUEST_PLAYLIST);
    }

    public void ibArtistClick(View view) {
        Intent iMusicSelect = new Intent(this, MusicSelectActivity.class);
        iMusicSelect.putExtra(EXTRA_MUSIC_SOURCE, ARTIST_SELECT);
        startActivityForResult(iMusicSelect, REQUEST_ARTIST);
    }

    public void ibBackClick(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result Intent leaves both names unchanged.
        if (data != null) {
            if (requestCode == REQUEST_PLAYLIST) {
                playlist = (Playlist) data.getSerializableExtra(EXTRA_PLAYLIST);
                tvPlaylistName.setText(playlist.getName());
            } else if (requestCode == REQUEST_ARTIST) {
                artist = (MusicArtist) data.getSerializableExtra(EXTRA_ARTIST);
                tvArtistName.setText(artist.getName());
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setButonTextColor(View parent, int id, boolean isChecked) {
        // A null parent searches the whole activity layout; every call here passes null.
        TextView textView = (TextView) (parent == null ? findViewById(id) : parent.findViewById(id));
        // Blue marks an active option, grey an inactive one.
        textView.setTextColor(getResources().getColor(isChecked ? R.color.text_blue : R.color.text_gray_99));
    }
}
