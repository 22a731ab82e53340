/*
 * ORMLite row for the account holder. getAnonymousUser builds an unsaved guest whose type is
 * "anonymous" and whose first name is "Guest".
 */
package com.brirolio.cardiosurprise.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The app keeps a single user row; UserController stores it under id 1. Text fields start as "".
 */
@DatabaseTable
public class User {

    private static final String ANONYMOUS_TYPE = "anonymous";
    private static final String ANONYMOUS_NAME = "Guest";

    /**
     * id = true makes this an assigned primary key rather than a generated one, so the caller sets
     * the id before saving.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String type = "";
    @DatabaseField
    private String firstname = "";
    @DatabaseField
    private String lastname = "";
    @DatabaseField
    private String fullname = "";
    @DatabaseField
    private String email = "";
    @DatabaseField
    private String password = "";

    /**
     * Returns a new, unsaved object with id 0. All fields other than type and first name stay as
     * the empty-string defaults.
     */
    public static User getAnonymousUser() {
        User user = new User();
        user.setType(ANONYMOUS_TYPE);
        user.setFirstname(ANONYMOUS_NAME);
        return user;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
