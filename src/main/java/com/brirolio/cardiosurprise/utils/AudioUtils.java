/*
 * Wraps a single MediaPlayer for music tracks collected from the device media store, plus a
 * SoundPool of short workout cues loaded from raw resources. setPlayItems turns chosen playlists
 * and artists into the tracks list, and play, next and prev walk that list by currentTrack. Each
 * new track gets a fresh player that starts itself once it is prepared. Cues are posted to the
 * main looper: while one sounds, music that was playing is paused, and a delayed task resumes it
 * after the cue's measured duration. The flags isPlayed, isMusicWasPlayed and isMusicPausedOnCue
 * are shared by these paths and decide whether music is resumed, rebuilt or left alone.
 */
package com.brirolio.cardiosurprise.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.model.ListItem;
import com.brirolio.cardiosurprise.model.MusicArtist;
import com.brirolio.cardiosurprise.model.MusicTrack;
import com.brirolio.cardiosurprise.model.Playlist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioUtils {

    private static final String TAG = AudioUtils.class.getSimpleName();
    private static final int ONE_SECOND = 1000;

    /**
     * Pairs a SoundPool sample id with its length in milliseconds and the stream id of its latest
     * play, which stopAudioCues uses to stop it.
     */
    class AudioCue {
        public int id;
        public int duration;
        public int streamId;

        public AudioCue(int id, int duration) {
            this.id = id;
            this.duration = duration;
        }
    }

    /**
     * The ordinals index both the cues list and cueDurations, so their order must match the raw
     * resource array in getSoundResourceIds; MAX_CUES is the count of real cues, not a sound.
     */
    public enum AudioCues {
        BEGIN_CIRCUIT_VOICE,
        END_CIRCUIT,
        FORTYFIVE_SECOND_WARNING,
        START_WHISTLE,
        STOP_WHISTLE,
        WARNING_WHISTLE,
        WORKOUT_COMPLETED,
        MAX_CUES
    }

    private ArrayList<MusicTrack> tracks = new ArrayList<MusicTrack>();
    private ArrayList<AudioCue> cues = new ArrayList<AudioCue>();
    private Context context;
    private int currentTrack = 0;
    private SoundPool soundPool;
    /**
     * Holds one length in milliseconds per cue: seven slots for the seven real cues.
     */
    private int[] cueDurations = new int[AudioCues.MAX_CUES.ordinal()];
    /**
     * True from the moment a prepared track starts until stop() runs; playTrack uses it to choose
     * between resuming the current player and building a new one.
     */
    private boolean isPlayed = false;
    private boolean isOnMute = false;
    private boolean isChainedCueStopped = false;
    private boolean isMusicPausedOnCue = false;
    private boolean isShuffle = false;
    private MediaPlayer player;
    /**
     * Records whether music was actually playing at the last pauseMusic(), so resumeMusic()
     * restarts only what it stopped.
     */
    private boolean isMusicWasPlayed;

    public interface OnTrackChangeListener {
        public void OnTrackChange(String trackName);
    }

    private OnTrackChangeListener trackChangeListener;
    private static final int MAX_STREAMS = 1; // number of simultaneously streams (sounds) that we can play
    private float musicVolume;

    /**
     * Order matters here: musicVolume must be read before createPlayer applies it, and
     * loadAudioCues measures the durations before loading the samples.
     */
    public AudioUtils(Context context) {
        this.context = context;
        musicVolume = getSystemVolume();
        createPlayer();
        loadAudioCues();
    }

    // load all audio files in memory
    private void loadAudioCues() {
        // Durations are measured first because the loop below rejects any cue whose length is
        // still zero.
        recalculateDurations();

        soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 100);
        int[] rawIds = getSoundResourceIds();

        // Placeholders are added first so that the second loop can fill each cue by index.
        for (int i = 0; i < AudioCues.MAX_CUES.ordinal(); ++i) {
            cues.add(new AudioCue(-1, 0));
        }

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Log.d(TAG, "Sound " + sampleId + " loaded with status " + status);
            }
        });
        for (int i = 0; i < AudioCues.MAX_CUES.ordinal(); ++i) {
            // load returns a sample id at once while decoding continues in the background; the
            // listener above only logs when decoding ends.
            cues.get(i).id = soundPool.load(this.context, rawIds[i], 1);
            cues.get(i).duration = cueDurations[i];
            if (cues.get(i).duration == 0) {
                throw new RuntimeException("call recalculateDurations() first");
            }
        }
    }

    private int[] getSoundResourceIds() {
        int[] rawIds = {
                R.raw.begin_circuit_voice,
                R.raw.end_circuit,
                R.raw.fortyfive_second_warning,
                R.raw.start_whistle,
                R.raw.stop_whistle,
                R.raw.warning_whistle,
                R.raw.workout_completed};
        // Guards against the resource list and the enum falling out of step, which would misalign
        // every cue with its sound.
        if (rawIds.length != AudioCues.MAX_CUES.ordinal()) {
            throw new RuntimeException("rawId array size not equal cue count");
        }
        return rawIds;
    }

    public void recalculateDurations() {
        Log.d(TAG, "calculate durations...");
        int[] rawIds = getSoundResourceIds();
        for (int i = 0; i < rawIds.length; ++i) {
            cueDurations[i] = calculateSoundDuration(rawIds[i]);
        }
        Log.d(TAG, "done.");
    }

    /**
     * Prepares a throwaway MediaPlayer synchronously on the raw resource, addressed by an
     * android.resource URI, then reads its length in milliseconds and releases it. Any failure
     * becomes an unchecked exception, so a bad resource stops construction.
     */
    private int calculateSoundDuration(int resId) {
        MediaPlayer mp = new MediaPlayer();
        Context context = CSApplication.getApp();
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);

        try {
            mp.setDataSource(context, uri);
            mp.prepare();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        int duration = mp.getDuration();
        mp.release();
        return duration;
    }

    /**
     * Releasing the old player first keeps only one native player alive; the new one carries over
     * the current mute state and volume.
     */
    private void createPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        player = new MediaPlayer();
        // Mute holds across track changes until it is pressed again.
        float volume = isOnMute ? 0 : musicVolume;
        player.setVolume(volume, volume);

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Preparation is asynchronous, so playback begins here rather than in playTrack,
                // and isPlayed turns true only once sound has started.
                player.start();
                isPlayed = true;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Advances to the next track when one ends, unless stop() has cleared isPlayed or
                // no tracks are loaded.
                if (tracks.size() != 0 && isPlayed) {
                    next();
                }
            }
        });
    }

    public void onPause() {
        pauseMusic();
    }

    public void onResume() {
        resumeMusic();
    }

    private void pauseMusic() {
        // Example: pausing while music runs sets the flag to true and pauses the player; pausing
        // while nothing plays sets it to false, so a later resume does nothing.
        isMusicWasPlayed = player.isPlaying();
        if (isMusicWasPlayed) {
            pause();
        }
    }

    private void resumeMusic() {
        // resume only if user listen some tracks
        if (isMusicWasPlayed && !isMusicPausedOnCue) {
            player.start();
        }
    }

    public void play() {
        // An index left out of range by next, prev or a new track list restarts at the first
        // track. For example, with three tracks, next from index 2 gives 3, and prev from 0 gives
        // -1; both play track 0.
        if (currentTrack < 0 || currentTrack >= tracks.size()) {
            Log.d(TAG, "invalid position, start from beginning");
            if (tracks.size() == 0) {
                Log.e(TAG, "no music tracs, stop playing");
                return;
            }
            currentTrack = 0;
        }
        playTrack(tracks.get(currentTrack));
    }

    public void pause() {
        player.pause();
    }

    /**
     * Clearing isPlayed makes the next playTrack build a fresh player instead of restarting this
     * stopped one.
     */
    public void stop() {
        isPlayed = false;
        player.stop();
    }

    public void next() {
        // Stopping first is what makes play() load the new track rather than resume the old one.
        stop();
        if(isShuffle){
            currentTrack = getRandomTrack();
        }else {
            currentTrack++;
        }
        play();
    }

    public void prev() {
        stop();
        if(isShuffle){
            currentTrack = getRandomTrack();
        }else {
            currentTrack--;
        }
        play();
    }

    private int getRandomTrack(){
        int min = 0;
        int max = tracks.size()-1;
        // Picks uniformly from 0 to size minus one. With four tracks, Math.random() times 4
        // truncates to a value from 0 to 3. An empty list gives 0, which play() then rejects.
        return(int)(Math.random()*(max-min+1))+min;
    }

    public String getCurrentTrack() {
        return (currentTrack >= 0 && currentTrack < tracks.size()) ? tracks.get(currentTrack).getName() : "";
    }

    public void setOnTrackChangeListener(OnTrackChangeListener l) {
        trackChangeListener = l;
    }

    /**
     * Example: a cue measured at 1500 ms pauses any playing music and sounds at once; the music
     * resumes 1500 ms later on the main thread.
     */
    public void playCue(AudioCues sound) {
        AudioCue cue = cues.get(sound.ordinal());
        cuePauseMusic();
        _playCue(sound);
        Handler handler = new Handler(CSApplication.getApp().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cueResumeMusic();
            }
        }, cue.duration);
    }

    private void _playCue(final AudioCues sound) {
        final AudioCue cue = cues.get(sound.ordinal());
        // The play call runs on the main looper, so the sound starts after current main-thread
        // work finishes. It uses the music volume on both channels, priority 1, no loop and normal
        // rate.
        Handler handler = new Handler(CSApplication.getApp().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                int res = soundPool.play(cue.id, musicVolume, musicVolume, 1, 0, 1);
                // Storing the stream id lets stopAudioCues stop this sound; a value of zero means
                // SoundPool did not play it.
                cue.streamId = res;
                if (res == 0) {
                    Log.e(TAG, "Unable to play cue with id " + cue.id);
                }
            }
        });
    }

    /**
     * Plays two cues with one second between them and keeps the music paused across both.
     */
    public void playChainedCue(final AudioCues first_cue, final AudioCues second_cue) {
        cuePauseMusic();
        isChainedCueStopped = false;
        _playCue(first_cue);
        int firstCueDurationPlusDelay;
        int firstCueDuration;
        Handler handler = new Handler(CSApplication.getApp().getMainLooper());

        // Example: a first cue of 2000 ms and a second of 500 ms put the second cue at 3000 ms and
        // the music resume at 3500 ms.
        firstCueDuration = getCueDuration(first_cue);
        firstCueDurationPlusDelay = firstCueDuration + ONE_SECOND;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If stopAudioCues() ran before this point, the second cue is skipped; the music
                // resumes if a cue still holds it.
                if (!isChainedCueStopped) {
                    _playCue(second_cue);
                } else {
                    cueResumeMusic();
                }
            }
        }, firstCueDurationPlusDelay);


        int secondCueDuration = getCueDuration(second_cue);
        int secondCueDurationPlusDelay = firstCueDuration + ONE_SECOND + secondCueDuration;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When the chain was stopped, stopAudioCues has already released the music, so
                // nothing is resumed here.
                if (!isChainedCueStopped) {
                    cueResumeMusic();
                }
            }
        }, secondCueDurationPlusDelay);
    }

    /**
     * Pauses only music that playback has started, once while cues overlap, so the state the first
     * cue saved is kept. The flag keeps resumeMusic() from restarting it until the cue ends.
     */
    private void cuePauseMusic(){
        if(isPlayed && !isMusicPausedOnCue){
            isMusicPausedOnCue = true;
            pauseMusic();
        }
    }

    /**
     * Resumes only if a cue pause is pending, and clears that flag first, so several delayed tasks
     * can call this while the music restarts just once.
     */
    private void cueResumeMusic(){
        if(isMusicPausedOnCue){
            isMusicPausedOnCue = false;
            resumeMusic();
        }
    }

    /**
     * Maps the system music stream level to the 0 to 1 range that MediaPlayer and SoundPool take;
     * for example, level 9 of 15 gives 0.6.
     */
    public float getSystemVolume() {
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return streamVolumeCurrent / streamVolumeMax;
    }

    /**
     * While isPlayed is true, the current player is simply resumed. Otherwise a new player opens
     * the track's file path and starts itself once prepared. The listener hears of the track in
     * both cases, and exceptions are printed and skipped.
     */
    private void playTrack(MusicTrack track) {
        try {
            if (isPlayed) {
                player.start();
            } else {
                createPlayer();
                player.setDataSource(context, Uri.fromFile(new File(track.getUri())));
                player.prepareAsync();
            }

            if (trackChangeListener != null) {
                trackChangeListener.OnTrackChange(track.getName());
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Column indexes 0 and 1 follow the projection order, and a null cursor yields an empty list.
     */
    public List<ListItem> getPlaylists() {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection,
                null, null, null);
        List<ListItem> playlists = new ArrayList<ListItem>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Playlist playlist = new Playlist();
                playlist.setId(cursor.getInt(0));
                playlist.setName(cursor.getString(1));
                playlists.add(playlist);
            }
            cursor.close();
        }
        return playlists;
    }

    public List<ListItem> getArtists() {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST};
        Cursor cursor = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, null, null, null);
        List<ListItem> artists = new ArrayList<ListItem>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MusicArtist artist = new MusicArtist();
                artist.setId(cursor.getInt(0));
                artist.setName(cursor.getString(1));
                artists.add(artist);
            }
            cursor.close();
        }
        return artists;
    }


    /**
     * Replaces the whole track list but keeps currentTrack; play() resets that index to 0 if it
     * falls outside the new list.
     */
    public void setPlayItems(List<ListItem> items) {
        resolveItemsToTracks(items);
    }

    private void resolveItemsToTracks(List<ListItem> items) {
        tracks.clear();
        // collect all items in group
        ArrayList<ListItem> artistItems = new ArrayList<ListItem>();
        ArrayList<ListItem> playListItems = new ArrayList<ListItem>();

        for (ListItem item : items) {
            // Matching is by exact class, so subclasses of MusicArtist or Playlist, and any other
            // item type, are ignored.
            if (item.getClass() == MusicArtist.class) {
                artistItems.add(item);
                continue;
            }
            if (item.getClass() == Playlist.class) {
                playListItems.add(item);
                continue;
            }
        }

        // Playlist tracks are added before artist tracks whatever the selection order, and a track
        // reached through both routes is listed twice.
        resolvePlaylistToTracks(playListItems);

        resolveArtistToTracks(artistItems);

    }

    private void resolveArtistToTracks(ArrayList<ListItem> artistItems) {
        for (ListItem item : artistItems) {
            MusicArtist artist = (MusicArtist) item;
            resolveArtist(artist.getName());
        }
    }

    private void resolvePlaylistToTracks(ArrayList<ListItem> playListItems) {
        for (ListItem item : playListItems) {
            Playlist playlist = (Playlist) item;
            resolvePlayList(playlist.getName());
        }
    }

    /**
     * Every playlist with this exact name contributes its members, since playlists are matched by
     * name rather than by id.
     */
    private void resolvePlayList(String playList) {
        String[] columns = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        String wehre = MediaStore.Audio.Playlists.NAME + "=?";
        String wherVal[] = {playList};

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns, wehre,
                wherVal, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Long playListId = cursor.getLong(0);
                resolvePlayList(playListId);
            }
            cursor.close();
        }
    }

    private void resolvePlayList(Long playlistID) {
        String[] proj = {MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.DATA};

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external",
                        playlistID), proj, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Names take the form "artist - title"; the DATA column is a file path, which
                // playTrack opens as a file URI.
                String name = cursor.getString(0) + " - " + cursor.getString(1);
                String uri = cursor.getString(2);
                tracks.add(new MusicTrack(name, uri));
            }
            cursor.close();
        }
    }

    /**
     * Goes from artist to album names to that artist's tracks on each album.
     */
    private void resolveArtist(String artist) {
        // Albums are found by artist name, and resolveAlbum filters by artist again, so other
        // artists' tracks on a shared album are left out.
        String[] columns = {MediaStore.Audio.Albums.ALBUM};
        String wehre = MediaStore.Audio.Artists.ARTIST + "=?";
        String wherVal[] = {artist};

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, wehre,
                wherVal, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String album = cursor.getString(0);
                resolveAlbum(artist, album);
            }
            cursor.close();
        }
    }

    private void resolveAlbum(String artist, String album) {
        String[] column = {MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA};
        String wehre = MediaStore.Audio.Media.ARTIST + "=? AND " + MediaStore.Audio.Media.ALBUM + "=?";
        String wherVal[] = {artist, album};

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, column, wehre,
                wherVal, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0) + " - " + cursor.getString(1);
                String uri = cursor.getString(2);
                tracks.add(new MusicTrack(name, uri));
            }
            cursor.close();
        }
    }

    /**
     * Toggles the mute state. musicVolume is left untouched, so unmuting restores the last level,
     * and createPlayer keeps the state across track changes.
     */
    public void mute() {
        isOnMute = !isOnMute;
        if (isOnMute) {
            player.setVolume(0, 0);
        } else {
            player.setVolume(musicVolume, musicVolume);
        }
    }

    public int getCueDuration(AudioCues sound) {
        return cues.get(sound.ordinal()).duration;
    }

    /**
     * Also returns true while a cue holds the music paused, so callers see the music as still
     * playing during a cue.
     */
    public boolean isPlaying() {
        return player.isPlaying() || isMusicPausedOnCue;
    }

    public void setShuffle(boolean shuffleEnabled) {
        isShuffle = shuffleEnabled;
    }

    public void setMusicVolume(float volume){
        musicVolume = volume;
        player.setVolume(volume, volume);
    }

    /**
     * After this call soundPool is null, so no cue may be played or stopped on this instance.
     */
    public void unloadAudioCues(){
        soundPool.release();
        soundPool = null;
    }

    /**
     * Setting the flag first makes any pending second cue of a chain skip itself.
     */
    public void stopAudioCues() {
        isChainedCueStopped = true;
        for(int i = 0 ; i < AudioCues.MAX_CUES.ordinal();++i){
            soundPool.stop(cues.get(i).streamId);
        }
        // The stopped cues no longer hold the music.
        cueResumeMusic();
    }

    public float getMusicVolume() {
        return musicVolume;
    }
}
