/*
 * Checks the defaults and fallbacks of AppProperties and AppSettings as reached through App.
 * Properties are changed with Host.setProperty and read back through the same AppProperties
 * object, which shows that its getters read the current value on each call. The settings checks
 * show that zero or negative input falls back to a default or a floor. They also show that the
 * warning voltage is copied into the static field that CellVoltageProtocolValue reads.
 */
package com.jalriro.dashboard.app;

import static com.jalriro.dashboard.Host.setProperty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalriro.dashboard.helpers.DeviceId;
import com.jalriro.dashboard.protocol.CellVoltageProtocolValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void propertiesShipTheTestModeAndFallBackToTheirDefaults() {
		AppProperties properties = App.getProperties();
		assertEquals(AppProperties.ConnectionMode.Test, properties.getConnectionMode());
		assertEquals(AppProperties.CurrentPerHourMode.Old, properties.getCurrentPerHourMode());
		assertTrue(properties.isCheckDeviceId());
		assertEquals(13000, properties.getTcpPort());

		// "TCP" maps to Tcp despite the case difference, while the unknown "usb" falls back to the
		// Test default.
		setProperty("connection.mode", "TCP");
		assertEquals(AppProperties.ConnectionMode.Tcp, properties.getConnectionMode());
		setProperty("connection.mode", "usb");
		assertEquals(AppProperties.ConnectionMode.Test, properties.getConnectionMode());
		// "New" falls back to Old here, whereas the other tests switch to new mode with lowercase
		// "new".
		setProperty("current_per_hour.mode", "New");
		assertEquals(AppProperties.CurrentPerHourMode.Old, properties.getCurrentPerHourMode());
		// "13O00" has a letter O in it, so it fails to parse and the port stays at 13000.
		setProperty("tcp.port", "13O00");
		assertEquals(13000, properties.getTcpPort());
		// "yes" is not read as true, so the check is off. An empty value falls back to the default
		// of true.
		setProperty("check_device_id.enable", "yes");
		assertFalse(properties.isCheckDeviceId());
		setProperty("check_device_id.enable", "");
		assertTrue(properties.isCheckDeviceId());
		// An empty IP is returned as it is and not replaced by a default.
		setProperty("tcp.ip", "");
		assertEquals("", properties.getTcpIp());
	}

	@Test
	public void settingsFallBackToTheirDefaultsAndPassVoltagesToTheParser() {
		AppSettings settings = App.getSettings();
		assertEquals(DeviceId.UNDEFINED_ID, settings.getDeviceId());
		assertEquals(AppSettings.MQTT_ENDPOINT, settings.getMqttEndpoint());
		assertEquals(1000, settings.getUpdateIntervalMilliseconds());

		// Setting the warning voltage also updates CellVoltageProtocolValue.sWarningVoltage. When
		// 0 falls back to 2.7, that 2.7 is pushed there too.
		settings.setWarningVoltage(3.1f);
		assertEquals(3.1f, CellVoltageProtocolValue.sWarningVoltage, 0);
		settings.setWarningVoltage(0);
		assertEquals(2.7f, settings.getWarningVoltage(), 0);
		assertEquals(2.7f, CellVoltageProtocolValue.sWarningVoltage, 0);
		// Zero or negative inputs: danger 0 becomes 2.51, divider 0 becomes 1, capacity 0 becomes
		// 100, and -3 km per Ah is held at 0.
		settings.setDangerVoltage(0);
		assertEquals(2.51f, settings.getDangerVoltage(), 0);
		settings.setVoltageDivider((byte) 0);
		assertEquals(1, settings.getVoltageDivider());
		settings.setBatteryCapacity(0);
		assertEquals(100, settings.getBatteryCapacity());
		settings.setKmPerAh(-3);
		assertEquals(0, settings.getKmPerAh(), 0);
		// The setter reports a change: true for a new value, false when the same 95 is set again.
		assertTrue(settings.setChargingEfficiency(95));
		assertFalse(settings.setChargingEfficiency(95));
		// The interval is given in seconds and read in milliseconds, so 1.5 becomes 1500.
		settings.setUpdateInterval(1.5f);
		assertEquals(1500, settings.getUpdateIntervalMilliseconds());
	}
}
