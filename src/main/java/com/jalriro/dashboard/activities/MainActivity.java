/*
 * Main dashboard screen that maps value ids to widgets in six sections and refreshes them from the
 * provider's values table. bindViews fills mValueTextViews with one text, header or image view per
 * id; updateValuesViewsData then passes each provider row to the view for its id, and ids without
 * a view are ignored. The phone battery state reaches the same map from a battery broadcast. While
 * resumed, the activity binds AlarmService and registers a listener that drives two alarm LEDs and
 * the header title; onPause removes the listener and unbinds. onCreate starts DataExchangeService
 * when it is not running, and onResume shows a blocking dialog when the device id is not allowed.
 */
package com.jalriro.dashboard.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriro.dashboard.Dashboard;
import com.jalriro.dashboard.R;
import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.helpers.Const;
import com.jalriro.dashboard.helpers.DeviceId;
import com.jalriro.dashboard.services.AlarmService;
import com.jalriro.dashboard.services.DataExchangeService;

import java.text.DateFormat;

public class MainActivity extends TimerUpdateAcivitiy {
	/**
	 * Id given to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_DEVICE_ID_NOT_ALLOWED = 0;

	/**
	 * Column 0 is read as the integer value id and column 1 as the text shown.
	 */
	private static final String[] PROJECTION_VALUES = { "_id", "value" };

	private Intent dataExchangeServiceIntent;
	private AlarmServiceConnection mAlarmServiceConnection;
	private AlarmService mAlarmService;
	/**
	 * Kept so that onPause can remove the same listener instance it added.
	 */
	private AlarmService.AlaramListener mAlarmListener;
	/**
	 * A later put with an id already in the map replaces the earlier view, so each id drives at
	 * most one widget.
	 */
	private SparseArray<ValueView> mValueTextViews; // key - bmsValueId

	private ImageView mConnectionAlarmLed;
	private ImageView mCellVoltageAlarmLed;

	private DateFormat mDateFormat;

	/**
	 * Writes into the same value map as provider rows, so the phone battery shows only when
	 * bindSection1 mapped that id, which happens when km per Ah is zero.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			if (intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING) {
				// The phone battery value is filled from the battery broadcast, not from the provider.
				updateValueView(Const.ValuesIds.BATTERY_STATUS_OF_ANDROID_DEVICE, getString(R.string.battery_charging));
			} else {
				updateValueView(Const.ValuesIds.BATTERY_STATUS_OF_ANDROID_DEVICE, String.valueOf(level) + "%");
			}
		}
	};

	private void addShortcut() {
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, MainActivity.class.getName());

		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra("duplicate", false);

		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		sendBroadcast(intent);
	}

	/**
	 * A new connection is made on each onResume and released in onPause; with flags 0 rather than
	 * BIND_AUTO_CREATE, the bind does not create the service itself.
	 */
	private void bindAlarmService() {
		mAlarmServiceConnection = new AlarmServiceConnection();
		bindService(new Intent(this, AlarmService.class), mAlarmServiceConnection, 0);
	}

	private void bindSection1() {
		View sectionView = getSectionView(R.id.main_s1);
		// The remaining kilometres are shown only when a non-zero km per Ah setting exists; otherwise
		// the same place shows the phone battery.
		if (App.getSettings().getKmPerAh() != 0) {
			putTextValueView(sectionView, R.id.header_right_top, Const.ValuesIds.REMAINING_KILOMETRS);
		} else {
			putHeaderValueView(sectionView, R.id.header_right_top, Const.ValuesIds.BATTERY_STATUS_OF_ANDROID_DEVICE);
		}
	}

	private void bindSection2() {
		View sectionView = putViewsForSectionWithTwoValues(R.id.main_s2, Const.ValuesIds.CELL_VOLTAGE_SUM, Const.ValuesIds.CURRENT);
		setSectionHeader(sectionView, R.string.header_s2);
	}

	private void bindSection3() {
		View sectionView = putViewsForSectionWithTwoValues(R.id.main_s3, Const.ValuesIds.CELL_VOLTAGE_MIN, Const.ValuesIds.CELL_VOLTAGE_MAX);
		setSectionHeader(sectionView, R.string.header_s3);
	}

	private void bindSection4() {
		View sectionView = putViewsForSectionWithTwoValues(R.id.main_s4, Const.ValuesIds.CURRENT_STATE, Const.ValuesIds.TEMP_AVERAGE);
		putImageLabelView(sectionView, R.id.swl_led, Const.ValuesIds.CURRENT_IMAGE);
		setSectionHeader(sectionView, R.string.header_s4);
	}

	private void bindSection5() {
		View sectionView = putViewsForSectionWithTwoValues(R.id.main_s5, Const.ValuesIds.TEMP_MIN, Const.ValuesIds.TEMP_MAX);
		setSectionHeader(sectionView, R.string.header_s5);
	}

	private void bindSection6() {
		View sectionView = putViewsForSectionWithTwoValues(R.id.main_s6, Const.ValuesIds.CURRENT_PER_HOUR, Const.ValuesIds.KILO_WATT);
		putTextValueView(sectionView, R.id.section_middle_value, Const.ValuesIds.BATTERY_PERCENT);
		putImageLabelView(sectionView, R.id.fs_battery, Const.ValuesIds.BATTERY_IMAGE);
	}

	/**
	 * The map is rebuilt before the sections fill it, and sections bind in order 1 to 6, so a
	 * later section wins on a repeated id.
	 */
	private void bindViews() {
		mConnectionAlarmLed = (ImageView) findViewById(R.id.alarm_led_top);
		mCellVoltageAlarmLed = (ImageView) findViewById(R.id.alarm_led_bottom);
		mValueTextViews = new SparseArray<MainActivity.ValueView>();
		bindSection1();
		bindSection2();
		bindSection3();
		bindSection4();
		bindSection5();
		bindSection6();
	}

	/**
	 * Not cancelable, and its only button finishes the activity. The message text is the device
	 * id, and the custom view holds the explanation sized to 80% of screen width and 50% of
	 * height, e.g. 480x800 gives 384x400.
	 */
	private Dialog createDialogDeviceIdNotAllowd() {
		AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_title_error).setCancelable(false)
				.setNegativeButton(R.string.dialog_exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create();

		TextView messageView = new TextView(this);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		messageView.setWidth((int) (width - width * 0.2f));
		messageView.setHeight((int) (height - height * 0.5f));
		messageView.setText(R.string.dialog_message_device_id_not_allowed);
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextAppearance(this, android.R.style.TextAppearance_Theme_Dialog);

		dialog.setMessage(DeviceId.getDeviceId());
		dialog.setView(messageView);
		return dialog;
	}

	private View getSectionView(int resourceId) {
		return findViewById(resourceId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mDateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		setHeadreTitle(R.string.title_main);
		
		bindViews();
		dataExchangeServiceIntent = new Intent(this, DataExchangeService.class);
		// Starts the service only when its running flag is off.
		if (!DataExchangeService.isRunning()) {
			startService(dataExchangeServiceIntent);
		}
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		DeviceId.initialize(this, false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_DEVICE_ID_NOT_ALLOWED:
			dialog = createDialogDeviceIdNotAllowd();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("BMS", "onDestroy");
		unregisterReceiver(mBatInfoReceiver);
	}

	@Override
	protected void onPause() {
		// mAlarmService is null until the service connects, so listener removal is skipped if it
		// never did.
		if (mAlarmService != null) {
			mAlarmService.removeAlarmListener(mAlarmListener);
		}
		unbindService(mAlarmServiceConnection);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied on each resume so that font size and simple mode changes made in settings show
		// when the user returns.
		setFontTextSizeOfValues(App.getSettings().getFontSizeOfValues());
		processSimpleModeSetting();
		bindAlarmService();
		// dismissDialog throws IllegalArgumentException when the dialog was never shown; catching
		// it lets an allowed device carry on.
		if (DeviceId.isAllowedDeviceId()) {
			try {
				dismissDialog(DIALOG_DEVICE_ID_NOT_ALLOWED);
			} catch (IllegalArgumentException iae) {
				// Do nothing
			}
		} else {
			showDialog(DIALOG_DEVICE_ID_NOT_ALLOWED);
		}

	}

	private void processSimpleModeSetting() {
		setSectionsFrameForeground(App.getSettings().isSimpleMode(), R.id.main_s2s3_frame);
		setSectionsFrameForeground(App.getSettings().isSimpleMode(), R.id.main_s4s5_frame);

	}

	/**
	 * Header views are TextValueViews but get the HeaderValueView type so that
	 * setFontTextSizeOfValues leaves their size alone.
	 */
	private void putHeaderValueView(View sectionView, int textViewId, int bmsValueId) {
		TextView textView = (TextView) sectionView.findViewById(textViewId);
		if (textView != null) {
			mValueTextViews.put(bmsValueId, new HeaderValueView(textView));
		}
	}

	// overwrite value view in mValueTextView with same key
	private void putImageLabelView(View sectionView, int imageViewId, int bmsValueId) {
		ImageView imageView = (ImageView) sectionView.findViewById(imageViewId);
		if (imageView != null) {
			mValueTextViews.put(bmsValueId, new ImageValueView(imageView));
		}
	}

	// overwrite value view in mValueTextView with same key
	private void putTextValueView(View sectionView, int textViewId, int bmsValueId) {
		TextView textView = (TextView) sectionView.findViewById(textViewId);
		if (textView != null) {
			mValueTextViews.put(bmsValueId, new TextValueView(textView));
		}
	}

	private View putViewsForSectionWithFourValues(int sectionId, int topLeftValueId, int topRightValueId,
			int bottomRightValueId, int bottomLeftValueId) {
		View sectionView = getSectionView(sectionId);
		putTextValueView(sectionView, R.id.sfv_top_1_value, topLeftValueId);
		putTextValueView(sectionView, R.id.sfv_top_2_value, topRightValueId);
		putTextValueView(sectionView, R.id.sfv_bottom_1_value, bottomRightValueId);
		putTextValueView(sectionView, R.id.sfv_bottom_2_value, bottomLeftValueId);
		return sectionView;
	}

	private View putViewsForSectionWithTwoValues(int sectionId, int topValueId, int bottomValueId) {
		View sectionView = getSectionView(sectionId);
		putTextValueView(sectionView, R.id.section_top_value, topValueId);
		putTextValueView(sectionView, R.id.section_bottom_value, bottomValueId);
		return sectionView;
	}

	/**
	 * Only plain TextValueViews are resized; header and image views keep their layout size.
	 */
	void setFontTextSizeOfValues(int fontSizeOfValues) {
		for (int i = 0; i < mValueTextViews.size(); i++) {
			ValueView valueView = mValueTextViews.valueAt(i);
			if (!(valueView instanceof HeaderValueView)) {
				if (valueView instanceof TextValueView) {
					((TextValueView) valueView).setTextSize(fontSizeOfValues);
				}
			}
		}
	}

	private View setSectionHeader(View sectionView, int stringId) {
		TextView textView = (TextView) sectionView.findViewById(R.id.section_header);
		textView.setText(getString(stringId));
		return sectionView;
	}

	/**
	 * In simple mode the background drawable covers the frame as foreground, hiding the sections
	 * under it; otherwise the foreground is cleared.
	 */
	private void setSectionsFrameForeground(boolean isSimpleMode, int layoutId) {
		FrameLayout frameLayout = (FrameLayout) findViewById(layoutId);
		if (isSimpleMode) {
			frameLayout.setForeground(getResources().getDrawable(R.drawable.background));
		} else {
			frameLayout.setForeground(null);
		}
	}

	@Override
	protected void showNextScreen() {
		startActivity(ListActivity.class);
	}

	@Override
	protected void showPreviousScreen() {
		startActivity(SettingsActivity.class);
	}

	@Override
	void updateTask() {
		updateValuesViewsData();
	}

	/**
	 * Reads every provider row; rows whose id has no view are dropped by updateValueView.
	 */
	protected void updateValuesViewsData() {
		Cursor cursor = getContentResolver().query(Dashboard.Values.CONTENT_URI, PROJECTION_VALUES, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				updateValueView(cursor.getInt(0), cursor.getString(1));
			}
			cursor.close();
		}
	}

	private void updateValueView(int bmsValueId, String value) {
		ValueView valueView = mValueTextViews.get(bmsValueId);
		if (valueView != null) {
			valueView.updateInfo(value);
		}
	}

	private interface ValueView {
		View getView();

		void updateInfo(String value);
	}

	/**
	 * The value is parsed as an integer and set as the drawable's level, e.g. "3" gives level 3; a
	 * non-numeric or null value throws NumberFormatException, which is ignored, and the image
	 * stays as it was.
	 */
	private static class ImageValueView implements ValueView {
		private ImageView mImageView;

		public ImageValueView(ImageView imageView) {
			this.mImageView = imageView;
		}

		@Override
		public View getView() {
			return mImageView;
		}

		@Override
		public void updateInfo(String value) {
			try {
				Drawable drawable = mImageView.getDrawable();
				int level = Integer.valueOf(value);
				drawable.setLevel(level);
			} catch (NumberFormatException nfe) {
				// Do nothing
			}

		}
	}

	/**
	 * Adds no behaviour; the type only marks views that font resizing skips.
	 */
	private static class HeaderValueView extends TextValueView {

		public HeaderValueView(TextView textView) {
			super(textView);
		}
	}

	private static class TextValueView implements ValueView {
		protected TextView mTextView;

		public TextValueView(TextView textView) {
			this.mTextView = textView;
		}

		@Override
		public View getView() {
			return mTextView;
		}

		public void setTextSize(float textSize) {
			mTextView.setTextSize(textSize);
		}

		@Override
		public void updateInfo(String value) {
			mTextView.setText(value);
		}
	}

	private final class AlarmServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to AlarmService.AlarmBinder to reach the service instance.
			mAlarmService = ((AlarmService.AlarmBinder) service).getService();
			mAlarmListener = new AlarmService.AlaramListener() {
				@Override
				public void OnCellVoltateStateChanged(final AlarmService.CellVoltageState state) {
					// The view updates are posted with runOnUiThread so they run on the UI thread
					// whatever thread calls the listener.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mCellVoltageAlarmLed.setImageLevel(state.getLedImageLevel());
							// A Normal state restores the main title; any other state shows its
							// own message as the title.
							setHeadreTitle(state == AlarmService.CellVoltageState.Normal ? R.string.title_main : state
									.getMessageId());
						}
					});
				}

				@Override
				public void OnConnectionStateChanged(final AlarmService.ConnectionState state) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mConnectionAlarmLed.setImageLevel(state.getLedImageLevel());
						}
					});
				}
			};
			mAlarmService.addAlarmListener(mAlarmListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes onPause skip listener removal once the service is gone.
			mAlarmService = null;
		}
	}

}
