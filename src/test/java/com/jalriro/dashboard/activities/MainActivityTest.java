/*
 * Drives MainActivity with Host-created services and checks what the screen shows and does: the
 * simulator's values, alarm LEDs, header and sounds from lines written by a fake board, the
 * device-id dialog, navigation by panel buttons and media keys, the settings password, simple mode
 * and the screen-on handling. Settings go through App.getSettings before start(), which builds the
 * activity and then creates the DataExchangeService it asked for.
 */
package com.jalriro.dashboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriro.dashboard.Host;
import com.jalriro.dashboard.R;
import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.helpers.DeviceId;
import com.jalriro.dashboard.services.DataExchangeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Host mHost;
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void setUp() {
		mHost = new Host();
	}

	@After
	public void tearDown() {
		// An activity that already finished, or one a test already destroyed and set to null, is
		// not taken down twice.
		if (mController != null && !mActivity.isFinishing()) {
			mController.pause().stop().destroy();
		}
		mHost.stop();
	}

	/**
	 * The activity must exist first, because its start request is what startServices picks up.
	 */
	private DataExchangeService start() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		return mHost.startServices();
	}

	/**
	 * CRLF ends the line; 300 ms of real time lets the service read it and the main looper deliver
	 * the results.
	 */
	private static void receive(OutputStream board, String line) throws Exception {
		board.write((line + "\r\n").getBytes());
		Host.turn(300);
	}

	private static Class<?> nextScreen(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Any class other than the three named ones is taken to be SettingsActivity.
		return intent == null ? null : intent.getComponent().getClassName().equals(MainActivity.class.getName()) ? MainActivity.class
				: intent.getComponent().getClassName().equals(ListActivity.class.getName()) ? ListActivity.class
				: intent.getComponent().getClassName().equals(ChartsActivity.class.getName()) ? ChartsActivity.class : SettingsActivity.class;
	}

	@Test
	public void showsTheSimulatorsValuesAndTheRemainingKm() throws Exception {
		// With a km per Ah value the header's right place shows the remaining km instead of the
		// phone battery.
		App.getSettings().setKmPerAh(2);
		start();
		final TextView sum = mActivity.findViewById(R.id.main_s2).findViewById(R.id.section_top_value);
		final TextView km = mActivity.findViewById(R.id.header_right_top);
		assertTrue(Host.turnUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The pattern accepts either decimal separator, so the check holds under any
				// locale.
				return sum.getText().toString().matches("Sum \\d+[.,]\\d\\d V") && km.getText().toString().matches("\\d+ km");
			}
		}));
	}

	@Test
	public void alarmsShowTheCellVoltageAndConnectionStates() throws Exception {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		// Runs what the main looper has pending, so the bound AlarmService's initial states reach
		// the LEDs before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		ImageView connectionLed = mActivity.findViewById(R.id.alarm_led_top);
		ImageView cellLed = mActivity.findViewById(R.id.alarm_led_bottom);
		TextView header = mActivity.findViewById(R.id.header_title);
		// The service's own SoundPool, read by reflection, so its shadow can tell which sounds
		// were played.
		SoundPool sounds = ReflectionHelpers.getField(mHost.alarmService, "mSoundPool");
		// AlarmService starts as Closed, whose LED level the test expects to be 2; after the board
		// connects it expects 3, and 0 once a line arrives and the state becomes Active.
		assertEquals(2, connectionLed.getDrawable().getLevel());
		OutputStream board = mHost.startWithBoard();
		Host.turn(300);
		assertEquals(3, connectionLed.getDrawable().getLevel());

		// As the assertions show, Z260 puts a cell in the warning band, Z250 in the danger band
		// and Z330 back to normal.
		receive(board, "Z260,330;");
		assertEquals(0, connectionLed.getDrawable().getLevel());
		assertEquals(1, cellLed.getDrawable().getLevel());
		assertEquals("Cell voltage: warning", header.getText().toString());
		assertEquals(Color.YELLOW, header.getCurrentTextColor());
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.alert_warning));

		receive(board, "Z250,330;");
		assertEquals(2, cellLed.getDrawable().getLevel());
		assertEquals("Cell voltage: danger", header.getText().toString());
		assertEquals(Color.RED, header.getCurrentTextColor());
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.alert_danger));

		receive(board, "Z330,330;");
		assertEquals(0, cellLed.getDrawable().getLevel());
		assertEquals("BMS Dashboard", header.getText().toString());
		assertEquals(Color.WHITE, header.getCurrentTextColor());

		// no line for 6 s: inactive, and the values go back to their placeholders
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		// idleFor only advances the looper's clock, so the delayed Inactive task posted by
		// AlarmService runs without waiting in real time.
		assertEquals(3, connectionLed.getDrawable().getLevel());
		assertEquals("Sum -.-- V", Host.value(0));
	}

	@Test
	public void showsTheNotAllowedDialogWithTheDeviceIdWhoseButtonCloses() {
		start();
		String mac = DeviceId.getEth0MacAddress();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Robolectric may report no eth0 MAC address, in which case the device id is the bare
		// prefix.
		assertEquals(mac == null ? "E16.01" : "E16.01." + mac, shadowOf(dialog).getMessage().toString());
		assertEquals(DeviceId.get(), App.getSettings().getDeviceId());
		// The negative button finishes the activity, so tearDown then skips it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void panelButtonsAndMediaKeysNavigate() {
		start();
		mActivity.findViewById(R.id.button_charts).performClick();
		assertEquals(ChartsActivity.class, nextScreen(mActivity));
		mActivity.findViewById(R.id.button_main).performClick();
		assertEquals(MainActivity.class, nextScreen(mActivity));
		// The media keys cycle through the screens in both directions: next goes from Main to
		// List, List to Settings and Settings back to Main, while previous goes from Main to
		// Settings.
		mActivity.onKeyUp(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
		assertEquals(ListActivity.class, nextScreen(mActivity));
		mActivity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		assertEquals(SettingsActivity.class, nextScreen(mActivity));

		Activity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		list.onKeyUp(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
		assertEquals(SettingsActivity.class, nextScreen(list));
		list.findViewById(R.id.button_main).performClick();
		assertEquals(MainActivity.class, nextScreen(list));
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.onKeyUp(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
		assertEquals(MainActivity.class, nextScreen(settings));
		settings.findViewById(R.id.button_list).performClick();
		assertEquals(ListActivity.class, nextScreen(settings));
	}

	@Test
	public void settingsPasswordGatesTheSettingsScreen() {
		App.getSettings().setSettingsPw("1234");
		start();
		// A wrong password starts nothing, so nextScreen returns null; the right one opens
		// SettingsActivity.
		for (String password : new String[] { "0000", "1234" }) {
			mActivity.findViewById(R.id.button_settings).performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(dialog).getView()).setText(password);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.turn(50);
			assertEquals(password.equals("1234") ? SettingsActivity.class : null, nextScreen(mActivity));
		}
	}

	@Test
	public void simpleModeCoversSectionsAndFontSizeAppliesToValues() {
		App.getSettings().setSimpleMode(true);
		App.getSettings().setFontSizeOfValues(20);
		start();
		assertNotNull(((FrameLayout) mActivity.findViewById(R.id.main_s2s3_frame)).getForeground());
		assertNotNull(((FrameLayout) mActivity.findViewById(R.id.main_s4s5_frame)).getForeground());
		TextView value = mActivity.findViewById(R.id.main_s3).findViewById(R.id.section_top_value);
		// The font size is given in sp, so 20 becomes 20 times scaledDensity in pixels.
		assertEquals(20 * mActivity.getResources().getDisplayMetrics().scaledDensity, value.getTextSize(), 0.01f);
		// without km per Ah the header's right place shows the phone battery
		mActivity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("57%", ((TextView) mActivity.findViewById(R.id.header_right_top)).getText().toString());

		App.getSettings().setSimpleMode(false);
		// Simple mode is read again on resume, so a pause and resume are enough to remove the
		// cover.
		mController.pause().resume();
		assertNull(((FrameLayout) mActivity.findViewById(R.id.main_s2s3_frame)).getForeground());
	}

	@Test
	public void keepsTheScreenOnAndWritesTheTimeoutBackOnDestroy() {
		// The timeout stored before start is the one destroy must write back, even though it is
		// changed to 1000 while the activity runs.
		Settings.System.putInt(resolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
		start();
		assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		KeyguardManager.KeyguardLock keyguard = ReflectionHelpers.getField(mActivity, "mKeyguardLock");
		assertFalse(shadowOf(keyguard).isEnabled());
		Settings.System.putInt(resolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
		mController.pause().stop().destroy();
		// Already destroyed, so tearDown must not take it down again.
		mController = null;
		assertEquals(15000, Settings.System.getInt(resolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
		assertTrue(shadowOf(keyguard).isEnabled());
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}
}
