/*
 * Shared base for the table-specific DAOs: each subclass fixes one table name in the constructor
 * and builds its queries from the helpers here. Column-to-value maps become ContentValues, and
 * column-to-value filter maps become a parameterised WHERE clause of equalities, before the call
 * reaches the SQLiteDatabase in mDb. Cursors from findByRawQuery are returned open, so the caller
 * must close them.
 */
package com.cyrobex.tdlink.bm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

public abstract class AbstractDao {

    /**
     * Shared by every helper; the subclass must pass an open database, as no helper checks it.
     */
    protected SQLiteDatabase mDb;
    protected final String mTableName;

    public AbstractDao(SQLiteDatabase db, String tableName) {
        mDb = db;
        mTableName = tableName;
    }
    /**
     * Delete all records of a table.
     */
    public void deleteAll() {
        mDb.delete(mTableName, null, null);
    }

    /**
     * Delete all records of a table.
     */
    public void deleteAll(String tableName) {
        // Ignores mTableName and empties whatever table is named, so a subclass can clear a
        // sibling table such as a demo copy.
        mDb.delete(tableName, null, null);
    }

    /**
     * Copies each entry by its runtime type; null becomes SQL NULL, and a value of any type not in
     * the chain below is skipped, so that column is left out of the insert or update.
     */
    private ContentValues convertFieldValueToContentValues(Map<String, Object> fieldsAndValues) {
        ContentValues contentValues = new ContentValues();
        for (String field : fieldsAndValues.keySet()) {
            Object value = fieldsAndValues.get(field);

            if (value == null) {
                contentValues.putNull(field);
                continue; 
            }

            if (value instanceof Integer) {
                contentValues.put(field, (Integer) value);
            } else if (value instanceof Long) {
                contentValues.put(field, (Long) value);
            } else if (value instanceof String) {
                contentValues.put(field, (String) value);
            } else if (value instanceof Float) {
                contentValues.put(field, (Float) value);
            } else if (value instanceof byte[]) {
                contentValues.put(field, (byte[]) value);
            } else if (value instanceof Short) {
                contentValues.put(field, (Short) value);
            } else if (value instanceof Byte) {
                contentValues.put(field, (Byte) value);
            } else if (value instanceof Boolean) {
                contentValues.put(field, (Boolean) value);
            } else if (value instanceof Double) {
                contentValues.put(field, (Double) value);
            }

        }

        return contentValues;
    }

    /**
     * Keys and bind values come from the same iteration, so the placeholders line up; e.g. {_id=5}
     * gives " 1 = 1  AND _id = ? " with args ["5"], while an empty map leaves " 1 = 1 ", which
     * matches every row.
     */
    private String[] convertToWhereClauseAndWhereArgs(Map<String, String> filters,
            StringBuilder where) {
        String[] whereArgs = new String[filters.size()];

        where.append(" 1 = 1 ");

        int i = 0;
        for (String key : filters.keySet()) {
            String value = filters.get(key);
            where.append(" AND " + key + " = ? ");

            whereArgs[i++] = value;
        }

        return whereArgs;
    }

    /**
     * The index check keeps the comma off the last name, e.g. [_id, url] gives "_id, url"; an
     * empty list gives "".
     */
    protected String convertColumns(List<String> columns) {
        int size = columns.size();
        String queryColumns = "";
        int i = 0;
        for (String column : columns) {
            queryColumns += column;

            if (i < size - 1) {
                queryColumns += ", ";
            }

            i++;
        }

        return queryColumns;
    }

    /**
     * Returns the number of rows removed; empty filters delete the whole table.
     */
    protected int delete(Map<String, String> filters) {
        StringBuilder where = new StringBuilder();

        String[] whereArgs = convertToWhereClauseAndWhereArgs(filters, where);

        return mDb.delete(mTableName, where.toString(), whereArgs);
    }

    protected int delete(String whereClause, String[] whereArgs) {
        return mDb.delete(mTableName, whereClause.toString(), whereArgs);
    }

    protected Cursor findByRawQuery(String sql, List<String> whereArgs) {
        // A null list binds nothing, for queries with no placeholders.
        String[] arrayWhereArgs = whereArgs == null ? null : whereArgs.toArray(new String[0]);

        return mDb.rawQuery(sql, arrayWhereArgs);
    }

    protected long insert(Map<String, Object> fieldsAndValues) {
        ContentValues contentValues =
                convertFieldValueToContentValues(fieldsAndValues);

        // insertOrThrow raises SQLException on a failed insert instead of returning -1.
        return mDb.insertOrThrow(mTableName, null, contentValues);
    }

    protected int update(Map<String, Object> fieldsAndValues, Map<String, String> filters) {
        ContentValues contentValues =
                convertFieldValueToContentValues(fieldsAndValues);

        StringBuilder where = new StringBuilder();

        String[] whereArgs = convertToWhereClauseAndWhereArgs(filters, where);

        return mDb.update(mTableName, contentValues, where.toString(), whereArgs);
    }
}
