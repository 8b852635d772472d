/*
 * Estimates the remaining range in kilometres from the battery capacity setting, the remaining
 * ampere-hours of the shared current-per-hour value and a km-per-Ah factor. It keeps display text
 * and a signed raw form for the protocol line. It also owns a location listener that keeps a short
 * history of speed and current samples and a list of active providers; the history is cleared once
 * no provider is left.
 */
package com.jalriro.dashboard.protocol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.helpers.LogHelper;
import com.jalriro.dashboard.helpers.Const;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RemainingKilometrByLocationValue extends CalculateValue {
    /**
     * After conversion from metres per second, a speed below this counts as standing still.
     */
    private static final float MIN_SPEED = 3.0f;//in km/h
    /**
     * The most samples kept; adding a sixth drops the oldest.
     */
    private static final int DATA_SIZE = 5;
    private CurrentProtocolValue mCurrentProtocolValue;
    private CurrentPerHourProtocolValue mEnergyProtocolValue;
    private float mValue;
    private String mValueFormatted;
    /**
     * Static, so all instances share one factor; each constructor reloads it from settings, and
     * setKmPerAh changes it for every instance.
     */
    private static float sKmPerAh;
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public synchronized void onLocationChanged(Location location) {
            LogHelper.d(this.getClass(), "Location changed, speed: " + location.getSpeed());
            // getSpeed is in metres per second, and multiplying by 3.6 gives km/h. So 2 m/s
            // becomes 7.2 km/h and is stored, while 0.5 m/s becomes 1.8 km/h and removes the
            // oldest sample instead.
            float locationSpeed = location.getSpeed() * 3.6f;
            if (locationSpeed < MIN_SPEED) {
                if (mData.size() > 0) {
                    mData.remove(0);
                }
            } else {
                // Pairs the speed with the current read at this moment from the shared current
                // value.
                mData.add(new Data(locationSpeed, mCurrentProtocolValue.getCurrentValue()));
                if (mData.size() > DATA_SIZE) {
                    mData.remove(0);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            removeProvider(provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            addProvider(provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // AVAILABLE registers the provider and both unavailable states drop it; any other
            // status code changes nothing.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    addProvider(provider);
                    break;

                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    removeProvider(provider);
                    break;
            }
        }
    };
    private List<String> mProviders = new ArrayList<>();
    private List<Data> mData = new ArrayList<>();

    private static class Data {
        private float Speed;
        private float Current;

        Data(float spped, float current) {
            Speed = spped;
            Current = current;
        }
    }

    public String getRawValue() {
        // The identifier is followed by the value truncated to an int, signed and zero-padded to
        // five characters: 300.7 gives "+0300" and -5 gives "-0005".
        return String.format(Locale.US, "%c%+05d", Const.Protocol.IDENTIFIER_REMAINING_KILOMETER_PER_LOCAITON, (int) mValue);
    }

    public static synchronized void setKmPerAh(float value) {
        sKmPerAh = value;
    }

    public RemainingKilometrByLocationValue(Context context, CurrentPerHourProtocolValue energyProtocolValue, CurrentProtocolValue currentValue) {
        setKmPerAh(App.getSettings().getKmPerAh());
        mEnergyProtocolValue = energyProtocolValue;
        mCurrentProtocolValue = currentValue;
        reset();
    }

    private void addProvider(String provider) {
        // Duplicates are ignored, so a provider reported available several times is listed once.
        if (!mProviders.contains(provider)) {
            LogHelper.d(this.getClass(), "Provider <" + provider + "> added.");
            mProviders.add(provider);
        }
    }

    /**
     * The result is |capacity - |remaining Ah|| times the km-per-Ah setting. For example,
     * capacity 100, remaining 40 and km-per-Ah 5 give 60 * 5 = 300 km.
     */
    @Override
    public void caclulate() {
        float batteryCapacity = App.getSettings().getBatteryCapacity();
        float countedCurrentPerHour = Math.abs(mEnergyProtocolValue.getRemainingCurrentPerHour());
        mValue = Math.abs(batteryCapacity - countedCurrentPerHour) * sKmPerAh;
        mValue = Math.max(0, mValue);
        // %.0f rounds while getRawValue truncates, so 299.6 shows as "300 km" but is sent as
        // +0299.
        mValueFormatted = String.format("%.0f %s", mValue, Const.Unit.KILOMETR);
    }

    private String getFormattedValue() {
        return mValueFormatted;
    }

    public LocationListener getLocationListener() {
        return mLocationListener;
    }

    @Override
    public void initializeDatabaseValues(SQLiteDatabase database) {
        initializeMainActivityValue(database, getFormattedValue(), Const.ValuesIds.REMAINING_KILOMETRS_BY_LOCATION);
    }

    private void removeProvider(String provider) {
        LogHelper.d(this.getClass(), "Provider <" + provider + "> removed.");
        mProviders.remove(provider);

        // Samples are discarded only when the last provider goes away.
        if (mProviders.size() == 0) {
            mData.clear();
        }
    }

    @Override
    public void reset() {
        // Only the text is reset; mValue, and therefore getRawValue, keeps the last computed
        // number.
        mValueFormatted = "-- km";
    }

    @Override
    public void updateDatabaseValues(SQLiteDatabase database) {
        updateMainActivityValue(database, getFormattedValue(), Const.ValuesIds.REMAINING_KILOMETRS_BY_LOCATION);
    }
}
