/*
 * ORMLite row for a workout length. Its ListItem id and text come from the generated id and the
 * name.
 */
package com.brirolio.cardiosurprise.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Workout length. value is in minutes; name is the text shown in lists.
 */
@DatabaseTable
public class Duration implements ListItem, Serializable {

    private static final long serialVersionUID = -352961998554131227L;

    /**
     * Assigned by the database on insert; 0 before that.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private int value;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getText() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
