/*
 * Holds one workout's settings and state as a Serializable bean: duration, frequency, circuit,
 * playlist, target areas, accessories, completion, timestamp, and which choices were surprises.
 * Most accessors read and write a field directly; getDuration is the one exception, because it
 * depends on test mode.
 */
package com.brirolio.cardiosurprise.model;

import com.brirolio.cardiosurprise.CSApplication;

import java.io.Serializable;
import java.util.ArrayList;

public class Workout implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized Workout objects readable as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = -2942982002606872999L;

    private int id;
    private int duration;
    private Frequency frequency;
    private boolean completed;
    private Circuit circuit;
    private long current_timestamp;
    private Playlist playlist;
    private ArrayList<TargetArea> target_area;
    private boolean isFrequencySurprise;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDuration() {
        // In test mode the stored duration is divided by ten with integer division, so 25 reads as
        // 2. setDuration always stores the value it is given, so reading in test mode and writing
        // the result back shrinks the stored value.
        return CSApplication.getApp().getPrefsUtils().isTestModeEnabled() ? duration / 10 : duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Frequency getFrequency() {
        return frequency;
    }

    public void setFrequency(Frequency frequency) {
        this.frequency = frequency;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public Circuit getCircuit() {
        return circuit;
    }

    public void setCircuit(Circuit circuit) {
        this.circuit = circuit;
    }

    public long getCurrent_timestamp() {
        return current_timestamp;
    }

    public void setCurrent_timestamp(long current_timestamp) {
        this.current_timestamp = current_timestamp;
    }


    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }



    /**
     * getTargetArea and getTarget_area return the same field, and setTargetArea and setTarget_area
     * both replace it, so either pair can be used.
     */
    public ArrayList<TargetArea> getTargetArea() {
        return target_area;
    }

    //Surprise TargetArea and Duration
    private boolean isSurpriseDuration;

      public void setTargetArea(ArrayList<TargetArea> target_area) {
        this.target_area = target_area;
    }


    /**
     * The accessor stores the list reference as given, so later changes to the caller's list show
     * up here.
     */
    private ArrayList<Accessory> accessory;

    public ArrayList<Accessory> getAccessory() {
        return accessory;
    }

    public void setAccessory(ArrayList<Accessory> accessory) {
        this.accessory = accessory;
    }

    public boolean isSurpriseDuration() {
        return isSurpriseDuration;
    }

    public void setSurpriseDuration(boolean surpriseDuration) {
        this.isSurpriseDuration = surpriseDuration;
    }

    public ArrayList<TargetArea> getTarget_area() {
        return target_area;
    }

    public void setTarget_area(ArrayList<TargetArea> target_area) {
        this.target_area = target_area;
    }

    /**
     * Like isSurpriseDuration and isFrequencySurprise, this flag only records that the choice was
     * a surprise; nothing in this class acts on it.
     */
    private boolean isSurpriseTargetArea;

    public boolean isSurpriseTargetArea() {
        return isSurpriseTargetArea;
    }

    public void setSurpriseTargetArea(boolean surpriseTargetArea) {
        isSurpriseTargetArea = surpriseTargetArea;
    }

    public void setFrequencySurprise(boolean isFrequencySurprise) {
        this.isFrequencySurprise = isFrequencySurprise;
    }

    public boolean isFrequencySurprise() {
        return isFrequencySurprise;
    }


}
