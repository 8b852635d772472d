/*
 * Base for the dashboard screens: while an instance is alive it keeps the display on, disables the
 * keyguard and listens for battery broadcasts, then restores the saved screen-off timeout and the
 * keyguard in onDestroy. After layout it binds the four panel buttons so onClick can switch
 * screens, and it gates the settings screen behind the stored password when one is set. Releases
 * of the media next and previous keys go to the abstract showNextScreen and showPreviousScreen
 * hooks. onResume reapplies night-mode brightness each time the screen returns.
 */
package com.jalriro.dashboard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.dashboard.R;
import com.jalriro.dashboard.app.App;

abstract public class BaseActicity extends Activity implements View.OnClickListener
{
	protected static final int DLG_MISSING_SD_CARD = 0;

	/**
	 * Fallback that Settings.System.getInt returns when the screen-off timeout setting is absent.
	 */
	private static final int DEFAULT = -1;
	private static final int DELAY = 30000;

	/**
	 * Screen-off timeout read in onCreate and written back in onDestroy; it is -1 if the setting
	 * was missing.
	 */
	private int iScreenTimeout = 0;

	private KeyguardManager.KeyguardLock mKeyguardLock;



	/**
	 * Re-adds FLAG_KEEP_SCREEN_ON on each battery-changed broadcast received while registered.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	};

	/**
	 * Layouts without a given button get null from findViewById, so that button is skipped instead
	 * of throwing.
	 */
	protected void bindOnClickListener (final int inID)
	{
		final View view = findViewById(inID);
		if (view != null)
		{
			view.setOnClickListener(this);
		}
	}

	/**
	 * Called from onPostCreate, after subclasses have set their content view in onCreate, so the
	 * button ids can be found.
	 */
	private void bindOnClickListnersToPanelButtons()
	{
		bindOnClickListener(R.id.button_charts);
		bindOnClickListener(R.id.button_list);
		bindOnClickListener(R.id.button_main);
		bindOnClickListener(R.id.button_settings);
	}

	/**
	 * Text typed into the password dialog, shared by the dialog's two button listeners and cleared
	 * on cancel.
	 */
	String value = "";

	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
			case R.id.button_main:
				startActivity(MainActivity.class);
				break;

			case R.id.button_list:
				startActivity(ListActivity.class);
			break;

			case R.id.button_charts:
				startActivity(ChartsActivity.class);
			break;

			case R.id.button_settings:
				// An empty stored password means no protection and the settings screen opens
				// directly; otherwise a dialog asks for the password first.
				final String password = App.getSettings().getSettingsPw();

				if(password.equals(""))
				{
					startActivity(SettingsActivity.class);
				}
				else
				{
				    final AlertDialog.Builder alert = new AlertDialog.Builder(this);

				    alert.setTitle(R.string.settings_settings_pw_title);
				    alert.setMessage(R.string.settings_settings_pw_msg);

				    // Set an EditText view to get user input
				    final EditText input = new EditText(this);
				    alert.setView(input);

				    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				    public void onClick(final DialogInterface dialog, final int whichButton) {
				      value = String.valueOf(input.getText());
				      // Only an exact, case-sensitive match opens settings; any other input just
				      // closes the dialog with no message.
				      if(value.equals(password))
				      {
				    	  startActivity(SettingsActivity.class);
				      }

				      }
				    });

				    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    public void onClick(final DialogInterface dialog, final int whichButton) {
				    // Canceled.
						  value = "";
					  }
				    });

				    alert.show();

				}
				break;
			}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // Read before anything else so onDestroy can write the same value back to the system
	    // setting.
	    iScreenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, DEFAULT);

        // Block display timeout
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        mKeyguardLock = km.newKeyguardLock("keyguard");
        // Keyguard is disabled for as long as this activity lives; onDestroy re-enables it.
        mKeyguardLock.disableKeyguard();

        // The matching unregisterReceiver is in onDestroy, so the receiver stays active across
        // pause and resume.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onDestroy()
	{
    	// Teardown runs in reverse of onCreate: receiver off, timeout restored, keyguard
    	// re-enabled, then framework cleanup.
    	unregisterReceiver(mBatInfoReceiver);

        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, iScreenTimeout);
        mKeyguardLock.reenableKeyguard();

		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{
    	// Starts as true so the two media keys count as consumed; any other key takes the
    	// framework's result.
    	boolean handled = true;

    	switch(keyCode)
    	{
    		case KeyEvent.KEYCODE_MEDIA_NEXT:
    			showNextScreen();
    			break;

    		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
    			showPreviousScreen();
    			break;

    		default:
    			handled = super.onKeyUp(keyCode, event);
    			break;
    	}

    	return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		bindOnClickListnersToPanelButtons();
	}

	@Override
	protected void onResume()
	{
		// Runs on every resume, so a night-mode change made while away takes effect when the
		// screen returns.
		processNightModeSetting(App.getSettings().isNightMode());
		super.onResume();
	}

	abstract protected void showNextScreen();

	abstract protected void showPreviousScreen();

	protected void processNightModeSetting(final boolean isNightMode)
	{
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Night mode dims this window to 5% brightness; otherwise BRIGHTNESS_OVERRIDE_FULL forces
		// full brightness for the window, whatever the system level.
		attrs.screenBrightness = isNightMode ? 0.05f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(attrs);
	}

	/**
	 * Takes a string resource id: the two cell-voltage alarm ids turn the header red for danger or
	 * yellow for warning, and any other id resets it to white before the text is set. The layout
	 * must contain a header_title view, because the lookup result is used without a null check.
	 */
	protected void setHeadreTitle (final int id)
	{
		final TextView header = (TextView)findViewById(R.id.header_title);


		switch (id)
		{
			case R.string.alarm_msg_cell_voltage_danger:
			{
				header.setTextColor(Color.RED);
			}
			break;

			case R.string.alarm_msg_cell_voltage_warning:
			{
				header.setTextColor(Color.YELLOW);
			}
			break;

			default:
				header.setTextColor(Color.WHITE);
				break;
		}

		header.setText(id);
	}

	/**
	 * Convenience overload that starts the given activity class through an explicit intent.
	 */
	protected void startActivity (final Class<? extends Activity> activityClass)
	{
		final Intent intent = new Intent(this, activityClass);
		startActivity(intent);
	}
}
