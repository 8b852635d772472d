/*
 * Robolectric tests that drive SettingsActivity through an ActivityController, type into its
 * fields, and check what reaches App.getSettings() and which dialog is shown. setUp stores three
 * settings before it builds the activity, so the form opens with known values. Each test then
 * checks the settings store, the window, the latest shadow alert dialog or the stopped-service
 * intent.
 */
package com.jalriro.dashboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalriro.dashboard.R;
import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.services.DataExchangeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private ActivityController<SettingsActivity> mController;
	private SettingsActivity mActivity;

	@Before
	public void setUp() {
		// These values must be stored before buildActivity(...).setup(), because the first test
		// expects the fields to show them as soon as the screen exists.
		App.getSettings().setKmPerAh(3.5f);
		App.getSettings().setBtName("BMS car");
		// The delta is stored as a float, so the field later shows -5 as "-5.0".
		App.getSettings().setAhDelta(-5);
		mController = Robolectric.buildActivity(SettingsActivity.class).setup();
		mActivity = mController.get();
	}

	private void enter(int id, String text) {
		((EditText) mActivity.findViewById(id)).setText(text);
	}

	/**
	 * The expected text comes from the app_restart resource and not a literal, so the check
	 * follows whatever that string says.
	 */
	private static String restartMessage() {
		return RuntimeEnvironment.getApplication().getString(R.string.app_restart);
	}

	@Test
	public void showsTheStoredSettingsAndApplySavesThemAndAsksToRestart() {
		assertEquals("3.5", ((TextView) mActivity.findViewById(R.id.settings_km_per_ah)).getText().toString());
		assertEquals("BMS car", ((TextView) mActivity.findViewById(R.id.settings_bt_name)).getText().toString());
		assertEquals("-5.0", ((TextView) mActivity.findViewById(R.id.settings_ah_delta)).getText().toString());

		enter(R.id.settings_km_per_ah, "4");
		enter(R.id.settings_mqtt_user, "car");
		// an unparsable field keeps the setting it had
		enter(R.id.settings_warning_voltage, ".");
		// An empty field also keeps the old value. The 2.7 and 100 asserted below are the defaults
		// that AppTest shows for the warning voltage and the battery capacity.
		enter(R.id.settings_battery_capacity, "");
		// Apply saves all fields in one step and then opens the restart dialog, so the settings
		// and the dialog are checked right after the click.
		mActivity.findViewById(R.id.button_apply).performClick();
		assertEquals(4f, App.getSettings().getKmPerAh(), 0);
		assertEquals("car", App.getSettings().getMqttUser());
		assertEquals(2.7f, App.getSettings().getWarningVoltage(), 0);
		assertEquals(100, App.getSettings().getBatteryCapacity());
		// getLatestAlertDialog returns the dialog shown most recently, which here is the one
		// opened by apply.
		assertEquals(restartMessage(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void leavingTheScreenSavesAndTheLoggingToggleAsksToRestart() {
		enter(R.id.settings_bt_name, "Other");
		((ToggleButton) mActivity.findViewById(R.id.settings_simple_mode)).setChecked(true);
		// Only pause() is called and no apply button is clicked, so leaving the screen is enough
		// to save the name and the toggle.
		mController.pause();
		assertEquals("Other", App.getSettings().getBtName());
		assertTrue(App.getSettings().isSimpleMode());

		// Resume first, so the toggle is changed on an active screen. Switching logging shows the
		// restart dialog at once, with no apply click.
		mController.resume();
		((ToggleButton) mActivity.findViewById(R.id.settings_logging_mode)).setChecked(true);
		assertEquals(restartMessage(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void resetZeroesTheAhDeltaAndNightModeDimsAtOnce() {
		// Reset writes 0 to the stored delta right away, with no apply.
		mActivity.findViewById(R.id.settings_reset).performClick();
		assertEquals(0f, App.getSettings().getAhDelta(), 0);
		((ToggleButton) mActivity.findViewById(R.id.settings_night_mode)).setChecked(true);
		// Night mode changes the window brightness to 0.05 at once. The 0.001 tolerance allows for
		// float rounding.
		assertEquals(0.05f, mActivity.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void exitAsksThenStopsTheServiceAndCloses() {
		mActivity.findViewById(R.id.button_exit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_exit), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs anything the positive click posted, so the service stop and
		// finish() have happened before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStoppedService gives the intent passed to stopService, so its component shows
		// which service was stopped.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(DataExchangeService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(mActivity.isFinishing());
	}
}
