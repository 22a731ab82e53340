/*
 * Reads and writes the single stored user as database row id 1. getUser returns null when no row
 * exists or the read fails, and setUser overwrites that row, printing and ignoring database
 * errors.
 */
package com.brirolio.cardiosurprise.controller;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.model.User;
import com.brirolio.cardiosurprise.utils.DbUtils;

import java.sql.SQLException;

public class UserController {

    public UserController() {
    }

    public User getUser() {
        User user = null;
        try {
            DbUtils dbUtils = CSApplication.getApp().getDbUtils();
            user = dbUtils.getById(User.class, 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return user;
    }

    public void setUser(User user) {
        user.setId(1);
        try {
            DbUtils dbUtils = CSApplication.getApp().getDbUtils();
            dbUtils.createOrUpdate(user);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
