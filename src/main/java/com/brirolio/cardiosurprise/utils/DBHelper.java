/*
 * Manages the app's SQLite database through ORMLite. When the database is first created, it makes
 * tables for ten model classes and seeds five of them from JSON raw resources. A schema version
 * change runs dropTables, createTables and fillDataFromRaw in that order. Seeding parses each
 * resource into one of the private wrapper classes, then writes the rows through the application's
 * DbUtils.
 */
package com.brirolio.cardiosurprise.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.model.Accessory;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.Duration;
import com.brirolio.cardiosurprise.model.Frequency;
import com.brirolio.cardiosurprise.model.MusicArtist;
import com.brirolio.cardiosurprise.model.PersonalProgress;
import com.brirolio.cardiosurprise.model.Playlist;
import com.brirolio.cardiosurprise.model.Purchases;
import com.brirolio.cardiosurprise.model.TargetArea;
import com.brirolio.cardiosurprise.model.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

public class DBHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DBHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "cardio_surprise.sqlite";

    /**
     * Raising this number makes the framework call onUpgrade on the next open of an existing
     * database.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Used only to open the raw resources in fillDataFromRaw.
     */
    private Context context;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
    }

    /**
     * The framework calls this when no database file exists yet. SQLException is rethrown
     * unchecked, so creation fails instead of leaving a half-built schema unnoticed.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            createTables(connectionSource);
            fillDataFromRaw();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * One createTable call per model class, ten in all; each class's ORMLite annotations define
     * its columns.
     */
    private void createTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, TargetArea.class);
        TableUtils.createTable(connectionSource, Circuit.class);
        TableUtils.createTable(connectionSource, User.class);
        TableUtils.createTable(connectionSource, PersonalProgress.class);
        TableUtils.createTable(connectionSource, Duration.class);
        TableUtils.createTable(connectionSource, Frequency.class);
        TableUtils.createTable(connectionSource, Accessory.class);
        TableUtils.createTable(connectionSource, MusicArtist.class);
        TableUtils.createTable(connectionSource, Playlist.class);
        TableUtils.createTable(connectionSource, Purchases.class);
    }

    /**
     * The rebuild and reseed ignore oldVer and newVer, so every version change takes the same
     * path.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource,
                          int oldVer, int newVer) {
        try {
            dropTables(connectionSource);
            createTables(connectionSource);
            fillDataFromRaw();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private void dropTables(ConnectionSource connectionSource) throws SQLException {
    }

    /**
     * All five resources are read and parsed before any row is written, so a parse failure in any
     * file means nothing is seeded. Rows are written with createOrUpdate, so seeding again over
     * rows with the same ids updates them instead of adding duplicates.
     */
    private void fillDataFromRaw() {
        InputStream isDuration = context.getResources().openRawResource(R.raw.duration);
        InputStream isFrequency = context.getResources().openRawResource(R.raw.frequency);
        InputStream isAccessory = context.getResources().openRawResource(R.raw.accessory);
        InputStream isTargteArea = context.getResources().openRawResource(R.raw.targetarea);
        InputStream isCircuit = context.getResources().openRawResource(R.raw.circuit);
        try {
            String sDuration = TextUtils.streamToText(isDuration);
            DurationList durationList = JsonParser.unmarshall(sDuration, DurationList.class);

            String sFrequence = TextUtils.streamToText(isFrequency);
            FrequencyList frequencyList = JsonParser.unmarshall(sFrequence, FrequencyList.class);

            String sAccessory = TextUtils.streamToText(isAccessory);
            AcccessoryList accessoryList = JsonParser.unmarshall(sAccessory, AcccessoryList.class);

            String sTargetArea = TextUtils.streamToText(isTargteArea);
            TargetAreaList targetAreaList = JsonParser.unmarshall(sTargetArea, TargetAreaList.class);

            String sCircuit = TextUtils.streamToText(isCircuit);
            CircuitList circuitList = JsonParser.unmarshall(sCircuit, CircuitList.class);

            // The writes go through the application's DbUtils rather than through the
            // connectionSource passed to onCreate.
            DbUtils db = CSApplication.getApp().getDbUtils();
            db.fillObject(durationList.getDurations(), Duration.class);
            db.fillObject(frequencyList.getFrequencies(), Frequency.class);
            db.fillObject(accessoryList.getAccessories(), Accessory.class);
            db.fillObject(targetAreaList.getTargetAreas(), TargetArea.class);
            db.fillObject(circuitList.getCircuits(), Circuit.class);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            throw new RuntimeException(e);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            throw new RuntimeException(e);
        }

    }

    /**
     * Wrapper for the duration resource; fillDataFromRaw reads its list through getDurations.
     */
    private class DurationList {
        List<Duration> Durations;

        public List<Duration> getDurations() {
            return Durations;
        }
    }

    /**
     * Wrapper for the frequency resource.
     */
    private class FrequencyList {
        List<Frequency> Frequencies;

        public List<Frequency> getFrequencies() {
            return Frequencies;
        }
    }

    /**
     * Wrapper for the accessory resource.
     */
    private class AcccessoryList {
        List<Accessory> Accessories;

        public List<Accessory> getAccessories() {
            return Accessories;
        }
    }

    /**
     * Wrapper for the target-area resource.
     */
    private class TargetAreaList {
        List<TargetArea> TargetAreas;

        public List<TargetArea> getTargetAreas() {
            return TargetAreas;
        }
    }

    /**
     * Wrapper for the circuit resource.
     */
    private class CircuitList {
        List<Circuit> Circuits;

        public List<Circuit> getCircuits() {
            return Circuits;
        }
    }
}
