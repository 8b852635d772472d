package com.jalriro.dashboard.protocol;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Базовый класс для представления значения, сохраняемого в базе данных.
 */
public abstract class DatabaseValue {

    /**
     * <p>
     * Выполняет инициализацию группы значений в базе данных.
     * Производится удаление старой группы, и добавление новой.
     * </p>
     * <p>
     * <i>id</i> группы должен быть уникальным.
     * </p>
     * @param database SQLiteDatabase
     * @param groupId long
     * @param groupName String
     * @param order int
     */
    protected void initializeListActivityValue(SQLiteDatabase database, long groupId, String groupName, int order) {
        // Delete before insert so repeated initialization leaves exactly one row per group id.
        database.delete("values_group", "id=" + groupId, null);
        ContentValues values = new ContentValues();
        values.put("id", groupId);
        values.put("name", groupName);
        values.put("_order", order);
        database.insert("values_group", null, values);
    }

    /**
     * Выполняет инициализацию значения в базе данных.
     * Производится удаление старого значения, и добавление нового со
     * значением по умолчанию.
     * @param value String
     * @param activtyValueId int
     */
    protected void initializeMainActivityValue(SQLiteDatabase database, String value, int activtyValueId) {
        // Delete before insert keeps one row per value_id; state always starts at 0.
        database.delete(
                "simple_value", "value_id" + "=" + String.valueOf(activtyValueId), null);
        ContentValues values = new ContentValues();
        values.put("state", 0);
        values.put("value_id", activtyValueId);
        values.put("value", value);
        database.insert("simple_value", null, values);
    }

    /**
     * Выполняет обновление группы значений в базе данных.
     * Производится удаление старых значений группы, и добавление новых.
     * <p>
     * Группа показаний представляет собой
     * несколько значений, сгруппированных по типу показаний.
     * </p>
     * @param database SQLiteDatabase
     * @param groupedValues List<String>
     * @param nameFormat String
     * @param groupId long
     */
    protected void updateListActivityValue(SQLiteDatabase database, List<String> groupedValues, String nameFormat, long groupId) {
        // The whole group is replaced, so a shorter list leaves no stale rows behind.
        database.delete("grouped_value", "group_id" + "=" + groupId, null);
        ContentValues values = new ContentValues();
        String name;
        for (int i = 0; i < groupedValues.size(); i++) {
            values.clear();
            values.put("state", 0);
            values.put("_order", i);
            // Names are numbered from 1 while _order starts at 0, e.g. format "Cell %d" gives
            // "Cell 1" for order 0.
            name = String.format(nameFormat, i+1);
            values.put("name", name);
            values.put("value", groupedValues.get(i));
            values.put("group_id", groupId);
            database.insert("grouped_value", null, values);
        }
    }

    /**
     * Выполняет обновление значения в базе данных.
     * @param value String
     * @param activtyValueId int
     */
    protected void updateMainActivityValue(SQLiteDatabase database, String value, int activtyValueId) {
        // Changes only an existing row. Without a prior initializeMainActivityValue for this id,
        // nothing is written.
        ContentValues values = new ContentValues();
        values.put("value", value);
        database.update(
                "simple_value",
                values,
                "value_id" + "=" + String.valueOf(activtyValueId), null);
    }

    /**
     * <p>
     * Инициализирует значения в базе данных.
     * </p>
     * <p>
     * Значения используются для отображения как на
     * главной активности, так и на второстепенной.
     * </p>
     * @param database SQLiteDatabase
     */
    public abstract void initializeDatabaseValues(SQLiteDatabase database);

    /**
     * Выполняет сброс значения.
     */
    public abstract void reset();

    /**
     * Выполняет обновление значений, сохраняемых в базе данных
     * для отображения.
     * @param database SQLiteDatabase
     */
    public abstract void updateDatabaseValues(SQLiteDatabase database);

}
