package com.jalriro.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.services.AlarmService;
import com.jalriro.dashboard.services.DataExchangeService;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The part of Android that Robolectric leaves to its host: creates the services that the app
 * starts, hands the binders of the app's own services to its bindService calls and turns the main
 * looper in real time.
 */
public final class Host {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final List<ServiceController<? extends Service>> mServices = new ArrayList<ServiceController<? extends Service>>();
	public final AlarmService alarmService;
	private Socket mBoard;

	/**
	 * Creates AlarmService and MqttService, whose binders then answer the app's bind calls.
	 */
	public Host() {
		// Unbinding does not disconnect on Android
		shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
		alarmService = bind(AlarmService.class);
		bind(MqttService.class);
	}

	private <T extends Service> T bind(Class<T> serviceClass) {
		Intent intent = new Intent().setClassName(mApp, serviceClass.getName());
		// Only created, never started: the app reaches it through its binder, and stop() destroys
		// it.
		ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
		mServices.add(controller);
		// Binds for this intent's component are answered with this binder.
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				controller.get().onBind(intent));
		return controller.get();
	}

	/**
	 * Starts DataExchangeService as MainActivity does.
	 */
	public DataExchangeService startDataExchange() {
		mApp.startService(new Intent(mApp, DataExchangeService.class));
		return startServices();
	}

	/**
	 * Starts DataExchangeService in tcp mode and gives the board's end of its connection, which
	 * stop() closes; no second connection is taken.
	 */
	public OutputStream startWithBoard() throws IOException {
		// Port 0 picks a free port; backlog 1 as only one connection is taken, and only on
		// loopback.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// accept gives up with SocketTimeoutException after 20 s if the service never connects.
		server.setSoTimeout(20000);
		setProperty("connection.mode", "tcp");
		setProperty("tcp.port", String.valueOf(server.getLocalPort()));
		startDataExchange();
		// Blocks until the service connects, so the board's stream is ready when this returns.
		mBoard = server.accept();
		// Closing the listener after one accept refuses any reconnect of the service.
		server.close();
		return mBoard.getOutputStream();
	}

	/**
	 * The value of the given id that the provider serves.
	 */
	public static String value(int id) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.withAppendedPath(Dashboard.Values.CONTENT_URI, String.valueOf(id)), null, null, null, null);
		// null when the provider has no row for the id.
		String value = cursor.moveToFirst() ? cursor.getString(1) : null;
		cursor.close();
		return value;
	}

	/**
	 * Runs the main looper until the provider serves the value, for at most 60 s.
	 */
	public static boolean turnUntilValue(final int id, final String value) throws Exception {
		return turnUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// value.equals, so a row not there yet (null) reads as not yet.
				return value.equals(value(id));
			}
		});
	}

	/**
	 * Creates the DataExchangeService that the app asked to start, as Android would.
	 */
	public DataExchangeService startServices() {
		DataExchangeService service = null;
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			// A second start of a running DataExchangeService makes no second instance.
			if (DataExchangeService.class.getName().equals(intent.getComponent().getClassName())
					&& !DataExchangeService.isRunning()) {
				ServiceController<DataExchangeService> controller = Robolectric.buildService(DataExchangeService.class, intent).create();
				// Put first so stop() destroys the data exchange before the services it binds to.
				mServices.add(0, controller);
				service = controller.get();
			}
		}
		// Lets the new service's first posts run; gives null when nothing new was started.
		turn(100);
		return service;
	}

	/**
	 * Sets a value of the App's properties, as another application.properties would.
	 */
	public static void setProperty(String key, String value) {
		((Properties) ReflectionHelpers.getField(App.getProperties(), "mProperties")).setProperty(key, value);
	}

	/**
	 * Runs the main looper for about the given real time.
	 */
	public static void turn(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			// Moves the paused looper's clock 50 ms and runs what is due, then sleeps 50 ms of
			// real time for the background threads; 1000 ms is about 20 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the turn early.
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Runs the main looper until the condition holds, for at most 60 s; gives the last answer.
	 */
	public static boolean turnUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Checked before each 100 ms turn, so a condition that holds at once costs no time.
		while (!condition.call() && System.currentTimeMillis() < end) {
			turn(100);
		}
		// Asked once more after the deadline, so a late success still counts.
		return condition.call();
	}

	/**
	 * Destroys the services, the data exchange first.
	 */
	public void stop() {
		// The board's end closes first, which ends the stream the service reads.
		if (mBoard != null) {
			try {
				mBoard.close();
			} catch (IOException e) {
				// closed
			}
		}
		for (ServiceController<? extends Service> controller : mServices) {
			controller.destroy();
		}
		// Cleared so a second stop() destroys nothing twice.
		mServices.clear();
	}
}
