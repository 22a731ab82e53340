/*
 * Wraps ORMLite DAO calls for any model class, using a DBHelper obtained from OpenHelperManager.
 * Each method looks up the DAO for its class and runs one query, insert, update or delete.
 * closeDatabase releases the helper, and after that the other methods cannot be used because
 * dbHelper is null. The static where builds the single-entry map that query expects.
 */
package com.brirolio.cardiosurprise.utils;

import android.content.Context;

import com.brirolio.cardiosurprise.model.Circuit;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

    private Context context;
    private DBHelper dbHelper;

    public DbUtils(Context context) {
        this.context = context;
        // OpenHelperManager counts its references, so this getHelper call is balanced by the
        // releaseHelper call in closeDatabase.
        dbHelper = OpenHelperManager.getHelper(context, DBHelper.class);
    }

    /**
     * Calling it twice is harmless: the second call finds dbHelper null and does nothing.
     */
    public void closeDatabase () {
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }

    public <T> List<T> getAll(Class<T> aClass) throws SQLException {
        Dao<T, ?> dao = dbHelper.getDao(aClass);
        return dao.queryForAll();
    }

    /**
     * Each object is inserted or updated by id in its own statement, with no enclosing
     * transaction, so a failure partway leaves the earlier rows written.
     */
    public <T> void fillObject(List<T> aObjList, Class<T> aClass) throws SQLException {
        Dao<T, ?> dao = dbHelper.getDao(aClass);
        for (T object : aObjList) {
            dao.createOrUpdate(object);
        }
    }

    public <T> T getById(Class<T> aClass, Object aId) throws SQLException {
        Dao<T, Object> dao = dbHelper.getDao(aClass);
        return dao.queryForId(aId);
    }

    /**
     * All map entries must match (AND); for example, where("id", 3) selects rows whose id column
     * equals 3.
     */
    public <T> List<T> query(Class<T> aClass, Map<String, Object> aMap) throws SQLException {
        Dao<T, ?> dao = dbHelper.getDao(aClass);
        return dao.queryForFieldValues(aMap);
    }

    /**
     * Builds an IN clause; for example, aColumn "id" with [1, 2] selects rows where id IN (1, 2).
     */
    public <T> List<T> queryMatching(Class<T> aClass, String aColumn, List<?> inObjects)
            throws SQLException {
        Dao<T, ?> dao = dbHelper.getDao(aClass);
        return dao.queryBuilder().where().in(aColumn, inObjects).query();
    }

    /**
     * The DAO is picked from the object's runtime class, which is why the unchecked cast is
     * needed.
     */
    public <T> Dao.CreateOrUpdateStatus createOrUpdate(T aObject) throws SQLException {
        Dao<T, ?> dao = dbHelper.getDao((Class<T>) aObject.getClass());
        return dao.createOrUpdate(aObject);
    }

    public <T> int create(T aObject) throws SQLException {
        Dao<T, ?> dao = dbHelper.getDao((Class<T>) aObject.getClass());
        return dao.create(aObject);
    }

    /**
     * Sets the available column on the Circuit row whose id is aID; if no row matches, zero rows
     * change and no error is raised.
     */
    public void updateUserCircutAvailable (int aID, boolean newValue) throws SQLException {
        Dao<Circuit, ?> dao = dbHelper.getDao(Circuit.class);
        UpdateBuilder<Circuit, Integer> updateBuilder = (UpdateBuilder<Circuit, Integer>) dao.updateBuilder();

        updateBuilder.updateColumnValue("available", newValue);
        updateBuilder.where()
                .eq("id", aID);
        updateBuilder.update();

    }

    public <T> int delete(T aObject) throws SQLException {
        Dao<T, ?> dao = dbHelper.getDao((Class<T>) aObject.getClass());
        return dao.delete(aObject);
    }

    public <T> int deleteById(Object aId, Class<T> aClass) throws SQLException {
        Dao<T, Object> dao = dbHelper.getDao(aClass);
        return dao.deleteById(aId);
    }

    /**
     * A delete builder with no where clause removes every row of the table.
     */
    public <T> void deleteAll(Class<T> aClass) throws SQLException {
        Dao<T, Object> dao = dbHelper.getDao(aClass);
        DeleteBuilder<T, Object> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.delete();
    }

    /**
     * For example, where("name", "x") gives {name=x}, ready to pass to query.
     */
    public static HashMap<String, Object> where(String aVar, Object aValue) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put(aVar, aValue);
        return result;
    }
}
