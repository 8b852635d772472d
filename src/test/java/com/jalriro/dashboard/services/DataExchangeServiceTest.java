/*
 * Drives the data exchange service through its TCP, serial and Bluetooth connection modes against
 * a fake board on the test's side: a loopback server socket, a named pipe read as the serial
 * device, and a Robolectric Bluetooth device whose socket stream the test feeds. Each test sets
 * properties, starts the service through Host, writes board lines and then waits with Host's turn
 * helpers until a shown value or a notification icon matches. tearDown stops Host and then
 * requires the service to report that it is not running, so every test must leave the service
 * stoppable.
 */
package com.jalriro.dashboard.services;

import static com.jalriro.dashboard.Host.turnUntilValue;
import static com.jalriro.dashboard.Host.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.jalriro.dashboard.Host;
import com.jalriro.dashboard.R;
import com.jalriro.dashboard.app.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DataExchangeServiceTest {
	/**
	 * Holds the FIFO of the serial test, and JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private Host mHost;

	@Before
	public void setUp() {
		mHost = new Host();
	}

	@After
	public void tearDown() {
		mHost.stop();
		// Checked after every test, including the serial test, which has already stopped Host
		// once.
		assertFalse(DataExchangeService.isRunning());
	}

	/**
	 * Robolectric's shadow of the app's notification manager, from which the test reads the
	 * notifications that the service posts, by id.
	 */
	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * True once a notification with this id is posted and carries this icon, and a notification
	 * that is not there yet counts as false.
	 */
	private static boolean turnUntilIcon(final int id, final int icon) throws Exception {
		return Host.turnUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Notification notification = notifications().getNotification(id);
				return notification != null && notification.icon == icon;
			}
		});
	}

	@Test
	public void tcpReadsTheBoardWritesCommandsAndConnectsAgain() throws Exception {
		// Port 0 takes a free port on loopback, and the service learns it through tcp.port; the
		// 20-second accept timeout makes a service that never connects fail with an exception
		// instead of hanging.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(20000);
		Host.setProperty("connection.mode", "tcp");
		Host.setProperty("tcp.port", String.valueOf(server.getLocalPort()));
		mHost.startDataExchange();
		assertTrue(DataExchangeService.isRunning());

		Socket board = server.accept();
		// E-0500 is expected to show as -50.0 Ah at value 12, a tenth of the digits with their
		// sign, and notification 102 is expected to turn to ic_battery_050.
		board.getOutputStream().write("E-0500;S+0100;Z330,330;\r\n".getBytes());
		assertTrue(turnUntilValue(12, "-50.0 Ah"));
		assertTrue(turnUntilIcon(102, R.drawable.ic_battery_050));
		assertTrue(turnUntilIcon(101, R.drawable.notification_led_green));

		DataExchangeService.sendData("C1\r\n");
		// readLine drops the CR LF, so the board must receive the command text unchanged as one
		// line.
		assertEquals("C1", new BufferedReader(new InputStreamReader(board.getInputStream())).readLine());

		// Closing the board side must make the service connect again: the second accept waits,
		// within the same timeout, for that new connection, and its E-0900 then replaces the
		// value.
		board.close();
		board = server.accept();
		board.getOutputStream().write("E-0900;\r\n".getBytes());
		assertTrue(turnUntilValue(12, "-90.0 Ah"));
		assertTrue(turnUntilIcon(102, R.drawable.ic_battery_010));

		server.close();
		board.close();
	}

	@Test
	public void linesAreSkippedAsParserSkipSaysAndSplitAtCrLf() throws Exception {
		// Four lines go out, the third split across two writes 100 ms apart; the test expects
		// value 13 to reach 2 and value 12 to end at the fourth line's -40.0 Ah, so the two halves
		// must be joined at CR LF and not read as lines of their own.
		Host.setProperty("parser.skip", "1");
		OutputStream board = mHost.startWithBoard();
		board.write("E-0100;\r\nE-0200;\r\nE-03".getBytes());
		board.flush();
		Thread.sleep(100);
		board.write("00;\r\nE-0400;\r\n".getBytes());
		assertTrue(turnUntilValue(13, "2"));
		assertEquals("-40.0 Ah", value(12));
	}

	@Test
	public void serialReadsTheDeviceAtSerialPath() throws Exception {
		final File tty = new File(mFolder.getRoot(), "tty");
		// mkfifo must be installed on the machine; the named pipe lets the test write lines that
		// the service reads as if from a device.
		assertEquals(0, new ProcessBuilder("mkfifo", tty.getPath()).start().waitFor());
		Host.setProperty("connection.mode", "serial");
		Host.setProperty("serial.path", tty.getPath());
		DataExchangeService service = mHost.startDataExchange();
		// Opens of a FIFO block until it has both a reader and a writer, so this open and the
		// service's open of the device wait for each other.
		final OutputStream board = new FileOutputStream(tty);
		// a board sends a line a second; a blocked read ends only with the next line
		Thread sender = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						board.write("Z330,340;\r\n".getBytes());
						board.flush();
						Thread.sleep(200);
					}
				} catch (Exception e) {
					// stopped
				}
			}
		};
		sender.start();
		// Z330,340 is expected to show at value 0 as 6.70 V, which is 330 + 340 = 670 in
		// hundredths.
		assertTrue(turnUntilValue(0, "Sum 6.70 V"));

		// the board goes quiet and the device goes away: the control thread waits for the reading
		// one, and the service is stopped meanwhile
		sender.interrupt();
		// The interrupt ends the sender at its next sleep, and join makes sure that no more lines
		// arrive after this point.
		sender.join();
		Thread.sleep(300);
		// Unlinking removes only the path: descriptors already open on the FIFO stay valid, so
		// this does not end the blocked read.
		assertTrue(tty.delete());
		// The field is found by its name through reflection, so renaming it in the service breaks
		// this test.
		final Thread control = ReflectionHelpers.getField(service, "mControllConnectionThread");
		assertTrue(Host.turnUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// WAITING with stopReadThread on its stack means the control thread is waiting for
				// the read thread to end, and the stop below has to get it out of that state.
				return control.getState() == Thread.State.WAITING && Arrays.toString(control.getStackTrace()).contains("stopReadThread");
			}
		}));
		final Thread test = Thread.currentThread();
		// If stop hangs, the watchdog interrupts the test thread after 5 seconds, so an
		// interruptible wait inside stop ends and the check below fails instead of the test
		// hanging.
		Thread watchdog = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(5000);
					test.interrupt();
				} catch (InterruptedException e) {
					// stopped in time
				}
			}
		};
		watchdog.start();
		mHost.stop();
		watchdog.interrupt();
		watchdog.join();
		// Clears any interrupt that the watchdog set near its deadline, so it cannot hit what
		// follows, such as tearDown's stop.
		Thread.interrupted();
		assertFalse(control.isAlive());
		board.close();
	}

	@Test
	public void bluetoothReadsTheBondedDeviceOfTheSettingsName() throws Exception {
		App.getSettings().setBtName("BMS car");
		Host.setProperty("connection.mode", "bt");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:66");
		ShadowBluetoothDevice shadowCar = Shadow.extract(car);
		shadowCar.setName("BMS car");
		shadowOf(adapter).setBondedDevices(Collections.singleton(car));
		// The test relies on the service getting this same socket from the device, because the
		// input stream of this socket is the one it feeds below.
		BluetoothSocket socket = car.createRfcommSocketToServiceRecord(null);

		mHost.startDataExchange();
		ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
		// S-0150 is expected to show at value 1 as -15.0 A.
		shadowSocket.getInputStreamFeeder().write("S-0150;\r\n".getBytes());
		assertTrue(turnUntilValue(1, "-15.0 A"));
	}
}
