/*
 * Shows a list of grouped values read from the dashboard content provider, plus an energy label,
 * the app version, the device id and the phone battery state. onCreate builds the views, attaches
 * a GroupedValuesAdapter to the list and registers a battery receiver, which onDestroy
 * unregisters. Each updateTask call queries the provider again: first the grouped rows, which
 * replace the adapter's list, then the single energy value. The reset button clears the energy
 * value through EnergyCalculateValue, and the next and previous screens are settings and main.
 */
package com.jalriro.dashboard.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriro.dashboard.Dashboard;
import com.jalriro.dashboard.R;
import com.jalriro.dashboard.adapters.GroupedValue;
import com.jalriro.dashboard.adapters.GroupedValuesAdapter;
import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.app.AppProperties;
import com.jalriro.dashboard.helpers.Const;
import com.jalriro.dashboard.helpers.CursorHelper;
import com.jalriro.dashboard.helpers.DeviceId;
import com.jalriro.dashboard.helpers.SystemHelper;
import com.jalriro.dashboard.protocol.EnergyCalculateValue;

import java.util.ArrayList;
import java.util.List;

public class ListActivity extends TimerUpdateAcivitiy {
	/**
	 * Rows are read through CursorHelper by column name, so order here does not matter;
	 * group_order and value_order are needed by the sort clause in updateGroupedValuesViewsData.
	 */
	private static final String[] PROJECTION_GROUPED_VALUES = { "_id", "group_id", "group_name", "group_order", "name",
			"value", "value_order" };
	/**
	 * updateValuesViewsData reads the value by index 1, so "value" must stay the second column.
	 */
	private static final String[] PROJECTION_VALUES = { "_id", "value" };

	private GroupedValuesAdapter mAdapter;
	private ListView mListView;
	private String mAliveString;
	private TextView mEnergyTextView;

	/**
	 * Shows "charging" while the status extra is BATTERY_STATUS_CHARGING, otherwise the raw
	 * EXTRA_LEVEL with a percent sign, e.g. level 57 gives "57%"; a missing level extra gives
	 * "0%".
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			if (intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING) {
				updateTextView(R.id.list_battery_state, R.string.battery_state_template, getString(R.string.battery_charging));
			} else {
				updateTextView(R.id.list_battery_state, R.string.battery_state_template, String.valueOf(level) + "%");
			}

		}
	};

	private void bindOnClickListeners() {
		bindOnClickListener(R.id.list_energy_reset);
	}

	/**
	 * The version label gets a suffix from the connection mode: Rc adds " Client", Bt adds "
	 * Server", any other mode shows the bare version.
	 */
	private void bindViews() {
		mEnergyTextView = (TextView) findViewById(R.id.list_energy);
		if (App.getProperties().getConnectionMode() == AppProperties.ConnectionMode.Rc) {
			updateTextView(R.id.list_version, R.string.version_template, SystemHelper.getVersion(this) + " Client");
		} else if (App.getProperties().getConnectionMode() == AppProperties.ConnectionMode.Bt) {
			updateTextView(R.id.list_version, R.string.version_template, SystemHelper.getVersion(this) + " Server");
		} else {
			updateTextView(R.id.list_version, R.string.version_template, SystemHelper.getVersion(this));
		}
		updateTextView(R.id.list_device_id, R.string.device_id_template, DeviceId.get());
	}
 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.list_energy_reset:
			EnergyCalculateValue.resetValue();
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before bindViews, which reads DeviceId.get() for the device id label.
		DeviceId.initialize(this, false);
		setContentView(R.layout.list);
	    setHeadreTitle(R.string.title_list);
	    bindViews();
		mAdapter = new GroupedValuesAdapter(this);

		mListView = (ListView) findViewById(R.id.list_list);
		mListView.setAdapter(mAdapter);
		mListView.requestFocus();
		mAliveString = "-";
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the label is filled as soon as the
		// receiver is registered; the matching unregister is in onDestroy.
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		bindOnClickListeners();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBatInfoReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the base class timer while the screen is paused; purge drops the cancelled tasks
		// from its queue.
		mTimer.cancel();
		mTimer.purge();
	}

	@Override
	protected void showNextScreen() {
		startActivity(SettingsActivity.class);
	}

	@Override
	protected void showPreviousScreen() {
		startActivity(MainActivity.class);
	}

	private void updateGroupedValuesViewsData() {
		// Sorting by group_order then value_order keeps each group's rows together in display
		// order; a null cursor leaves the adapter's previous list on screen.
		Cursor cursor = getContentResolver().query(Dashboard.GroupedValues.CONTENT_URI, PROJECTION_GROUPED_VALUES, null,
				null, "group_order ASC,value_order ASC");

		if (cursor != null) {
			List<GroupedValue> list = new ArrayList<GroupedValue>(cursor.getCount());
			while (cursor.moveToNext()) {
				long id = CursorHelper.getLong(cursor, "_id");
				long groupId = CursorHelper.getLong(cursor, "group_id");
				String groupName = CursorHelper.getString(cursor, "group_name");
				String value = CursorHelper.getString(cursor, "value");
				String name = CursorHelper.getString(cursor, "name");
				list.add(new GroupedValue(id, groupId, name, groupName, value));
			}
			// The cursor is closed before the new list is handed to the adapter, which only gets
			// plain GroupedValue objects.
			cursor.close();
			mAdapter.setList(list);
		}
	}

	@Override
	void updateTask() {
		updateViewsData();
	}

	/**
	 * Fills a format resource such as version_template with the given arguments; resourceId must
	 * name a TextView in the current layout.
	 */
	private void updateTextView(int resourceId, int stringId, Object... strings) {
		TextView textView = (TextView) findViewById(resourceId);
		textView.setText(String.format(getString(stringId), strings));
	}

	protected void updateValuesViewsData() {
		// Reads the single energy value row and shows it in the energy label.
		Uri uri = Uri.withAppendedPath(Dashboard.Values.CONTENT_URI, String.valueOf(Const.ValuesIds.ENERGY_VALUE));
		// The energy row is queried by its id appended to the values URI; if no row comes back the
		// label keeps its previous text.
		Cursor cursor = getContentResolver().query(uri, PROJECTION_VALUES, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				mEnergyTextView.setText(cursor.getString(1));
			}
			cursor.close();
		}
	}

	private void updateViewsData() {
		updateGroupedValuesViewsData();
		updateValuesViewsData();
	}

}
