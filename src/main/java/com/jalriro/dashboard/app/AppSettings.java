/*
 * Persists user-editable dashboard settings in a private shared preferences file named settings,
 * returning a default for any key never written. Most numeric setters treat zero as a request for
 * the default and write only when the value differs from the stored one. They then push the new
 * value into static fields of protocol value classes so running calculations see it, while other
 * setters write unconditionally. Every write uses commit, which saves synchronously on the calling
 * thread.
 */
package com.jalriro.dashboard.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalriro.dashboard.helpers.DeviceId;
import com.jalriro.dashboard.protocol.CellVoltageProtocolValue;
import com.jalriro.dashboard.protocol.CurrentPerHourProtocolValue;
import com.jalriro.dashboard.protocol.RemainingKilometrByLocationValue;

public class AppSettings {
	/**
	 * Fixed lists of choices: charging efficiency in percent, font size of values, and update
	 * interval in seconds. No getter or setter here checks that stored values come from these
	 * lists.
	 */
	public static final Integer[] CHARGING_EFFICIENCY_VALUES = new Integer[]{91, 92, 93, 94, 95, 96, 97, 99, 100};
	public static final Integer[] FONT_SIZES_FOR_VALUES = new Integer[]{13, 14, 15, 18, 20, 23, 25, 28, 30};
	public static final Float[] UPDATE_INTERVALS = new Float[]{0.5f, 1f, 1.5f, 2f, 2.5f, 3f, 3.5f, 4f, 4.5f, 5f};
	/**
	 * Default broker endpoint, returned by getMqttEndpoint until another value is stored under its
	 * key.
	 */
	public static final String MQTT_ENDPOINT = "tcp://broker.example:1883";
	private static final int DEFAULT_BATTERY_CAPACITY = 100;
	private static final byte DEFAULT_VOLTAGE_DIVIDER = 1;
	private static final float DEFAULT_AH_DELTA = 0;
	private static final float DEFAULT_KM_PER_AH = 0;
	private static final float DEFAULT_UPDATE_INTERVAL = 1f;
	private static final int DEFAULT_CHARGING_EFFICIENCY = 100;
	private static final int DEFAULT_FONT_SIZE_OF_VALUES = 14;
	private static final float DEFAULT_MAX_VOLTAGE = 0;
	private static final float DEFAULT_WARNING_VOLTAGE = 2.7f;
	private static final float DEFAULT_DANGER_VOLTAGE = 2.51f;
	private static final boolean DEFAULT_NIGHT_MODE = false;
	private static final boolean DEFAULT_LOGGING_MODE = false;
	private static final boolean DEFAULT_SIMPLE_MODE = false;
	private static final String DEFAULT_BT_NAME = "BMS BLUE COM";
	private static final String DEFAULT_MQTT_USER = "";
	private static final String DEFAULT_MQTT_PW = "";
	private static final String DEFAULT_SETTINGS_PW = "";
	private static final String SETTINGS = "settings";
	private static final String KEY_BATTERY_CAPACITY = "batteryCapacity";
	private static final String KEY_VOLTAGE_DIVIDER = "voltageDivider";
	private static final String KEY_AH_DELTA = "ahDelta";
	private static final String KEY_NIGHT_MODE = "nightMode";
	private static final String KEY_LOGGING_MODE = "loggingMode";
	private static final String KEY_SIMPLE_MODE = "simpleMode";
	private static final String KEY_UPDATE_INTEVAL = "updateInteval";
	private static final String KEY_FONT_SIZE_OF_VALUES = "fontSizeOfValues";
	private static final String KEY_CHARGING_EFFICIENCY = "chargingEfficiency";
	private static final String KEY_KM_PER_AH = "kmPerAh";
	private static final String KEY_MAX_VOLTAGE = "maxVoltage";
	private static final String KEY_WARNING_VOLTAGE = "warningVoltage";
	private static final String KEY_DANGER_VOLTAGE = "dangerVoltage";
	private static final String KEY_DEVICE_ID = "deviceId";
	private static final String KEY_BT_NAME = "btName";
	private static final String KEY_MQTT_USER = "mqttUser";
	private static final String KEY_MQTT_PW = "mqttPw";
	private static final String KEY_SETTINGS_PW = "settingsPw";
	private static final String KEY_MQTT_ENDPOINT = "mqttEndpoint";
	/**
	 * Backing store for all keys. The key constants are the names under which values persist, so
	 * renaming one loses the value saved under the old name.
	 */
	private SharedPreferences mPreferences;

	AppSettings(Context context) {
		mPreferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
	}

	public int getBatteryCapacity() {
		return mPreferences.getInt(KEY_BATTERY_CAPACITY, DEFAULT_BATTERY_CAPACITY);
	}

	public float getMaxVoltage() {
		return mPreferences.getFloat(KEY_MAX_VOLTAGE, DEFAULT_MAX_VOLTAGE);
	}

	public float getWarningVoltage() {
		return mPreferences.getFloat(KEY_WARNING_VOLTAGE, DEFAULT_WARNING_VOLTAGE);
	}

	public float getDangerVoltage() {
		return mPreferences.getFloat(KEY_DANGER_VOLTAGE, DEFAULT_DANGER_VOLTAGE);
	}

	public byte getVoltageDivider() {
		// Stored as an int and narrowed to a byte on read, so a stored 300 would read back as 44.
		return (byte) mPreferences.getInt(KEY_VOLTAGE_DIVIDER, DEFAULT_VOLTAGE_DIVIDER);
	}

	public float getAhDelta() {
		return mPreferences.getFloat(KEY_AH_DELTA, DEFAULT_AH_DELTA);
	}

	public int getChargingEfficiency() {
		return mPreferences.getInt(KEY_CHARGING_EFFICIENCY, DEFAULT_CHARGING_EFFICIENCY);
	}

	public String getDeviceId() {
		// Returns DeviceId.UNDEFINED_ID until setDeviceId has stored a value.
		return mPreferences.getString(KEY_DEVICE_ID, DeviceId.UNDEFINED_ID);
	}

	public int getFontSizeOfValues() {
		return mPreferences.getInt(KEY_FONT_SIZE_OF_VALUES, DEFAULT_FONT_SIZE_OF_VALUES);
	}

	public float getKmPerAh() {
		return mPreferences.getFloat(KEY_KM_PER_AH, DEFAULT_KM_PER_AH);
	}

	public String getBtName() {
		return mPreferences.getString(KEY_BT_NAME, DEFAULT_BT_NAME);
	}

	public String getMqttUser() {
		return mPreferences.getString(KEY_MQTT_USER, DEFAULT_MQTT_USER);
	}

	public String getMqttPw() {
		return mPreferences.getString(KEY_MQTT_PW, DEFAULT_MQTT_PW);
	}

	public String getSettingsPw() {
		return mPreferences.getString(KEY_SETTINGS_PW, DEFAULT_SETTINGS_PW);
	}

	public String getMqttEndpoint() {
		return mPreferences.getString(KEY_MQTT_ENDPOINT, MQTT_ENDPOINT);
	}

	public float getUpdateInterval() {
		return mPreferences.getFloat(KEY_UPDATE_INTEVAL, DEFAULT_UPDATE_INTERVAL);
	}

	public int getUpdateIntervalMilliseconds() {
		// Converts seconds to whole milliseconds, truncating: 1.5 gives 1500 and 0.5 gives 500.
		return (int) (getUpdateInterval() * 1000);
	}

	public boolean isNightMode() {
		return mPreferences.getBoolean(KEY_NIGHT_MODE, DEFAULT_NIGHT_MODE);
	}

	public boolean isLoggingEnabled() {
		return mPreferences.getBoolean(KEY_LOGGING_MODE, DEFAULT_LOGGING_MODE);
	}

	public boolean isSimpleMode() {
		return mPreferences.getBoolean(KEY_SIMPLE_MODE, DEFAULT_SIMPLE_MODE);
	}

	public void setMaxVoltage(float maxVoltage) {
		// Zero maps to the default, which here is also 0. A value equal to the stored one skips
		// both the write and the update of CellVoltageProtocolValue.
		if (maxVoltage == 0) maxVoltage = DEFAULT_MAX_VOLTAGE;
		if (maxVoltage != getMaxVoltage()) {
			mPreferences.edit().putFloat(KEY_MAX_VOLTAGE, maxVoltage).commit();
			CellVoltageProtocolValue.setMaxVoltage(maxVoltage);
		}
	}

	public void setWarningVoltage(float warningVoltage) {
		// Zero means reset: 0 becomes 2.7, and it is written and passed on only if the stored
		// threshold is not already 2.7.
		if (warningVoltage == 0) warningVoltage = DEFAULT_WARNING_VOLTAGE;
		if (warningVoltage != getWarningVoltage()) {
			mPreferences.edit().putFloat(KEY_WARNING_VOLTAGE, warningVoltage).commit();
			CellVoltageProtocolValue.setWarningVoltage(warningVoltage);
		}
	}

	public void setDangerVoltage(float dangerVoltage) {
		// Zero resets to 2.51; a changed value then reaches
		// CellVoltageProtocolValue.setDangerVoltage.
		if (dangerVoltage == 0) dangerVoltage = DEFAULT_DANGER_VOLTAGE;
		if (dangerVoltage != getDangerVoltage()) {
			mPreferences.edit().putFloat(KEY_DANGER_VOLTAGE, dangerVoltage).commit();
			CellVoltageProtocolValue.setDangerVoltage(dangerVoltage);
		}
	}

	public void setVoltageDivider(byte voltageDivider) {
		// A divider of 0 becomes 1, so this setter never stores zero. For example, passing 0 while
		// 1 is stored writes nothing.
		if (voltageDivider == 0) voltageDivider = DEFAULT_VOLTAGE_DIVIDER;
		if (voltageDivider != getVoltageDivider()) {
			mPreferences.edit().putInt(KEY_VOLTAGE_DIVIDER, voltageDivider).commit();
			CellVoltageProtocolValue.setVoltageDivider(voltageDivider);
		}
	}

	public void setAhDelta(float ahDelta) {
		// Follows the same zero-to-default rule with a default of 0, but a change is only
		// persisted and no protocol class is notified.
		if (ahDelta == 0) ahDelta = DEFAULT_AH_DELTA;
		if (ahDelta != getAhDelta()) {
			mPreferences.edit().putFloat(KEY_AH_DELTA, ahDelta).commit();
		}
	}

	public void setBatteryCapacity(int batteryCapacity) {
		// A capacity of 0 becomes 100, and a change is also passed to CurrentPerHourProtocolValue.
		if (batteryCapacity == 0) batteryCapacity = DEFAULT_BATTERY_CAPACITY;
		if (batteryCapacity != getBatteryCapacity()) {
			mPreferences.edit().putInt(KEY_BATTERY_CAPACITY, batteryCapacity).commit();
			CurrentPerHourProtocolValue.setBatteryCapacity(batteryCapacity);
		}
	}

	/**
	 * Stores any value without a zero check and reports whether it differed from the stored one,
	 * so callers can react only to real changes.
	 */
	public boolean setChargingEfficiency(int chargingEfficiency) {
		if (chargingEfficiency != getChargingEfficiency()) {
			mPreferences.edit().putInt(KEY_CHARGING_EFFICIENCY, chargingEfficiency).commit();
			return true;
		}
		return false;
	}

	public void setDeviceId(String deviceId) {
		// Written on every call without comparing to the stored value.
		mPreferences.edit().putString(KEY_DEVICE_ID, deviceId).commit();
	}

	public void setFontSizeOfValues(int fontSizeOfValues) {
		mPreferences.edit().putInt(KEY_FONT_SIZE_OF_VALUES, fontSizeOfValues).commit();
	}

	public void setKmPerAh(float kmPerAh) {
		// Negative values clamp to 0, so -3 stores 0. Unlike the other setters, this one keeps
		// zero itself rather than replacing it.
		if (kmPerAh < 0) kmPerAh = 0;
		if (kmPerAh != getKmPerAh()) {
			mPreferences.edit().putFloat(KEY_KM_PER_AH, kmPerAh).commit();
			RemainingKilometrByLocationValue.setKmPerAh(kmPerAh);
		}
	}

	public void setBtName(String btName) {
		mPreferences.edit().putString(KEY_BT_NAME, btName).commit();
	}

	public void setMqttUser(String mqttUser) {
		mPreferences.edit().putString(KEY_MQTT_USER, mqttUser).commit();
	}

	public void setMqttPw(String mqttPw) {
		mPreferences.edit().putString(KEY_MQTT_PW, mqttPw).commit();
	}

	public void setSettingsPw(String settingsPw) {
		mPreferences.edit().putString(KEY_SETTINGS_PW, settingsPw).commit();
	}

	public void setNightMode(boolean nightMode) {
		mPreferences.edit().putBoolean(KEY_NIGHT_MODE, nightMode).commit();
	}

	public void setLoggingMode(boolean loggingMode) {
		mPreferences.edit().putBoolean(KEY_LOGGING_MODE, loggingMode).commit();
	}

	public void setSimpleMode(boolean simpleMode) {
		mPreferences.edit().putBoolean(KEY_SIMPLE_MODE, simpleMode).commit();
	}

	public void setUpdateInterval(float updateInterval) {
		// No range check: any float, including zero or a negative value, is stored as given and
		// read back by getUpdateIntervalMilliseconds.
		mPreferences.edit().putFloat(KEY_UPDATE_INTEVAL, updateInterval).commit();
	}
}
