/*
 * Reads a temperature element made of an average, a minimum and a maximum with their sensor
 * indexes, and optionally two battery-sense readings. It turns these into three display strings
 * for the main screen rows. When its rows are created, it also registers the temperature list
 * group and empties the chart table. The label strings are static, loaded from resources by each
 * constructor and shared by all instances.
 */
package com.jalriro.dashboard.protocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalriro.dashboard.R;
import com.jalriro.dashboard.helpers.Const;

import java.util.ArrayList;
import java.util.List;

public class TemperatureProtocolValue extends ProtocolValue {
    /**
     * A reading exactly equal to this is shown as the placeholder instead of a number.
     */
    private static final float NO_SENSOR_VALUE = -23.0f;
    /**
     * Used only as the initial capacity of the two lists, 220 entries.
     */
    private static final int MAX_POSSIBLE_TEMP_COUNT = 10 * 16 + 60;
    private static final String CELSIUS = "\u2103";
    private static final String DEFAULT_VALUE = "-- " + CELSIUS;
    private static final String FORMAT_FOR_NEGATIVE_VALUE = "%3.0f %s";
    private static final String FORMAT_FOR_POSITIVE_VALUE = "%3.0f %s";

    private static String sMaxTemp;
    private static String sMinTemp;
    private static String sAverageTemp;
    private static String sGroupName;
    private static String sValueNameFormat;

    private String mAverageStringValue;
    private String mMinStringValue;
    private String mMaxStringValue;

    private float mAverageValue;
    private float mMinValue;

    private List<String> mValuesString = new ArrayList<>(MAX_POSSIBLE_TEMP_COUNT);
    private List<Float> mValues = new ArrayList<>(MAX_POSSIBLE_TEMP_COUNT);

    public TemperatureProtocolValue(Context context) {
        // Each construction overwrites the shared labels with strings from the given context.
        sMinTemp = context.getString(R.string.cell_voltage_min);
        sMaxTemp = context.getString(R.string.cell_voltage_max);
        sAverageTemp = context.getString(R.string.temp_average);
        sGroupName = context.getString(R.string.temperature_group_name);
        sValueNameFormat = context.getString(R.string.cell_voltage_value_name) + " %03d";
    }

    @Override
    public boolean checkIdentifier(char id) {
        return Const.Protocol.IDENTIFIER_TEMPERATURE == id;
    }

    public float getAverageValue() {
        return mAverageValue;
    }

    private String convertToValue(float value) {
        // This is an exact float comparison; parsing "-23" yields exactly this value.
        if (value == NO_SENSOR_VALUE) {
            return DEFAULT_VALUE;
        }

        // %3.0f rounds to a whole number padded to three characters, so 21.6 becomes " 22"
        // followed by the Celsius sign.
        return value < 0 ? String.format(FORMAT_FOR_NEGATIVE_VALUE, value, CELSIUS)
                : String.format(FORMAT_FOR_POSITIVE_VALUE, value, CELSIUS);
    }

    private String convertToIndex(int index) {
        // A negative index gives no prefix: 3 gives "3 :" and -1 gives an empty string.
        return index >= 0 ? String.format("%s :", index) : "";
    }

    @Override
    public void initializeDatabaseValues(SQLiteDatabase database) {
        initializeMainActivityValue(database, mAverageStringValue, Const.ValuesIds.TEMP_AVERAGE);
        initializeMainActivityValue(database, mMinStringValue, Const.ValuesIds.TEMP_MIN);
        initializeMainActivityValue(database, mMaxStringValue, Const.ValuesIds.TEMP_MAX);
        initializeListActivityValue(database, Const.ListActivityGroups.Ids.TEMPERATURES, sGroupName, Const.ListActivityGroups.Ordres.TEMPERATURES);

        database.delete("chart_temperature", null, null);
    }

    @Override
    public void parse(String line) throws ProtocolException {
        float[] values = parseFloats(line);
        mMinValue = Float.MAX_VALUE;
        mAverageValue = 0;
        mValuesString.clear();
        mValues.clear();

        // With fewer than five numbers, only the average and minimum fields are cleared, and the
        // three display strings keep the text from the previous element.
        if (values.length < 5) {
            return;
        }

        mAverageValue = values[0];

        // Seven or more numbers add the two battery-sense readings to the average string; five or
        // six use the short form and ignore a sixth. For example, {25, 20, 30, 3, 7} gives the
        // minimum label, two spaces, then "3 : 20" and the Celsius sign.
        if (values.length >= 7) {
            toStringValuesLong(values[1], values[2], values[3], values[4], values[5], values[6]);
        } else {
            toStringValuesShort(values[1], values[2], values[3], values[4]);
        }

    }

    @Override
    public void reset() {

        mMinStringValue = sMinTemp + " --- " + DEFAULT_VALUE;
        mMaxStringValue = sMaxTemp + " --- " + DEFAULT_VALUE;
        mAverageStringValue = sAverageTemp + " --- " + DEFAULT_VALUE;

        mAverageValue = 0.0f;
        mValuesString.clear();
        // Adds one zero entry for each element in mValues, so the string list matches the number
        // of readings.
        for (int i = 0; i < mValues.size(); i++) {
            mValuesString.add(convertToValue(0.0f));
        }
    }

    private void toStringValuesShort(float minValue, float maxValue, float minTemperatureIndex, float maxTemperatureIndex) {
        mAverageStringValue = String.format("%s %s", sAverageTemp, convertToValue(mAverageValue));
        // The float index is cast to int, which truncates, so 3.9 shows as sensor 3.
        mMinStringValue = String.format("%s  %s%s", sMinTemp, convertToIndex((int) minTemperatureIndex), convertToValue(minValue));
        mMaxStringValue = String.format("%s  %s%s", sMaxTemp, convertToIndex((int) maxTemperatureIndex), convertToValue(maxValue));
    }

    private void toStringValuesLong(float minValue, float maxValue, float minTemperatureIndex, float maxTemperatureIndex, float minBatteySense, float maxBatterySense) {
        mAverageStringValue = String.format("%s %s : %s %s", sAverageTemp, convertToValue(mAverageValue), convertToValue(minBatteySense), convertToValue(maxBatterySense));
        mMinStringValue = String.format("%s  %s%s", sMinTemp, convertToIndex((int) minTemperatureIndex), convertToValue(minValue));
        mMaxStringValue = String.format("%s  %s%s", sMaxTemp, convertToIndex((int) maxTemperatureIndex), convertToValue(maxValue));

    }

    private void updateChartValues(SQLiteDatabase database) {
        database.delete("chart_temperature", null, null);
        ContentValues values = new ContentValues();
        int cellNumber = 0;
        // After the old rows are deleted, new rows are numbered from 1 in list order.
        for (Float value: mValues) {
            cellNumber++;
            values.clear();
            values.put("temp_cell_number", cellNumber);
            values.put("value", value);

            database.insert("chart_temperature", null, values);
        }
    }

    @Override
    public void updateDatabaseValues(SQLiteDatabase database) {
        // Only the three main screen rows are written; the group row and the chart table are left
        // alone.
        updateMainActivityValue(database, mAverageStringValue, Const.ValuesIds.TEMP_AVERAGE);
        updateMainActivityValue(database, mMinStringValue, Const.ValuesIds.TEMP_MIN);
        updateMainActivityValue(database, mMaxStringValue, Const.ValuesIds.TEMP_MAX);
    }
}
