package com.jalriro.dashboard.activities;

import com.jalriro.dashboard.app.App;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A screen that refreshes its views on the UI thread every update interval while it is shown.
 */
abstract public class TimerUpdateAcivitiy extends BaseActicity {
	protected Timer mTimer;

	abstract void updateTask();

	@Override
	protected void onPause() {
		mTimer.cancel();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A cancelled Timer takes no new tasks, so each resume builds a fresh one; the first
		// update runs at once.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer threads must not touch views, so updateTask is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateTask();
					}
				});
			}
		}, 0, App.getSettings().getUpdateIntervalMilliseconds());
	}
}
