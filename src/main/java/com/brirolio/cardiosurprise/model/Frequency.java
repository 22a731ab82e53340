package com.brirolio.cardiosurprise.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Time between circuits. value is in minutes; name is the text shown in lists.
 */
@DatabaseTable
public class Frequency implements ListItem, Serializable {

    private static final long serialVersionUID = -4769652723176510182L;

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
