/*
 * Turns each received text line into values on screen. parseLine splits the line into elements and
 * hands each element to the protocol value whose identifier matches its first character. It then
 * runs the derived calculations and writes everything to the database in one transaction.
 * initialize must run first: it empties the value tables, builds the protocol values and the
 * calculated values that read from those same instances, and creates their database rows. As an
 * alarm listener, the parser resets every value to placeholders when the connection leaves the
 * active state, and it passes cell voltage data to the alarm service after each line.
 */
package com.jalriro.dashboard.protocol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.text.TextUtils;

import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.app.AppProperties;
import com.jalriro.dashboard.helpers.Const;
import com.jalriro.dashboard.helpers.LogHelper;
import com.jalriro.dashboard.services.AlarmService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProtocolParser implements AlarmService.AlaramListener {
    private static final String TAG = ProtocolParser.class.getSimpleName();
    private SQLiteDatabase mDatabase;
    /**
     * Holds only the values found in the current line, so updateValuesAtDatabase rewrites just
     * their rows; resetValues fills it with every possible value instead.
     */
    private List<ProtocolValue> mParsedValues = new ArrayList<>();
    /**
     * parseElement searches this list in insertion order, so the first value whose identifier
     * matches an element takes that element.
     */
    private List<ProtocolValue> mPossibleValues = new ArrayList<>();
    private List<CalculateValue> mCalculateValues = new ArrayList<>();
    private CurrentPerHourProtocolValue mCurrentPerHourProtocolValue;
    private CellVoltageProtocolValue mCellVoltageProtocolValue;

    private RemainingKilometrValue mRemainingKilometrValue;
    private RemainingKilometrByLocationValue mRemainingKilometrPerLocationValue;
    private KiloWattValue mKiloWattValue;

    private AlarmService mAlarmService;
    private LineCounterValue mLineCounter;

    /**
     * Runs in the order initialize built: energy, remaining kilometres by location, remaining
     * kilometres, then kilowatts.
     */
    private void calculateValues() {
        for (CalculateValue value : mCalculateValues) {
            value.caclulate();
        }
    }

    private void clearTables() {
        mDatabase.delete("simple_value", null, null);
        mDatabase.delete("grouped_value", null, null);
        mDatabase.delete("values_group", null, null);
    }

    /**
     * Joins the three raw strings with the element separator after each one, so the result ends
     * with a separator; the fields are null until initialize has run.
     */
    public String getCalculatedValuesLine() {
        StringBuilder builder = new StringBuilder();
        builder.append(mCurrentPerHourProtocolValue.getRawRemainingCurrentPerHour()).append(Const.Protocol.ELEMENT_SEPARATOR);
        builder.append(mRemainingKilometrValue.getRawValue()).append(Const.Protocol.ELEMENT_SEPARATOR);
        builder.append(mRemainingKilometrPerLocationValue.getRawValue()).append(Const.Protocol.ELEMENT_SEPARATOR);
        return builder.toString();
    }

    /**
     * Returns the live list, which the next parseLine or resetValues clears and refills.
     */
    public List<ProtocolValue> getValues() {
        return mParsedValues;
    }

    public void initialize(Context context, SQLiteDatabase database) {
        mDatabase = database;

        // The tables are emptied before any value creates its rows, so every
        // initializeDatabaseValues call below starts from empty tables.
        clearTables();

        if (App.getProperties().getCurrentPerHourMode() == AppProperties.CurrentPerHourMode.Old) {
            LogHelper.w(TAG, "Used OLD implementation of current per hour");
            mCurrentPerHourProtocolValue = new CurrentPerHourProtocolValueOld(context);
        } else {
            LogHelper.w(TAG, "Used NEW implementation of current per hour");
            mCurrentPerHourProtocolValue = new CurrentPerHourProtocolValue(context);
        }

        mPossibleValues.add(mCurrentPerHourProtocolValue);

        CurrentProtocolValue currentProtocolValue = new CurrentProtocolValue(context);
        mPossibleValues.add(currentProtocolValue);
        mPossibleValues.add(new TemperatureProtocolValue(context));
        mCellVoltageProtocolValue = new CellVoltageProtocolValue(context);
        mPossibleValues.add(mCellVoltageProtocolValue);
        mLineCounter = new LineCounterValue();
        mLineCounter.initializeDatabaseValues(mDatabase);

        // The calculated values get the same protocol value instances that parseElement fills, so
        // each calculation sees the figures of the latest line.
        mCalculateValues.add(new EnergyCalculateValue(context, mCurrentPerHourProtocolValue, mCellVoltageProtocolValue));
        mRemainingKilometrPerLocationValue = new RemainingKilometrByLocationValue(context, mCurrentPerHourProtocolValue, currentProtocolValue);
        mCalculateValues.add(mRemainingKilometrPerLocationValue);

        mRemainingKilometrValue = new RemainingKilometrValue(context, mCurrentPerHourProtocolValue);
        mCalculateValues.add(mRemainingKilometrValue);

        mKiloWattValue = new KiloWattValue(context, mCellVoltageProtocolValue, currentProtocolValue);
        mCalculateValues.add(mKiloWattValue);


        for (DatabaseValue value : mPossibleValues) {
            value.initializeDatabaseValues(mDatabase);
        }

        for (CalculateValue value : mCalculateValues) {
            value.initializeDatabaseValues(mDatabase);
        }

        reqeustLocationUpdatesForRemainingKilometerValue(context, LocationManager.GPS_PROVIDER);
        reqeustLocationUpdatesForRemainingKilometerValue(context, LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void OnCellVoltateStateChanged(AlarmService.CellVoltageState newState) {
    }


    @Override
    public void OnConnectionStateChanged(AlarmService.ConnectionState newState) {
        // Any state other than Active replaces all values with their reset placeholders.
        if (newState != AlarmService.ConnectionState.Active) {
            resetValues();
        }
    }

    private void parseElement(String line) throws ProtocolException {
        if (TextUtils.isEmpty(line)) {
            return;
        }

        // The first character is the identifier, and the rest, possibly empty, is the raw data
        // passed to parse.
        char valueId = line.charAt(0);
        String valueRawData = line.substring(1, line.length());

        for (ProtocolValue value : mPossibleValues) {
            if (value.checkIdentifier(valueId)) {
                value.parse(valueRawData);
                // If an identifier appears twice in one line, the value is parsed again and added
                // twice, so the later data wins and its rows are written twice.
                mParsedValues.add(value);
                return;
            }
        }

        // parseLine catches this, logs it and continues with the next element.
        throw new ProtocolException("Unknown identifier, element data: '" + line + "'");
    }

    public synchronized void parseLine(String line) {
        mParsedValues.clear();
        // String.split treats the separator as a regular expression and drops trailing empty
        // strings; parseElement skips any empty elements left in the middle.
        String[] elements = line.split(Const.Protocol.ELEMENT_SEPARATOR);
        for (String element : elements) {
            try {
                parseElement(element);
            } catch (ProtocolException e) {
                LogHelper.e(TAG, e);
            }
        }

        // The counter advances for every line, even a line whose elements all failed to parse.
        mLineCounter.increment();

        calculateValues();
        updateValuesAtDatabase();
        updateAlarms();
    }

    private void reqeustLocationUpdatesForRemainingKilometerValue(Context context, String provider) {
        // Location updates are currently not requested.
    }

    protected synchronized void resetValues() {
        mParsedValues.clear();
        // Every possible value goes into the parsed list, so the database update below overwrites
        // all of their rows with reset text, not just the rows from the last line.
        for (ProtocolValue value : mPossibleValues) {
            mParsedValues.add(value);
            value.reset();
        }

        for (CalculateValue value : mCalculateValues) {
            value.reset();
        }

        updateValuesAtDatabase();
    }

    public void setAlarmService(AlarmService alarmService) {
        mAlarmService = alarmService;
        mAlarmService.addAlarmListener(this);
    }

    public void stop(Context contex) {
        LocationManager locationManager = (LocationManager) contex.getSystemService(Context.LOCATION_SERVICE);
        // The listener comes from the location-based value, so stop needs initialize to have run
        // first.
        locationManager.removeUpdates(mRemainingKilometrPerLocationValue.getLocationListener());
    }

    private void updateAlarms() {
        // This step is skipped when no alarm service is set, and only the cell voltage value
        // reports to the service.
        if (mAlarmService != null) {
            mCellVoltageProtocolValue.updateAlarams(mAlarmService);
        }
    }

    private void updateValuesAtDatabase() {
        mDatabase.beginTransaction();

        // Only values from the current line are written here, but the line counter and every
        // calculated value are written each time.
        for (DatabaseValue value : mParsedValues) {
            value.updateDatabaseValues(mDatabase);
        }

        mLineCounter.updateDatabaseValues(mDatabase);

        for (CalculateValue value : mCalculateValues) {
            value.updateDatabaseValues(mDatabase);
        }

        // Marking the transaction successful before endTransaction commits all the updates
        // together.
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
    }
}
