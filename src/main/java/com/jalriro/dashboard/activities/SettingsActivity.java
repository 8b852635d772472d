/*
 * Shows and edits the stored app settings held by App.getSettings(). onCreate finds each widget
 * and fills the text fields and toggles from stored values, and onResume selects the spinner
 * entries and refreshes the numeric fields. saveSettings writes every widget back on each pause
 * and on the apply button, and numeric fields fall back to their startup values when their text
 * does not parse. Changing the logging toggle or pressing apply leads to a restart, which
 * schedules MainActivity through AlarmManager and ends the process; the exit button stops
 * DataExchangeService and closes the task's activities.
 */
package com.jalriro.dashboard.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalriro.dashboard.R;
import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.app.AppSettings;
import com.jalriro.dashboard.helpers.DecimalDigitsInputFilter;
import com.jalriro.dashboard.protocol.EnergyCalculateValue;
import com.jalriro.dashboard.services.DataExchangeService;

public class SettingsActivity extends BaseActicity {
    private Spinner mUpdateIntervalSpinner;
    private Spinner mFontSizeForValuesSpinner;
    private EditText mVoltageDividerEditText;
    private EditText mBatteryCapacityEditText;
    private EditText mMaxVoltageEditText;
    private EditText mWarningVoltageEditText;
    private EditText mDangerVoltageEditText;
    /**
     * Display only: saveSettings never reads this view back, and the value it shows changes only
     * through the reset button.
     */
    private TextView mAhDeltaTextView;
    private Spinner mChargingEfficiency;
    private ToggleButton mSimpleModeToggleButton;
    private ToggleButton mNightModeToggleButton;
    private EditText mKmPerAhEditText;
    private EditText mBtNameText;
    private Button mButtonApply;
    private Button mButtonExit;
    private ToggleButton mLoggingModeToggleButton;
    private EditText mMqttUserText;
    private EditText mMqttPwText;
    private EditText mSettingsPwText;

    /**
     * Called once from onCreate, before dataExchangeServiceIntent is created; each init method
     * looks up its view and fills it from App.getSettings(). Toggles get their stored state before
     * their listeners are attached, so these setChecked calls do not trigger the night-mode
     * handler or the restart dialog.
     */
    private void bindViews() {
        bindOnClickListener(R.id.settings_reset);
        initSpinners();
        initMaxVoltage();
        initWarningVoltage();
        initDangerVoltage();
        initVoltageDivider();
        initAhDelta();
        initBatteryCapacity();
        initKmPerAh();
        initBtName();
        initMqttUser();
        initMqttPw();
        initSettingsPw();
        mNightModeToggleButton = (ToggleButton) findViewById(R.id.settings_night_mode);
        mNightModeToggleButton.setChecked(App.getSettings().isNightMode());
        // Night mode is handed to processNightModeSetting as soon as it changes; the stored flag
        // itself is written later by saveSettings.
        mNightModeToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                processNightModeSetting(isChecked);
            }
        });
        // Simple mode has no listener; its state is persisted only by saveSettings.
        mSimpleModeToggleButton = (ToggleButton) findViewById(R.id.settings_simple_mode);
        mSimpleModeToggleButton.setChecked(App.getSettings().isSimpleMode());
        mLoggingModeToggleButton = (ToggleButton) findViewById(R.id.settings_logging_mode);
        mLoggingModeToggleButton.setChecked(App.getSettings().isLoggingEnabled());
        // Any change of logging mode, on or off, opens the restart dialog, which is where the new
        // value is written.
        mLoggingModeToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                restartAppDialog();
            }
        });
    }

    /**
     * Built in onCreate and used by doExitApp to stop DataExchangeService; it is null until
     * onCreate has run bindViews.
     */
    Intent dataExchangeServiceIntent;

    /**
     * Schedules MainActivity to start 100 ms from now through AlarmManager, then ends the process
     * with System.exit, so the relaunch begins in a new process. The normal lifecycle does not run
     * after exit, so callers must write whatever has to survive before calling this.
     */
    private void doRestartApp() {
        Intent mStartActivity = new Intent(this, MainActivity.class);
        // Fixed request code; with FLAG_CANCEL_CURRENT, a pending intent already registered under
        // it is cancelled and replaced.
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,
                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    /**
     * Stops the data exchange service, then finishes this activity and every activity below it in
     * the same task; unlike doRestartApp, no System.exit is called.
     */
    private void doExitApp() {
        stopService(dataExchangeServiceIntent);
        this.finishAffinity();
    }

    /**
     * There is no negative button: OK and cancelling (back or an outside touch) both store the
     * logging toggle and restart, so the dialog cannot stop the restart. Only the logging flag is
     * written here; other edits survive only if saveSettings ran first, as the apply button does.
     */
    private void restartAppDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.app_restart)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        App.getSettings().setLoggingMode(mLoggingModeToggleButton.isChecked());
                        doRestartApp();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        App.getSettings().setLoggingMode(mLoggingModeToggleButton.isChecked());
                        doRestartApp();
                    }
                }).create();
        dialog.show();
    }

    /**
     * OK exits; the No button and cancelling only close the dialog.
     */
    private void exitAppDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.app_exit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doExitApp();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * The stored capacity is kept in mCurrentBatteryCapacity as the fallback that saveSettings
     * uses when the field's text is not a valid integer.
     */
    private void initBatteryCapacity() {
        mBatteryCapacityEditText = (EditText) findViewById(R.id.settings_battery_capacity);
        mCurrentBatteryCapacity = App.getSettings().getBatteryCapacity();
        mBatteryCapacityEditText.setText(String.valueOf(mCurrentBatteryCapacity));

    }

    private int mCurrentBatteryCapacity;

    /**
     * Same pattern as the other voltage fields: the stored value read here becomes the fallback
     * for unparsable input, and the box gets a DecimalDigitsInputFilter built with 2.
     */
    private void initMaxVoltage() {
        mMaxVoltageEditText = (EditText) findViewById(R.id.settings_max_voltage);
        mMaxVoltageEditText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        mCurrentMaxVoltage = App.getSettings().getMaxVoltage();
        mMaxVoltageEditText.setText(String.valueOf(mCurrentMaxVoltage));
    }

    private float mCurrentMaxVoltage;

    private void initWarningVoltage() {
        mWarningVoltageEditText = (EditText) findViewById(R.id.settings_warning_voltage);
        mWarningVoltageEditText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        mCurrentWarningVoltage = App.getSettings().getWarningVoltage();
        mWarningVoltageEditText.setText(String.valueOf(mCurrentWarningVoltage));
    }

    private float mCurrentWarningVoltage;


    private void initDangerVoltage() {
        mDangerVoltageEditText = (EditText) findViewById(R.id.settings_danger_voltage);
        mDangerVoltageEditText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        mCurrentDangerVoltage = App.getSettings().getDangerVoltage();
        mDangerVoltageEditText.setText(String.valueOf(mCurrentDangerVoltage));
    }

    private float mCurrentDangerVoltage;

    /**
     * Filter built with 0, unlike the voltage fields' 2. The setting is a byte, so saveSettings
     * accepts only text that Byte.valueOf can parse, from -128 to 127.
     */
    private void initVoltageDivider() {
        mVoltageDividerEditText = (EditText) findViewById(R.id.settings_voltage_divider);
        mVoltageDividerEditText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(0)});
        mCurrentVoltageDivider = App.getSettings().getVoltageDivider();
        mVoltageDividerEditText.setText(String.valueOf(mCurrentVoltageDivider));
    }

    private byte mCurrentVoltageDivider;

    /**
     * Unlike the other fields, this one has no matching save step; its stored value changes only
     * through onResetButtonClick.
     */
    private void initAhDelta() {
        mAhDeltaTextView = (TextView) findViewById(R.id.settings_ah_delta);
        mCurrentAhDelta = App.getSettings().getAhDelta();
        mAhDeltaTextView.setText(String.valueOf(mCurrentAhDelta));
    }


    /**
     * No input filter is set, so any text can be typed; non-numeric input is caught in
     * saveSettings and mCurrentKmPerAh is stored instead.
     */
    private void initKmPerAh() {
        mKmPerAhEditText = (EditText) findViewById(R.id.settings_km_per_ah);
        mCurrentKmPerAh = App.getSettings().getKmPerAh();
        mKmPerAhEditText.setText(String.valueOf(mCurrentKmPerAh));
    }

    private float mCurrentKmPerAh;

    /**
     * Besides the Bluetooth name, this wires the apply and exit buttons, so their handlers exist
     * only after bindViews runs.
     */
    private void initBtName() {
        mBtNameText = (EditText) findViewById(R.id.settings_bt_name);
        mBtName = App.getSettings().getBtName();
        mBtNameText.setText(String.valueOf(mBtName));

        mButtonApply = (Button) findViewById(R.id.button_apply);
        mButtonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply writes every field first, because the restart that follows ends the
                // process without another save.
                saveSettings();
                restartAppDialog();
            }
        });

        mButtonExit = (Button) findViewById(R.id.button_exit);
        mButtonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAppDialog();
            }
        });
    }

    /**
     * The MQTT fields and the settings password are copied verbatim into settings by saveSettings,
     * with no parsing or fallback.
     */
    private void initMqttUser() {
        mMqttUserText = (EditText) findViewById(R.id.settings_mqtt_user);
        mMqttUser = App.getSettings().getMqttUser();
        mMqttUserText.setText(String.valueOf(mMqttUser));
    }

    private void initMqttPw() {
        mMqttPwText = (EditText) findViewById(R.id.settings_mqtt_pw);
        mMqttPw = App.getSettings().getMqttPw();
        mMqttPwText.setText(String.valueOf(mMqttPw));
    }

    private void initSettingsPw() {
        mSettingsPwText = (EditText) findViewById(R.id.settings_settings_pw);
        mSettingsPw = App.getSettings().getSettingsPw();
        mSettingsPwText.setText(String.valueOf(mSettingsPw));
    }

    private String mBtName;
    private String mMqttUser;
    private String mMqttPw;
    private String mSettingsPw;

    /**
     * Fills a spinner with the boxed numbers of an AppSettings option array; getSelectedItem later
     * returns one of these same objects, which saveSettings unboxes.
     */
    private <T extends Number> Spinner initSpinner(int resId, T[] array) {
        Spinner spinner = (Spinner) findViewById(resId);
        ArrayAdapter<T> adatper = new ArrayAdapter<T>(this, android.R.layout.simple_spinner_item, array);
        adatper.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adatper);
        return spinner;
    }

    /**
     * No entry matching the stored values is chosen here; onResume selects the entry for each
     * stored setting.
     */
    private void initSpinners() {
        mUpdateIntervalSpinner = initSpinner(R.id.settings_update_interval, AppSettings.UPDATE_INTERVALS);
        mFontSizeForValuesSpinner = initSpinner(R.id.settings_size_font_of_value, AppSettings.FONT_SIZES_FOR_VALUES);
        mChargingEfficiency = initSpinner(R.id.settings_charging_efficiency, AppSettings.CHARGING_EFFICIENCY_VALUES);

    }


    /**
     * Only the reset view is handled here; it was registered through bindOnClickListener in
     * bindViews, and every other id goes to the superclass handler.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_reset:
                onResetButtonClick();
                break;
            default:
                super.onClick(v);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews, which looks up every view by id.
        setContentView(R.layout.settings);
        setHeadreTitle(R.string.title_settings);
        bindViews();
        dataExchangeServiceIntent = new Intent(this, DataExchangeService.class);
    }

    /**
     * Every pause, including moving to another screen, writes all fields, so edits persist without
     * pressing apply.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
    }

    /**
     * Zeroes the stored Ah delta at once rather than waiting for saveSettings, which never writes
     * this value; the text view shows 0 after the next onResume.
     */
    private void onResetButtonClick() {
        mCurrentAhDelta = 0;
        App.getSettings().setAhDelta(mCurrentAhDelta);
    }

    @Override
    protected void onResume() {
        // Runs each time the screen returns: spinners and numeric fields are reloaded from
        // storage, while the name and password fields and the toggles keep what onCreate set.
        super.onResume();
        setSpinnterSelecection(mChargingEfficiency, App.getSettings().getChargingEfficiency());
        setSpinnterSelecection(mFontSizeForValuesSpinner, App.getSettings().getFontSizeOfValues());
        setSpinnterSelecection(mUpdateIntervalSpinner, App.getSettings().getUpdateInterval());
        mBatteryCapacityEditText.setText(String.valueOf(App.getSettings().getBatteryCapacity()));
        mMaxVoltageEditText.setText(String.valueOf(App.getSettings().getMaxVoltage()));
        mWarningVoltageEditText.setText(String.valueOf(App.getSettings().getWarningVoltage()));
        mDangerVoltageEditText.setText(String.valueOf(App.getSettings().getDangerVoltage()));
        mVoltageDividerEditText.setText(String.valueOf(App.getSettings().getVoltageDivider()));
        mAhDeltaTextView.setText(String.valueOf(App.getSettings().getAhDelta()));
    }

    /**
     * Each numeric field is parsed, and if its text is empty or malformed, the value read by the
     * init methods is stored instead. For example, "12.6" in the max voltage field stores 12.6f,
     * while "12,6" throws NumberFormatException and mCurrentMaxVoltage is stored.
     */
    private void saveSettings() {
        // Casting the selected Object to float unboxes it as a Float, so UPDATE_INTERVALS must
        // hold Float elements; the int casts below likewise need Integer elements.
        App.getSettings().setUpdateInterval((float) mUpdateIntervalSpinner.getSelectedItem());
        int charginEfficiency = (int) mChargingEfficiency.getSelectedItem();
        // EnergyCalculateValue receives the new efficiency only when the settings setter returns
        // true.
        if (App.getSettings().setChargingEfficiency(charginEfficiency)) {
            EnergyCalculateValue.setChargingEfficiency(charginEfficiency);
        }

        App.getSettings().setFontSizeOfValues((int) mFontSizeForValuesSpinner.getSelectedItem());
        float maxVoltage = mCurrentMaxVoltage;
        try {
            maxVoltage = Float.valueOf(mMaxVoltageEditText.getText().toString());
        } catch (NumberFormatException nfe) {
        }

        App.getSettings().setMaxVoltage(maxVoltage);
        float warningVoltage = mCurrentWarningVoltage;
        try {
            warningVoltage = Float.valueOf(mWarningVoltageEditText.getText().toString());
        } catch (NumberFormatException nfe) {
        }
        App.getSettings().setWarningVoltage(warningVoltage);
        float dangerVoltage = mCurrentDangerVoltage;
        try {
            dangerVoltage = Float.valueOf(mDangerVoltageEditText.getText().toString());
        } catch (NumberFormatException nfe) {
        }
        App.getSettings().setDangerVoltage(dangerVoltage);
        // Byte.valueOf rejects values outside -128..127, so entering 200 throws
        // NumberFormatException and the initial divider is kept.
        byte voltageDivider = mCurrentVoltageDivider;
        try {
            voltageDivider = Byte.valueOf(mVoltageDividerEditText.getText().toString());
        } catch (NumberFormatException nfe) {
        }
        App.getSettings().setVoltageDivider(voltageDivider);
        int batteryCapactity = mCurrentBatteryCapacity;
        try {
            batteryCapactity = Integer.valueOf(mBatteryCapacityEditText.getText().toString());
        } catch (NumberFormatException nfe) {
        }
        App.getSettings().setBatteryCapacity(batteryCapactity);
        float kmPerAh = mCurrentKmPerAh;
        try {
            kmPerAh = Float.valueOf(mKmPerAhEditText.getText().toString());
        } catch (NumberFormatException nfe) {
        }
        App.getSettings().setKmPerAh(kmPerAh);

        // Text settings are saved exactly as typed, including an empty string.
        App.getSettings().setBtName(mBtNameText.getText().toString());
        App.getSettings().setMqttUser(mMqttUserText.getText().toString());
        App.getSettings().setMqttPw(mMqttPwText.getText().toString());
        App.getSettings().setSettingsPw(mSettingsPwText.getText().toString());
        App.getSettings().setSimpleMode(mSimpleModeToggleButton.isChecked());
        App.getSettings().setNightMode(mNightModeToggleButton.isChecked());
        App.getSettings().setLoggingMode(mLoggingModeToggleButton.isChecked());


    }

    /**
     * ArrayAdapter.getPosition compares with equals, so currentValue must have the same boxed type
     * as the array elements; an Integer 5 never matches a Float 5.0f entry. When nothing matches,
     * getPosition returns -1.
     */
    private <T extends Number> void setSpinnterSelecection(Spinner spinner, T currentValue) {
        spinner.setSelection(((ArrayAdapter<T>) spinner.getAdapter()).getPosition(currentValue));
    }

    @Override
    protected void showNextScreen() {
        // Next leads to MainActivity and previous to ListActivity.
        startActivity(MainActivity.class);
    }

    @Override
    protected void showPreviousScreen() {
        startActivity(ListActivity.class);
    }

    /**
     * Holds the Ah delta as read at startup or after a reset; saveSettings never writes it back.
     */
    private float mCurrentAhDelta;
}
