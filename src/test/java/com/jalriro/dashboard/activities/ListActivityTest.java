/*
 * Tests ListActivity against a live data exchange. Host starts the service in tcp mode with a
 * local socket standing for the board, the test writes protocol lines to that socket, and the main
 * looper is turned until the screen shows the expected texts. A second test builds the activity
 * twice under different connection.mode values to check the suffix of the version label.
 */
package com.jalriro.dashboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriro.dashboard.Host;
import com.jalriro.dashboard.R;
import com.jalriro.dashboard.helpers.DeviceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
	private Host mHost;
	private ActivityController<ListActivity> mController;

	@Before
	public void setUp() {
		mHost = new Host();
	}

	@After
	public void tearDown() {
		// The activity is taken down before Host destroys the services it is bound to.
		mController.pause().stop().destroy();
		mHost.stop();
	}

	private static String text(ListActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean turnUntilText(final ListActivity activity, final int id, final String text) throws Exception {
		return Host.turnUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(text(activity, id));
			}
		});
	}

	@Test
	public void showsCellVoltagesEnergyWithItsResetPhoneBatteryVersionAndDeviceId() throws Exception {
		// The broadcast is sticky, so the activity's battery receiver gets level 77 as soon as it
		// registers, even though the activity is built later.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 77));
		OutputStream board = mHost.startWithBoard();
		// The assertions below expect this line to yield -0.3 kWh of energy and 3.40 V for the
		// second cell.
		board.write("E-0500;Z330,340;\r\n".getBytes());
		mController = Robolectric.buildActivity(ListActivity.class).setup();
		final ListActivity activity = mController.get();
		assertTrue(turnUntilText(activity, R.id.list_energy, "-0.3 kWh"));
		assertEquals("Phone battery: 77%", text(activity, R.id.list_battery_state));
		assertEquals("Version: 1.0", text(activity, R.id.list_version));
		assertEquals("Device id: " + DeviceId.get(), text(activity, R.id.list_device_id));
		assertTrue(DeviceId.get().startsWith("E16.01"));

		final ListView list = activity.findViewById(R.id.list_list);
		assertTrue(Host.turnUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A count of 3 means the title row at position 0 plus one row for each of the two
				// cells.
				return list.getAdapter().getCount() == 3;
			}
		}));
		assertEquals("Cell voltages", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.glsi_title)).getText());
		assertEquals("Cell 002", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.gvli_name)).getText());
		assertEquals("3.40 V", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.gvli_value)).getText());

		activity.findViewById(R.id.list_energy_reset).performClick();
		// The same energy reading is sent again after the reset and must then show as 0.0 kWh.
		board.write("E-0500;\r\n".getBytes());
		assertTrue(turnUntilText(activity, R.id.list_energy, "0.0 kWh"));
	}

	@Test
	public void versionNamesTheClientInRcModeAndTheServerInBtMode() {
		// The property is set before each build; the first activity is destroyed here, and
		// tearDown destroys the second.
		Host.setProperty("connection.mode", "rc");
		mController = Robolectric.buildActivity(ListActivity.class).setup();
		assertEquals("Version: 1.0 Client", text(mController.get(), R.id.list_version));
		mController.pause().stop().destroy();
		Host.setProperty("connection.mode", "bt");
		mController = Robolectric.buildActivity(ListActivity.class).setup();
		assertEquals("Version: 1.0 Server", text(mController.get(), R.id.list_version));
	}
}
