/*
 * Estimates the remaining range from the battery capacity setting, the remaining ampere-hours of
 * the shared current-per-hour value and a km-per-Ah factor. It keeps text for the screen and a
 * signed raw form for the protocol line.
 */
package com.jalriro.dashboard.protocol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.helpers.Const;

import java.util.Locale;

public class RemainingKilometrValue extends CalculateValue {
    private CurrentPerHourProtocolValue mEnergyProtocolValue;
    private float mValue;
    private String mValueFormatted;
    /**
     * Static and separate from the location-based value's factor; each constructor reloads it from
     * settings, and setKmPerAh changes it for every instance.
     */
    private static float sKmPerAh;

    public static synchronized void setKmPerAh(float value) {
        sKmPerAh = value;
    }

    public RemainingKilometrValue(Context context, CurrentPerHourProtocolValue energyProtocolValue) {
        setKmPerAh(App.getSettings().getKmPerAh());
        mEnergyProtocolValue = energyProtocolValue;
        reset();
    }

    /**
     * The same formula as the location-based value. For example, capacity 50, remaining 10 and
     * km-per-Ah 4 give 40 * 4 = 160 km.
     */
    @Override
    public void caclulate() {
        float batteryCapacity = App.getSettings().getBatteryCapacity();
        float countedCurrentPerHour = Math.abs(mEnergyProtocolValue.getRemainingCurrentPerHour());
        mValue = Math.abs(batteryCapacity - countedCurrentPerHour) * sKmPerAh;
        mValue = Math.max(0, mValue);
        mValueFormatted = String.format("%.0f %s", mValue, Const.Unit.KILOMETR);
    }

    private String getFormattedValue() {
        return mValueFormatted;
    }

    public String getRawValue() {
        // The value is truncated and printed signed and zero-padded to five characters, so 160.9
        // gives "+0160".
        return String.format(Locale.US, "%c%+05d", Const.Protocol.IDENTIFIER_REMAINING_KILOMETER, (int) mValue);
    }

    @Override
    public void initializeDatabaseValues(SQLiteDatabase database) {
        initializeMainActivityValue(database, getFormattedValue(), Const.ValuesIds.REMAINING_KILOMETRS);
    }

    @Override
    public void reset() {
        // mValue is left as is, so the raw form still carries the last result after a reset.
        mValueFormatted = "-- km";
    }

    @Override
    public void updateDatabaseValues(SQLiteDatabase database) {
        updateMainActivityValue(database, getFormattedValue(), Const.ValuesIds.REMAINING_KILOMETRS);
    }
}
