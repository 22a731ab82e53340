/*
 * Runs two Robolectric tests that move through the app's screens. The first covers first launch
 * through the safety screen's checkbox and slider, then checks what LaunchActivity starts on later
 * launches that are paused and resumed. The second registers MediaLibrary as a fake MediaStore,
 * changes the music settings, picks one playlist and one artist, and checks the tracks the workout
 * timer's music panel plays. Both tests begin with Host.setUp and move from screen to screen with
 * Host.next, which asserts which screen was started and then opens it. Every ShadowMediaPlayer
 * that gets created is collected in a list, so the last entry is the newest player.
 */
package com.brirolio.cardiosurprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirolio.cardiosurprise.activity.HomeActivity;
import com.brirolio.cardiosurprise.activity.LaunchActivity;
import com.brirolio.cardiosurprise.activity.MusicSelectActivity;
import com.brirolio.cardiosurprise.activity.MusicSettingsActivity;
import com.brirolio.cardiosurprise.activity.RegistrationActivity;
import com.brirolio.cardiosurprise.activity.SafetyRecommendationsActivity;
import com.brirolio.cardiosurprise.activity.WelcomeActivity;
import com.brirolio.cardiosurprise.activity.WorkoutBuilderActivity;
import com.brirolio.cardiosurprise.activity.WorkoutTimerActivity;
import com.brirolio.cardiosurprise.model.MusicArtist;
import com.brirolio.cardiosurprise.model.Playlist;
import com.brirolio.cardiosurprise.utils.AudioUtils;
import com.brirolio.cardiosurprise.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** First launch with the safety rules, later launches, music settings and music in a workout. */
@RunWith(RobolectricTestRunner.class)
public class LaunchMusicSettingsTest {

    /**
     * Traced here: with the risks box unchecked, a release at 90 is refused. With it checked, a
     * release at 70 snaps back to 0 and one at 71 jumps to 100, so the accepted point lies just
     * above 70.
     */
    @Test
    public void safetyNeedsTheRisksBoxAndAFullSwipeThenLaterLaunchWithoutSessionRegisters() throws Exception {
        Host.setUp();
        WelcomeActivity welcome = Host.open(WelcomeActivity.class, null);
        withText(welcome, R.string.str_begin).performClick();
        SafetyRecommendationsActivity safety = Host.next(welcome, SafetyRecommendationsActivity.class);
        SeekBar slider = safety.findViewById(R.id.sliderBar);

        // The risks box is still unchecked, so even a far swipe shows the must-accept toast and
        // resets the slider to 0.
        swipe(slider, 90);
        assertEquals(safety.getString(R.string.str_must_accept_terms), ShadowToast.getTextOfLatestToast());
        assertEquals(0, slider.getProgress());
        safety.findViewById(R.id.cbUnderstandRisks).performClick();
        // 70 is the highest release tried that is still refused: the slider snaps back, no screen
        // is started and the first-launch flag stays set.
        swipe(slider, 70);
        assertEquals(0, slider.getProgress());
        assertNull(shadowOf(safety).getNextStartedActivity());
        assertTrue(prefs().isFirstLaunch());

        // 71 is accepted: the slider fills to 100, the first-launch flag is cleared, the safety
        // screen finishes and registration is started.
        swipe(slider, 71);
        assertEquals(100, slider.getProgress());
        assertFalse(prefs().isFirstLaunch());
        assertTrue(safety.isFinishing());
        Host.next(safety, RegistrationActivity.class);

        // First launch is done and no session was set, so after the splash this launch is expected
        // to go to registration.
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        launch.pause().resume(); // the screen went off and on within the splash delay
        // Moves the paused main looper's clock 2000 ms forward, which lets the splash delay run
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Host.next(launch.get(), RegistrationActivity.class);
        // The pause and resume still led to only one started screen, so resuming did not queue a
        // second start.
        assertNull(shadowOf(launch.get()).getNextStartedActivity());
        // Paused straight after setup, this launch must start nothing when the same delay runs
        // out.
        launch = Robolectric.buildActivity(LaunchActivity.class).setup().pause(); // left at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(launch.get()).getNextStartedActivity());
    }

    @Test
    public void musicSettingsAndChosenPlaylistsAndArtistsPlayInTheWorkoutPanel() throws Exception {
        Host.setUp();
        // Registers MediaLibrary under the "media" authority that MediaStore URIs use, so the
        // app's music queries are answered from its static tables.
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // A new player is created for each track, so the last entry in players is always the one
        // that should be playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        RegistrationActivity registration = Host.open(RegistrationActivity.class, null);
        registration.findViewById(R.id.ll_skip_button).performClick();
        HomeActivity home = Host.next(registration, HomeActivity.class);
        withText(home, R.string.str_music).performClick();
        MusicSettingsActivity music = Host.next(home, MusicSettingsActivity.class);
        // The test clicks the row that holds the no-music checkbox, not the checkbox itself.
        View noMusic = (View) music.findViewById(R.id.cbNoMusic).getParent();
        CheckBox shuffle = music.findViewById(R.id.cbShuffle);

        music.findViewById(R.id.llShuffle).performClick();
        assertTrue(prefs().isShuffleEnabled());
        // Turning music off disables the playlist row and unchecks the shuffle box, but the
        // shuffle preference stays set. That is why the box shows checked again once music is back
        // on.
        noMusic.performClick();
        assertFalse(prefs().isMusicEnabled());
        assertFalse(music.findViewById(R.id.llPlaylist).isEnabled());
        assertFalse(shuffle.isChecked());
        noMusic.performClick();
        assertTrue(prefs().isMusicEnabled());
        assertTrue(shuffle.isChecked());
        music.findViewById(R.id.llShuffle).performClick();
        assertFalse(prefs().isShuffleEnabled());

        MusicSelectActivity playlists = select(music, R.id.llPlaylist);
        // The texts come in tree order: the back button, the title, then the playlist rows in
        // provider order (Run is _id 1, Chill is _id 2).
        assertEquals(Arrays.asList("Back", "Playlists", "Run", "Chill"), Host.texts(playlists.getWindow().getDecorView()));
        row(playlists, "Chill").performClick();
        // Leaves the screen with ibBack and then reopens it, so the check that follows proves the
        // choice was saved, not just left on screen.
        playlists.findViewById(R.id.ibBack).performClick();
        playlists = select(music, R.id.llPlaylist);
        assertTrue(((CheckBox) row(playlists, "Chill")).isChecked());
        assertFalse(((CheckBox) row(playlists, "Run")).isChecked());
        playlists.onBackPressed();
        MusicSelectActivity artists = select(music, R.id.llArtist);
        assertEquals(Arrays.asList("Back", "Artists", "Alpha", "Beta"), Host.texts(artists.getWindow().getDecorView()));
        row(artists, "Alpha").performClick();
        artists.onBackPressed();
        // Exactly one playlist and one artist are stored. Their names show that the rows stored
        // were the ones ticked.
        List<Playlist> savedPlaylists = CSApplication.getApp().getDbUtils().getAll(Playlist.class);
        List<MusicArtist> savedArtists = CSApplication.getApp().getDbUtils().getAll(MusicArtist.class);
        assertEquals(Arrays.asList("Chill", "Alpha"), Arrays.asList(savedPlaylists.get(0).getName(), savedArtists.get(0).getName()));
        assertEquals(2, savedPlaylists.size() + savedArtists.size());

        home.findViewById(R.id.btnStartWorkout).performClick();
        WorkoutBuilderActivity builder = Host.next(home, WorkoutBuilderActivity.class);
        builder.findViewById(R.id.btnStartWorkout).performClick();
        WorkoutTimerActivity workout = Host.openWorkoutTimer(shadowOf(builder).getNextStartedActivity()).get();
        // Ticks the held timer one step at a time until its total millis is no longer negative.
        // The music is checked only after that point.
        while (CSApplication.getApp().getWorkoutTimer().getTotalMillis() < 0) {
            Host.tick(1);
        }
        Host.idle();
        // The track order is traced from the tables: chill1 from playlist 2's members, then alpha1
        // and alpha2, the media rows whose artist is Alpha. Next and previous then step through
        // these three and wrap: alpha2, next, next lands back on chill1.
        assertPlaying(players, workout, "/music/chill1.mp3", "Cool - Chill One");
        press(workout, R.id.ibNext);
        assertPlaying(players, workout, "/music/alpha1.mp3", "Alpha - Road One");
        press(workout, R.id.ibNext);
        assertPlaying(players, workout, "/music/alpha2.mp3", "Alpha - Road Two");
        press(workout, R.id.ibPrevious);
        assertPlaying(players, workout, "/music/alpha1.mp3", "Alpha - Road One");
        press(workout, R.id.ibNext);
        press(workout, R.id.ibNext);
        assertPlaying(players, workout, "/music/chill1.mp3", "Cool - Chill One");

        ShadowMediaPlayer player = players.get(players.size() - 1);
        workout.findViewById(R.id.ibPause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        workout.findViewById(R.id.ibPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        ((SeekBar) workout.findViewById(R.id.seekVol)).setProgress(40);
        assertEquals(0.4f, player.getLeftVolume(), 0.001f);
        workout.findViewById(R.id.ibMute).performClick();
        assertEquals(0f, player.getLeftVolume(), 0f);
        press(workout, R.id.ibNext); // mute holds on the next track until pressed again
        // Next creates a new player, so it is fetched again before its volume is checked for the
        // carried mute.
        player = players.get(players.size() - 1);
        assertEquals(0f, player.getLeftVolume(), 0f);
        press(workout, R.id.ibMute);
        assertEquals(0.4f, player.getLeftVolume(), 0.001f);

        AudioUtils audio = CSApplication.getApp().getAudioUtils();
        audio.playCue(AudioUtils.AudioCues.START_WHISTLE);
        // Both cues play while the music is held. Moving the clock 1500 ms passes the 1000 ms
        // duration that Host.setUp gives every media source, and the music then starts again.
        audio.playCue(AudioUtils.AudioCues.STOP_WHISTLE); // while the first one holds the music
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    private static PrefsUtils prefs() {
        return CSApplication.getApp().getPrefsUtils();
    }

    /** Drags the slider to progress and lets go of it. */
    private static void swipe(SeekBar slider, int progress) {
        // setProgress alone fires only onProgressChanged. Calling the listener's start and stop
        // tracking around it makes a full drag and release, which is what the slider acts on.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        slider.setProgress(progress);
        listener.onStopTrackingTouch(slider);
    }

    private static View withText(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<View>();
        // Looks for views whose text matches the string resource. views.get(0) throws if none is
        // found, which fails the test.
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    private static MusicSelectActivity select(MusicSettingsActivity music, int row) {
        music.findViewById(row).performClick();
        return Host.next(music, MusicSelectActivity.class);
    }

    /** The check box of the list row showing the text. */
    private static View row(MusicSelectActivity select, String text) {
        // Only the rows the list has laid out as children are searched. A missing text ends in an
        // AssertionError that names it.
        ViewGroup list = select.findViewById(R.id.lvMusic);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.tvItemText)).getText().toString())) {
                return row.findViewById(R.id.cbItemChecked);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void press(Activity workout, int button) {
        workout.findViewById(button).performClick();
        // Idles the main looper so the work the button posts, such as preparing the next player,
        // is done before anything is asserted.
        Host.idle();
    }

    private static void assertPlaying(List<ShadowMediaPlayer> players, Activity workout, String file, String name) {
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(Uri.fromFile(new File(file)), player.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(name, ((TextView) workout.findViewById(R.id.tfArtist)).getText().toString());
    }

    /** The device's music library as MediaStore answers the app's queries. */
    public static class MediaLibrary extends ContentProvider {
        /**
         * Keyed by the URI path, so a query on any authority with a matching path reads the same
         * table.
         */
        private static final Map<String, List<Map<String, Object>>> TABLES = new HashMap<String, List<Map<String, Object>>>();

        static {
            table("/external/audio/playlists", "_id,name", 1, "Run", 2, "Chill");
            table("/external/audio/playlists/1/members", "artist,title,_data", "Fast", "Run One", "/music/run1.mp3");
            table("/external/audio/playlists/2/members", "artist,title,_data", "Cool", "Chill One", "/music/chill1.mp3");
            table("/external/audio/artists", "_id,artist", 1, "Alpha", 2, "Beta");
            // The album Road appears for both Alpha and Gamma. The expected play order holds only
            // Alpha's tracks, so gamma1 in album Road must not be picked.
            table("/external/audio/albums", "album,artist", "Road", "Alpha", "Sky", "Beta", "Road", "Gamma");
            table("/external/audio/media", "artist,title,_data,album",
                    "Alpha", "Road One", "/music/alpha1.mp3", "Road", "Alpha", "Road Two", "/music/alpha2.mp3", "Road",
                    "Beta", "Sky One", "/music/beta1.mp3", "Sky", "Gamma", "Road Too", "/music/gamma1.mp3", "Road");
        }

        /**
         * The values are flattened row by row and cut into groups of the column count. "_id,name",
         * 1, "Run", 2, "Chill" gives the rows {_id=1, name=Run} and {_id=2, name=Chill}. A length
         * that is not a multiple of the column count throws.
         */
        private static void table(String path, String columns, Object... values) {
            String[] names = columns.split(",");
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < values.length; i += names.length) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (int j = 0; j < names.length; j++) {
                    row.put(names[j], values[i + j]);
                }
                rows.add(row);
            }
            TABLES.put(path, rows);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns come out in projection order, and a column that a row lacks gives null
            // through row::get. Rows keep the order they were inserted in, and the sort argument
            // is not used.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : TABLES.getOrDefault(uri.getPath(), new ArrayList<>())) {
                // Only selections made of "col=?" terms joined by " AND " are understood. For
                // example, "artist=? AND album=?" becomes the columns artist and album, which are
                // matched in order against args by equals. An unknown path gives an empty cursor.
                String[] columns = selection == null ? new String[0] : selection.replace("=?", "").split(" AND ");
                boolean match = true;
                for (int i = 0; i < columns.length; i++) {
                    match &= args[i].equals(row.get(columns[i]));
                }
                if (match) {
                    cursor.addRow(Arrays.stream(projection).map(row::get).toArray());
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
