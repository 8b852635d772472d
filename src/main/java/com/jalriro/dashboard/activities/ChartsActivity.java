/*
 * Shows charts built from the app's SQLite database inside the charts layout. onCreate builds the
 * charts once using a short-lived readable database. onResume opens a second database, kept in
 * mDatabase until onPause, and updateTask refreshes and redraws every chart from it, returning
 * early while it is closed. The media-key screen hooks are empty, so those keys do nothing here.
 */
package com.jalriro.dashboard.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.jalriro.dashboard.R;
import com.jalriro.dashboard.charts.CellVoltageChart;
import com.jalriro.dashboard.charts.Chart;
import com.jalriro.dashboard.charts.CurrentPerHourChart;
import com.jalriro.dashboard.provider.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class ChartsActivity extends TimerUpdateAcivitiy
{
	private List<Chart> mCharts;
	private SQLiteDatabase mDatabase;

	private void initCharts()
	{
		// The order of this list is the order in which charts are initialized, updated and
		// invalidated.
		mCharts = new ArrayList<Chart>();
		mCharts.add(new CellVoltageChart());
		mCharts.add(new CurrentPerHourChart());

		final DatabaseHelper helper = new DatabaseHelper(this);
		final SQLiteDatabase db = helper.getReadableDatabase();
		final LinearLayout ll = (LinearLayout) findViewById(R.id.charts);

		for (final Chart c : mCharts)
		{
			c.initialize(this, ll, db);
		}

		// This connection serves only initialization; later updates use mDatabase, opened in
		// onResume.
		db.close();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charts);
		setHeadreTitle(R.string.title_charts);

		Log.d("BMS", "Init Charts");
		// Must follow setContentView so that the charts container can be found.
		initCharts();
		Log.d("BMS", "Init Charts done");
	}

	@Override
	protected void onPause()
	{
		if (mDatabase != null)
		{
			mDatabase.close();
			mDatabase = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		final DatabaseHelper helper = new DatabaseHelper(this);
		// Reopened on every resume because onPause closes the database and nulls the field.
		mDatabase = helper.getReadableDatabase();

		for (final Chart c : mCharts)
		{
			c.invalidate();
		}
	}

	@Override
	protected void showNextScreen()
	{
	}

	@Override
	protected void showPreviousScreen()
	{
	}

	@Override
	void updateTask()
	{
		Log.d("BMS", "Update Charts");
		// Skips calls that arrive while paused, when the database has been closed.
		if (mDatabase == null)
		{
			Log.d("BMS", "Update Charts - null");
			return;
		}
		for (final Chart c : mCharts)
		{
			Log.d("BMS", "Update Charts: Locked: " + mDatabase.isDbLockedByCurrentThread() + " inTransaction: " + mDatabase.inTransaction() + " isOpen: " + mDatabase.isOpen());
			c.update(mDatabase);
			c.invalidate();
		}
		Log.d("BMS", "Update Charts - done");
	}
}
