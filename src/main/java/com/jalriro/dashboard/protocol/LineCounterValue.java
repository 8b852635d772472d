/*
 * Counts received log lines and stores the count as text in the simple_value row with the
 * COUNTER_VALUE id.
 */
package com.jalriro.dashboard.protocol;

import android.database.sqlite.SQLiteDatabase;

import com.jalriro.dashboard.helpers.Const;

/**
 * Отображает количество полученных строк лога. 
 */
public class LineCounterValue extends DatabaseValue {

    /** Счётчик строк лога. */
    private int mCounter = 0;

    /**
     * Увеличивает количество строк лога.
     */
    public void increment() {
        mCounter++;
    }

    @Override
    public void initializeDatabaseValues(SQLiteDatabase database) {
        // Deletes and inserts the row, so initialising again writes the current count rather than
        // zero.
        initializeMainActivityValue(database, String.valueOf(mCounter), Const.ValuesIds.COUNTER_VALUE);
    }

    /**
     * Does nothing, so the count survives resets and only grows through increment.
     */
    @Override
    public void reset() {
    }

    @Override
    public void updateDatabaseValues(SQLiteDatabase database) {
        updateMainActivityValue(database, String.valueOf(mCounter), Const.ValuesIds.COUNTER_VALUE);
    }

}
