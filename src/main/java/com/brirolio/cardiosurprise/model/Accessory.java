/*
 * ORMLite table row for one piece of equipment. Its ListItem text is its name. It can travel
 * between components either as a Parcelable or as a Serializable.
 */
package com.brirolio.cardiosurprise.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A piece of equipment. Circuits name it in Circuit.accessory, matched exactly against name.
 */
@DatabaseTable
public class Accessory implements ListItem, Parcelable, Serializable {

    private static final long serialVersionUID = -3206556796743047103L;

    /**
     * The database assigns the id on insert, so an unsaved object has id 0.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;

    /**
     * ORMLite needs a no-argument constructor to build rows.
     */
    public Accessory() {
    }

    /**
     * Fields are read in the order writeToParcel writes them, id then name. Changing one order
     * without the other would mix the values up.
     */
    private Accessory(Parcel in) {
        id = in.readInt();
        name = in.readString();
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    /**
     * Android looks up a static field named CREATOR to rebuild parcelled objects.
     */
    public static final Parcelable.Creator<Accessory> CREATOR = new Parcelable.Creator<Accessory>() {
        @Override
        public Accessory createFromParcel(Parcel in) {
            return new Accessory(in);
        }

        @Override
        public Accessory[] newArray(int size) {
            return new Accessory[size];
        }
    };
}
