/*
 * Bound service that holds the current cell-voltage and connection states, pushes every change to
 * its listeners and plays a warning or danger sound. Clients bind, reach the service through
 * AlarmBinder and add a listener, which hears both states at once and then each later change.
 * Setting Active arms a timer on the main looper that drops the state to Inactive unless another
 * Active comes first. Each state is compared and stored under the service lock; listener calls and
 * sounds run after the lock is released.
 */
package com.jalriro.dashboard.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jalriro.dashboard.R;
import com.jalriro.dashboard.helpers.Const;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the cell voltage and connection states, tells them to its listeners and sounds the alarms.
 */
public class AlarmService extends Service {

	public interface AlaramListener {
		void OnCellVoltateStateChanged(CellVoltageState newState);

		void OnConnectionStateChanged(ConnectionState newState);
	}

	/**
	 * Each state carries the LED drawable level and the message resource that screens show for it.
	 */
	public enum CellVoltageState {
		Normal(Const.Led.GREEN, R.string.alarm_msg_empty),
		Warning(Const.Led.YELLOW, R.string.alarm_msg_cell_voltage_warning),
		Danger(Const.Led.RED, R.string.alarm_msg_cell_voltage_danger);

		private final int mLedImageLevel;
		private final int mMessageId;

		CellVoltageState(int ledImageLevel, int messageId) {
			mLedImageLevel = ledImageLevel;
			mMessageId = messageId;
		}

		public int getLedImageLevel() {
			return mLedImageLevel;
		}

		public int getMessageId() {
			return mMessageId;
		}
	}

	public enum ConnectionState {
		Active(Const.Led.GREEN), Inactive(Const.Led.GREY), Closed(Const.Led.RED);

		private final int mLedImageLevel;

		ConnectionState(int ledImageLevel) {
			mLedImageLevel = ledImageLevel;
		}

		public int getLedImageLevel() {
			return mLedImageLevel;
		}
	}

	public class AlarmBinder extends Binder {
		public AlarmService getService() {
			return AlarmService.this;
		}
	}

	private final IBinder mBinder = new AlarmBinder();
	/**
	 * A copy-on-write list lets the setters loop over a snapshot while other threads add or remove
	 * listeners, with no ConcurrentModificationException.
	 */
	private final List<AlaramListener> mListeners = new CopyOnWriteArrayList<AlaramListener>();
	/**
	 * Bound to the main looper, so mInactiveTask runs on the main thread whichever thread set the
	 * state.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private CellVoltageState mCellVoltageState = CellVoltageState.Normal;
	private ConnectionState mConnectionState = ConnectionState.Closed;
	private SoundPool mSoundPool;
	private int mWarningSoundId;
	private int mDangerSoundId;

	/**
	 * Active falls back to Inactive when no line renews it in time.
	 */
	private final Runnable mInactiveTask = new Runnable() {
		@Override
		public void run() {
			setConnectionState(ConnectionState.Inactive);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// One stream, so at most one alarm sound plays at a time.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
		mWarningSoundId = mSoundPool.load(this, R.raw.alert_warning, 1);
		mDangerSoundId = mSoundPool.load(this, R.raw.alert_danger, 1);
	}

	@Override
	public void onDestroy() {
		// Pending timeouts are dropped first so none runs after the sound pool is released.
		mHandler.removeCallbacks(mInactiveTask);
		mSoundPool.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The new listener hears the current states at once.
	 */
	public void addAlarmListener(AlaramListener listener) {
		mListeners.add(listener);
		listener.OnCellVoltateStateChanged(mCellVoltageState);
		listener.OnConnectionStateChanged(mConnectionState);
	}

	public void removeAlarmListener(AlaramListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Listeners are called outside the lock: the parser, which is one of them, calls back into
	 * this service while it holds its own lock.
	 */
	public void setConnectionState(ConnectionState state) {
		// Every call cancels the pending timeout and an Active call re-arms it, even when the
		// state does not change; Active calls arriving within the interval therefore keep the
		// state Active, and any other state stops the countdown.
		mHandler.removeCallbacks(mInactiveTask);
		if (state == ConnectionState.Active) {
			mHandler.postDelayed(mInactiveTask, Const.AlarmService.CONNECTION_STATE_INACTIVE_INTERVAL);
		}
		synchronized (this) {
			// Repeated states return here, so listeners hear only real changes.
			if (state == mConnectionState) {
				return;
			}
			mConnectionState = state;
		}
		for (AlaramListener listener : mListeners) {
			listener.OnConnectionStateChanged(state);
		}
	}

	public void setCellVoltagetState(CellVoltageState state) {
		synchronized (this) {
			if (state == mCellVoltageState) {
				return;
			}
			mCellVoltageState = state;
		}
		for (AlaramListener listener : mListeners) {
			listener.OnCellVoltateStateChanged(state);
		}
		// Sounds follow only a real change: Normal to Warning plays the warning sound once, a
		// second Warning plays nothing, and Normal plays none.
		if (state == CellVoltageState.Warning) {
			// Full volume on both channels, priority 1, no loop, normal rate.
			mSoundPool.play(mWarningSoundId, 1, 1, 1, 0, 1);
		} else if (state == CellVoltageState.Danger) {
			mSoundPool.play(mDangerSoundId, 1, 1, 1, 0, 1);
		}
	}
}
