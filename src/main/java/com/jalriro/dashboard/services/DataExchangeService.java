/*
 * Keeps a link to the dashboard open, turns the bytes it receives into protocol lines, and feeds
 * each line to the parser, the protocol log and the battery notification. A control thread checks
 * the connection once a second, reopens it when needed and then starts a read thread. The read
 * thread blocks on the connection and passes each chunk to onDataReceived, which splits the data
 * into lines. A static instance lets sendData write commands from anywhere while the service runs.
 * A bound AlarmService receives the connection state and reports changes back through a listener
 * that updates the connection notification.
 */
package com.jalriro.dashboard.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.jalriro.dashboard.R;
import com.jalriro.dashboard.activities.MainActivity;
import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.helpers.Const;
import com.jalriro.dashboard.helpers.CursorHelper;
import com.jalriro.dashboard.helpers.LogHelper;
import com.jalriro.dashboard.protocol.ProtocolLogger;
import com.jalriro.dashboard.protocol.ProtocolParser;
import com.jalriro.dashboard.provider.DatabaseHelper;
import com.jalriro.dashboard.provider.Tables;
import com.jalriro.dashboard.services.AlarmService.AlarmBinder;
import com.jalriro.dashboard.services.AlarmService.AlaramListener;
import com.jalriro.dashboard.services.AlarmService.ConnectionState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DataExchangeService extends Service {

	/**
	 * Used both to decode received bytes and to encode outgoing commands, so each byte maps to one
	 * character.
	 */
	public static final String CHARSET_ASCII = "US-ASCII";

	private static final String TAG = DataExchangeService.class.getSimpleName();

	private static final int NOTIFICAITON_CONNECTION_STATE = 101;
	private static final int NOTIFICAITON_BATTERY = 102;
	private static final int RAW_DATA_CAPACITY = 1024;
	/**
	 * Number of characters dropped after each extracted line so that the separator does not start
	 * the next line.
	 */
	private static final int PROTOCOL_LINE_SEPARATOR_LENGTH = Const.Protocol.LINE_SEPARATOR.length();
	/**
	 * Selects the single simple_value row that holds the battery percentage.
	 */
	private static final String BATTERY_PERCENT_WHERE = "value_id=" + Integer.toString(Const.ValuesIds.BATTERY_PERCENT);
	/**
	 * Returned by getBatteryPercent when there is no row or its value has no digits.
	 */
	private static int BATTERY_PERCENT_UNKNOWN = -1;

	/**
	 * Set at the end of onCreate and cleared in onDestroy; isRunning and sendData depend on it.
	 */
	private static DataExchangeService sInstance;
	/**
	 * Chosen once in initialize and then shared by the control thread, the read thread and
	 * sendData callers.
	 */
	public DashboardConnection mDashboardConnection;
	private Thread mControllConnectionThread;
	private Thread mReadThread;
	/**
	 * Holds an incomplete trailing line between reads; only the read thread appends to it and
	 * deletes from it.
	 */
	private StringBuilder mRawData;
	private SQLiteDatabase mDatabase;
	private ProtocolParser mProtocolParser;
	private ProtocolLogger mProtocolLogger;
	private Object mReadThreadLock = new Object();
	private Object mControllConnectionThreadLock = new Object();
	private int mLinesToSkip;
	private int mSkipedLines;
	private AlarmService mAlarmService;
	private AlarmServiceConnection mAlarmServiceConnection;
	/**
	 * The last state is kept so that an AlarmService bound later can be given the current state in
	 * onServiceConnected.
	 */
	private AlarmService.ConnectionState mConnectionState;

	public static boolean isRunning() {
		return sInstance != null;
	}

	/**
	 * Send command to dashboard
	 * @param s - command
	 */
	public static void sendData(String s) {
		// Calls made before onCreate finishes or after onDestroy are only logged, never thrown.
		if (sInstance == null) {
			LogHelper.e(DataExchangeService.class, "Error during send data. There is no instance of running service.");
		} else {
			sInstance.sendDataToConnection(s);
		}
	}

	/**
	 * AlarmService is started as well as bound, so its lifetime does not end when this service
	 * unbinds.
	 */
	private void bindAlarmService() {
		mAlarmServiceConnection = new AlarmServiceConnection();
		Intent i = new Intent(this, AlarmService.class);
		startService(i);
		bindService(i, mAlarmServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Any connection mode without a case here leaves the result null; the Rc mode uses MQTT.
	 */
	private DashboardConnection createDashboardConnection() {
		DashboardConnection connection = null;
		switch (App.getProperties().getConnectionMode()) {
		case Bt:
			connection = new BluetoothConnection();
			break;

		case Serial:
			connection = new SerialPortConnection();
			break;

		case Tcp:
			connection = new TcpConnection();
			break;

		case Rc:
			Log.d(TAG, "MqttConnection Client");
			connection = new MqttConnection();
			break;

		case Test:
			Log.d(TAG, "TestConnection");
			connection = new TestConnection();
			break;
		}
		return connection;
	}

	private Thread createReadThread() {
		return new ReadThread();
	}

	/**
	 * Non-digit characters are stripped before parsing, e.g. "87 %" becomes "87" and gives 87,
	 * while a value with no digits becomes "" and gives BATTERY_PERCENT_UNKNOWN.
	 */
	private int getBatteryPercent() {
		int batteryPercent = BATTERY_PERCENT_UNKNOWN;
		Cursor cursor = mDatabase.query("simple_value", Tables.Value.ALL_COLUMNS, BATTERY_PERCENT_WHERE, null, null, null, null);
		if (cursor.moveToFirst()) {
			String dbValue = CursorHelper.getString(cursor, "value");
			dbValue = dbValue.replaceAll("\\D", "");
			try {
				batteryPercent = Integer.valueOf(dbValue);
			} catch (NumberFormatException e) {
				// nothing to do
			}
		}
		cursor.close();
		return batteryPercent;
	}

	/**
	 * Each icon covers one band of ten, e.g. 73 is not above 79 but is above 69 and gets
	 * ic_battery_070; anything up to 9, including the unknown value -1, keeps ic_battery_000.
	 */
	private int getNotificaitonBatteryIcon() {
		int batteryPercent = getBatteryPercent();
		int icon = R.drawable.ic_battery_000;

		if (batteryPercent > 99) {
			icon = R.drawable.ic_battery_100;
		} else if (batteryPercent > 89) {
			icon = R.drawable.ic_battery_090;
		} else if (batteryPercent > 79) {
			icon = R.drawable.ic_battery_080;
		} else if (batteryPercent > 69) {
			icon = R.drawable.ic_battery_070;
		} else if (batteryPercent > 59) {
			icon = R.drawable.ic_battery_060;
		} else if (batteryPercent > 49) {
			icon = R.drawable.ic_battery_050;
		} else if (batteryPercent > 39) {
			icon = R.drawable.ic_battery_040;
		} else if (batteryPercent > 29) {
			icon = R.drawable.ic_battery_030;
		} else if (batteryPercent > 19) {
			icon = R.drawable.ic_battery_020;
		} else if (batteryPercent > 9) {
			icon = R.drawable.ic_battery_010;
		}
		return icon;
	}

	/**
	 * The order matters: the parser needs the open database, and the control thread starts last
	 * because it immediately uses the connection, buffer, parser and logger.
	 */
	private void initialize() {
		mDashboardConnection = createDashboardConnection();
		mRawData = new StringBuilder(RAW_DATA_CAPACITY);

		mDatabase = new DatabaseHelper(this).getWritableDatabase();

		mProtocolParser = new ProtocolParser();
		mProtocolParser.initialize(this, mDatabase);

		mLinesToSkip = App.getProperties().getPasrerSkipLines();
		mSkipedLines = 0;

		mProtocolLogger = new ProtocolLogger();
		mProtocolLogger.initialize(this);

		startConnectionThread();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogHelper.d(TAG, "Service created");
		initialize();
		bindAlarmService();
		// The instance is published only after initialization and the AlarmService bind, so
		// sendData never reaches half-built fields.
		sInstance = this;
	}

	/**
	 * Runs on the read thread. Complete lines are removed from the front of the buffer one by one.
	 * For example, a chunk "A<sep>B" handles "A" and keeps "B" until a later chunk brings its
	 * separator.
	 */
	public void onDataReceived(byte[] buffer, int length) {
		try {
			String data = new String(buffer, 0, length, CHARSET_ASCII);
			mRawData.append(data);
			int lineEnd;
			while ((lineEnd = mRawData.indexOf(Const.Protocol.LINE_SEPARATOR)) != -1) {
				String protocolLine = mRawData.substring(0, lineEnd);
				onProtocolLineReceived(protocolLine);
				mRawData.delete(0, lineEnd + PROTOCOL_LINE_SEPARATOR_LENGTH);
			}
		} catch (UnsupportedEncodingException e) {
			LogHelper.e(TAG, e);
		}
	}

	@Override
	public void onDestroy() {
		LogHelper.d(TAG, "Service destroyed");
		removeNotifications();
		stopConnectionThread();
		stopReadThread();
		mProtocolParser.stop(this);
		if (mDatabase != null) {
			mDatabase.close();
		}
		if (mProtocolLogger != null) {
			mProtocolLogger.close(this);
		}
		if (mDashboardConnection != null) {
			mDashboardConnection.close();
		}
		// Listeners are removed while the AlarmService is still bound; unbinding follows.
		if (mAlarmService != null) {
			mAlarmService.removeAlarmListener(mAlarmServiceListener);
			mAlarmService.removeAlarmListener(mProtocolParser);
		}
		unbindService(mAlarmServiceConnection);
		sInstance = null;
		super.onDestroy();
	}

	/**
	 * Every received line, including skipped ones, marks the connection Active.
	 */
	private void onProtocolLineReceived(String protocolLine) {
		setConnectionState(ConnectionState.Active);

		// With mLinesToSkip set to 2, the counter goes 0→1 and 1→2 while skipping, then resets to
		// 0 and the third line is parsed, so one line in three is parsed.
		if (mLinesToSkip > 0) {
			if (mSkipedLines < mLinesToSkip) {
				mSkipedLines++;
				return;
			} else {
				mSkipedLines = 0;
			}
		}

		mProtocolParser.parseLine(protocolLine);
		// The parser's calculated values are prepended, so the logged line carries them ahead of
		// the raw protocol text.
		String extendedProtocolLine = mProtocolParser.getCalculatedValuesLine() + protocolLine;
		mProtocolLogger.writeProtocolLine(extendedProtocolLine);
		updateNotificationBattery();
	}

	private void removeNotifications() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICAITON_CONNECTION_STATE);
		notificationManager.cancel(NOTIFICAITON_BATTERY);
	}

	/**
	 * Runs on the caller's thread; write failures are logged and recorded in the protocol log
	 * instead of being thrown back to sendData.
	 */
	private void sendDataToConnection(String s) {
		if (mDashboardConnection == null) {
			LogHelper.e(getClass(), "Error during send data. Connection is null");
		} else {
			try {
				byte[] data = s.getBytes(CHARSET_ASCII);
				mDashboardConnection.write(data);
			} catch (Exception e) {
				LogHelper.e(getClass(), e);
				String errorMessage = "Got error during write to" + mDashboardConnection.getType() + ". " + e.getMessage();
				mProtocolLogger.writeLine(errorMessage);
			}
		}
	}

	/**
	 * Synchronized because both the control thread and the read thread change the state; without a
	 * bound AlarmService the value is only stored.
	 */
	private synchronized void setConnectionState(ConnectionState connectionState) {
		mConnectionState = connectionState;
		if (mAlarmService != null) {
			mAlarmService.setConnectionState(connectionState);
		}
	}

	private void startConnectionThread() {
		// Stopping any existing control thread first ensures that only one polls the connection.
		stopConnectionThread();
		synchronized (mControllConnectionThreadLock) {
			setConnectionState(ConnectionState.Closed);
			mControllConnectionThread = new ControllConnectionThread();
			mControllConnectionThread.start();
		}
	}

	private void startReadThread() {
		// Called from the control thread after each successful open, so an old reader is joined
		// before a new one reads the same connection.
		stopReadThread();
		synchronized (mReadThreadLock) {
			mReadThread = createReadThread();
			mReadThread.start();
		}
	}

	private void stopConnectionThread() {
		synchronized (mControllConnectionThreadLock) {
			if (mControllConnectionThread != null) {
				// The interrupt wakes the control thread from its sleep, and join waits until it
				// has left its loop.
				mControllConnectionThread.interrupt();
				try {
					mControllConnectionThread.join();
				} catch (InterruptedException e) {
					// nothing to do
				}
				mControllConnectionThread = null;
			}
		}
	}

	private void stopReadThread() {
		synchronized (mReadThreadLock) {
			if (mReadThread != null) {
				mReadThread.interrupt();
				try {
					mReadThread.join();
				} catch (InterruptedException e) {
					// the control thread, stopped while it waits here, has to see it in its loop
					Thread.currentThread().interrupt();
				}
				mReadThread = null;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateNotificationBattery() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String message = getString(R.string.notification_battery);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.ic_battery_000, message, when);
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, message, null, contentIntent);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.icon = getNotificaitonBatteryIcon();
		notificationManager.notify(NOTIFICAITON_BATTERY, notification);
	}

	@SuppressWarnings("deprecation")
	private void updateNotificationConnectionState(ConnectionState connectionState) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String message = getString(R.string.notification_connection_state);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.notification_led_grey, message, when);
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, message, null, contentIntent);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// Closed and any other state show red, so an unexpected state never looks healthy.
		switch (connectionState) {
		case Active:
			notification.icon = R.drawable.notification_led_green;
			break;
		case Inactive:
			notification.icon = R.drawable.notification_led_grey;
			break;
		case Closed:
		default:
			notification.icon = R.drawable.notification_led_red;
			break;
		}
		notificationManager.notify(NOTIFICAITON_CONNECTION_STATE, notification);
	}

	/**
	 * On connect, this registers the listener, hands the AlarmService to the parser and pushes the
	 * stored state; on disconnect it clears both references, so setConnectionState only stores the
	 * state.
	 */
	private final class AlarmServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mAlarmService = ((AlarmBinder) service).getService();
			mAlarmService.addAlarmListener(mAlarmServiceListener);
			mProtocolParser.setAlarmService(mAlarmService);
			mAlarmService.setConnectionState(mConnectionState);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mAlarmService = null;
			mProtocolParser.setAlarmService(null);
		}

	}
	
	/**
	 * Handle status changing
	 */
	public AlaramListener mAlarmServiceListener = new AlaramListener() {

		@Override
		public void OnCellVoltateStateChanged(AlarmService.CellVoltageState newState) {
			// nothing to do
		}

		// The connection notification changes only through this AlarmService callback, not
		// directly from setConnectionState.
		@Override
		public void OnConnectionStateChanged(ConnectionState newState) {
			updateNotificationConnectionState(newState);
		}

	};

	/**
	 * Reads until it is interrupted or a read throws; an IOException ends the thread and leaves
	 * reconnection to the control thread.
	 */
	private class ReadThread extends Thread {

		private final String TAG = DataExchangeService.TAG + ":" + ReadThread.class.getSimpleName();

		@Override
		public void run() {
			super.run();
			String message = mDashboardConnection.getType() + " reading was started";
			LogHelper.d(TAG, message);
			mProtocolLogger.writeLine(message);

			// The buffer is reused for every read; onDataReceived decodes it into a new String
			// before the next read overwrites it.
			byte[] buffer = new byte[1000];

			while (!isInterrupted()) {
				try {
					int availableLength = mDashboardConnection.read(buffer);
					// Zero-length reads, such as the MQTT connection's idle polls, are ignored.
					if (availableLength > 0) {
						onDataReceived(buffer, availableLength);
					}
				} catch (IOException e) {
					LogHelper.e(TAG, e);
					mProtocolLogger.writeLine("Got error during reading from " + mDashboardConnection.getType());
					break;
				}
			}

			message = mDashboardConnection.getType() + " reading was finished.";
			LogHelper.d(TAG, message);
			mProtocolLogger.writeLine(message);
		}

	}

	private final class ControllConnectionThread extends Thread {

		private static final long INTERVAL = 1000;

		private final String TAG = DataExchangeService.TAG + ":" + ControllConnectionThread.class.getSimpleName();

		/**
		 * First, a connection that reports connected but not alive is dropped together with its
		 * reader; then a closed connection is opened, marked Inactive until the first line
		 * arrives, and given a new reader. An exception from open is logged, the state stays
		 * Closed, and the attempt repeats on the next tick.
		 */
		private void reopenIfNeed() {
			try {
				if (mDashboardConnection != null && mDashboardConnection.isConnected() && !mDashboardConnection.isAlive()) {
					LogHelper.d(TAG, mDashboardConnection.getType() + " was disconnected.");
					stopReadThread();
					mDashboardConnection.close();
				}
				if (!mDashboardConnection.isConnected()) {
					setConnectionState(ConnectionState.Closed);
					mDashboardConnection.open();
					LogHelper.d(TAG, mDashboardConnection.getType() + " was connected.");
					setConnectionState(ConnectionState.Inactive);
					startReadThread();
				}
			} catch (Exception e) {
				LogHelper.e(TAG, e);
			}
		}

		@Override
		public void run() {
			// The loop ends either when the interrupt flag is seen here or when the interrupt
			// arrives during the sleep.
			while (!interrupted()) {
				reopenIfNeed();
				try {
					Thread.sleep(INTERVAL);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

	}

}
