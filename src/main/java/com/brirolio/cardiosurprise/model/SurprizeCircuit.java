/*
 * Picks random workout settings from durations and frequencies loaded once from the database into
 * a lazily created shared instance; getDuration picks any duration, and getFrequency picks one no
 * larger than half the workout.
 */
package com.brirolio.cardiosurprise.model;

import com.brirolio.cardiosurprise.CSApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SurprizeCircuit {
    private List<Frequency> frequencyList;
    private List<Duration> durationList;

    protected static SurprizeCircuit instance;

    public static SurprizeCircuit getInstance() {
        if (instance == null)
            instance = new SurprizeCircuit();
        return instance;
    }

    public Duration getDuration(){
        // Each index from 0 to size-1 is equally likely; an empty list makes rndInRange(0, -1)
        // return 0 and get(0) throw IndexOutOfBoundsException.
        return durationList.get(rndInRange(0, durationList.size() -1));
    }

    public Frequency getFrequency(int workoutDuration){
        List<Frequency> freqList = new ArrayList<>();

        // The cap uses integer halving: for workoutDuration 25 it is 12, so a frequency of 12
        // qualifies and 13 does not.
        for (Frequency frequency : frequencyList)
            if (frequency.getValue() <= workoutDuration / 2)
                freqList.add(frequency);

        return freqList.get(rndInRange(0, freqList.size() -1));
    }

    protected SurprizeCircuit() {
        //fill in data
        try {
            frequencyList = CSApplication.getApp().getDbUtils().getAll(Frequency.class);
            durationList = CSApplication.getApp().getDbUtils().getAll(Duration.class);
        } catch (SQLException e) {
           // The exception is rethrown unchecked, so getInstance throws and instance stays null,
           // and the next call tries the load again.
           throw new RuntimeException(e);
        }
    }

    private static int rndInRange(int min, int max) {
        // The range is inclusive at both ends: for 0..4, Math.random()*5 truncates to 0 through 4.
        return (int) (Math.random() * (max - min + 1)) + min;
    }

}
