/*
 * Reads connection and parser configuration from a raw properties resource once, at construction,
 * and serves typed values. It falls back to fixed defaults when a key is missing, empty or
 * unparsable. The typed getters share three helpers that read from the single loaded Properties
 * object, and enums map the connection and current-per-hour mode strings.
 */
package com.jalriro.dashboard.app;

import android.text.TextUtils;

import com.jalriro.dashboard.R;
import com.jalriro.dashboard.helpers.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppProperties {
	public enum ConnectionMode {Serial, Tcp, Bt, Test, Rc}

	public enum CurrentPerHourMode {New, Old}

	private static final boolean DEFAULT_DEVICE_ID = true;
	private static final int DEFAULT_TCP_PORT = 13000;
	private static final int DEFAULT_PARSER_SKIP = 0;
	private static final int DEFAULT_SERIAL_PORT_FLAGS = 0;
	private static final int DEFAULT_SERIAL_PORT_BAUDRATE = 9600;
	private static final String KEY_BT_NAME = "bt.name";
	private static final String KEY_CHECK_DEVICE_ID = "check_device_id.enable";
	private static final String KEY_CONNECTION_MODE = "connection.mode";
	private static final String KEY_TCP_PORT = "tcp.port";
	private static final String KEY_TCP_IP = "tcp.ip";
	private static final String KEY_PARSER_SKIP = "parser.skip";
	private static final String KEY_SERIAL_PORT_FLAGS = "serial.flags";
	private static final String KEY_SERIAL_PORT_BAUDRATE = "serial.baudrate";
	private static final String KEY_SERIAL_PORT_PATH = "serial.path";
	private static final String KEY_MQTT_USER = "mqtt.user";
	private static final String DEFAULT_MQTT_USER = "";
	private static final String KEY_MQTT_PW = "mqtt.pw";
	private static final String DEFAULT_MQTT_PW = "";
	private static final String KEY_SETTINGS_PW = "settings.pw";
	private static final String DEFAULT_SETTINGS_PW = "";
	private static final String DEFAULT_SERIAL_PORT_PATH = "/dev/ttyUSB0";
	private static final String DEFAULT_TCP_IP = "127.0.0.1";
	private static final String DEFAULT_BT_NAME = "BMS BLUE COM";
	private Properties mProperties;

	/**
	 * A read failure is only logged and leaves the object usable with whatever was loaded, so
	 * getters then return their defaults for keys that were not read.
	 */
	AppProperties(App app) {
		mProperties = new Properties();
		InputStream is = app.getResources().openRawResource(R.raw.application);
		try {
			mProperties.load(is);
			is.close();
		} catch (IOException e) {
			LogHelper.e(getClass(), e);
		}
	}

	/**
	 * A missing or empty value gives the default. Any other text parses as true only when it
	 * equals true ignoring case, so yes or 1 give false rather than the default.
	 */
	protected boolean getBooleanProperty(String key, boolean defaultValue) {
		String valueStr = mProperties.getProperty(key);
		if (!TextUtils.isEmpty(valueStr)) {
			try {
				return Boolean.valueOf(valueStr);
			} catch (Exception e) {
				LogHelper.e(getClass(), e);
			}
		}
		return defaultValue;
	}

	public ConnectionMode getConnectionMode() {
		String modeStr = getStringProperty(KEY_CONNECTION_MODE, "");
		// Matching ignores case. A missing, empty or unknown value selects Test, so a typo in the
		// mode silently switches to test mode.
		return ("tcp".equalsIgnoreCase(modeStr)) ? ConnectionMode.Tcp : ("serial".equalsIgnoreCase(modeStr)) ? ConnectionMode.Serial : ("bt".equalsIgnoreCase(modeStr)) ? ConnectionMode.Bt : ("rc".equalsIgnoreCase(modeStr)) ? ConnectionMode.Rc : ConnectionMode.Test;
	}

	public CurrentPerHourMode getCurrentPerHourMode() {
		String modeStr = getStringProperty("current_per_hour.mode", "");
		// Unlike the connection mode, this match is case sensitive: only new gives New, while New
		// or NEW give Old.
		return ("new".equals(modeStr)) ? CurrentPerHourMode.New : CurrentPerHourMode.Old;
	}

	/**
	 * A missing or empty value returns the default. Text such as 12a is logged and also yields the
	 * default, and so does a number outside int range, because it fails parsing.
	 */
	protected int getIntegerProperty(String key, int defaultValue) {
		String valueStr = mProperties.getProperty(key);
		if (!TextUtils.isEmpty(valueStr)) {
			try {
				return Integer.valueOf(valueStr);
			} catch (NumberFormatException e) {
				LogHelper.e(getClass(), e);
			}
		}
		return defaultValue;
	}

	public int getSerialPortBaudrate() {
		return getIntegerProperty(KEY_SERIAL_PORT_BAUDRATE, DEFAULT_SERIAL_PORT_BAUDRATE);
	}

	public int getSerialPortFlags() {
		return getIntegerProperty(KEY_SERIAL_PORT_FLAGS, DEFAULT_SERIAL_PORT_FLAGS);
	}

	public String getSerialPortPath() {
		return getStringProperty(KEY_SERIAL_PORT_PATH, DEFAULT_SERIAL_PORT_PATH);
	}

	protected String getStringProperty(String key, String defaultValue) {
		// The default applies only when the key is absent; a key that is present with an empty
		// value returns an empty string.
		return mProperties.getProperty(key, defaultValue);
	}

	public String getTcpIp() {
		return getStringProperty(KEY_TCP_IP, DEFAULT_TCP_IP);
	}

	public int getTcpPort() {
		return getIntegerProperty(KEY_TCP_PORT, DEFAULT_TCP_PORT);
	}

	public boolean isCheckDeviceId() {
		return getBooleanProperty(KEY_CHECK_DEVICE_ID, DEFAULT_DEVICE_ID);
	}

	public int getPasrerSkipLines() {
		return getIntegerProperty(KEY_PARSER_SKIP, DEFAULT_PARSER_SKIP);
	}

	public String getBTName() {
		return getStringProperty(KEY_BT_NAME, DEFAULT_BT_NAME);
	}

	public String getMqttUser() {
		return getStringProperty(KEY_MQTT_USER, DEFAULT_MQTT_USER);
	}

	public String getMqttPw() {
		return getStringProperty(KEY_MQTT_PW, DEFAULT_MQTT_PW);
	}

	public String getSettingsPw() {
		return getStringProperty(KEY_SETTINGS_PW, DEFAULT_SETTINGS_PW);
	}
}
