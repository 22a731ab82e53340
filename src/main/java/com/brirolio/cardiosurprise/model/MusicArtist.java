/*
 * ORMLite row for a music artist. Its ListItem text is its name, and unlike Duration it exposes
 * setters for id and name.
 */
package com.brirolio.cardiosurprise.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class MusicArtist implements ListItem, Serializable {

    private static final long serialVersionUID = -5008692357085172437L;

    /**
     * Generated by the database when the row is inserted.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getText() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
