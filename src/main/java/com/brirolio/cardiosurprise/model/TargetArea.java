/*
 * ORMLite row for a body area that circuits target, carrying an available flag. It travels between
 * components either as a Parcelable or as a Serializable. The parcel form writes its three fields
 * in a fixed order.
 */
package com.brirolio.cardiosurprise.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Circuits name their area in Circuit.targetArea; CircuitController lowercases that before
 * comparing it with name, so names are stored lowercase.
 */
@DatabaseTable
public class TargetArea implements ListItem, Parcelable, Serializable {

    private static final long serialVersionUID = 1740579933127581601L;

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    /**
     * Objects created in code start available. A row read from the database takes the stored
     * column value instead.
     */
    @DatabaseField
    private boolean available = true;

    public TargetArea() {
    }

    /**
     * Reads int, string, byte, the order writeToParcel uses. Any non-zero byte becomes true.
     */
    private TargetArea(Parcel in) {
        id = in.readInt();
        name = in.readString();
        available = in.readByte() != 0;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getText() {
        return name;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        // The boolean is written as a byte, 1 or 0, because older Android Parcel APIs have no
        // writeBoolean.
        dest.writeByte((byte) (available ? 1 : 0));
    }

    public static final Parcelable.Creator<TargetArea> CREATOR = new Parcelable.Creator<TargetArea>() {
        @Override
        public TargetArea createFromParcel(Parcel in) {
            return new TargetArea(in);
        }

        @Override
        public TargetArea[] newArray(int size) {
            return new TargetArea[size];
        }
    };
}
