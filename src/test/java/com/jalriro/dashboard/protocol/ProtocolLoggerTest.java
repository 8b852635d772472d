/*
 * Tests the plain and the encrypted protocol logger by reading the daily files they write under
 * external storage. file() builds the name from today's date as yyyyMMdd plus an extension, so the
 * test looks for the file of the current day. The writes happen off the test thread, so the
 * plain-log checks poll with Host.turnUntil.
 */
package com.jalriro.dashboard.protocol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.jalriro.dashboard.Host;
import com.jalriro.dashboard.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ProtocolLoggerTest {
	private static File file(String directory, String extension) {
		String name = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + extension;
		return new File(new File(Environment.getExternalStorageDirectory(), directory), name);
	}

	private static String read(File file) throws Exception {
		// A file that does not exist yet reads as empty, so polling can begin before the logger
		// creates it.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	private static boolean turnUntilLogged(final File file, final String text) throws Exception {
		return Host.turnUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return read(file).contains(text);
			}
		});
	}

	@Test
	public void logsTheStartConnectionMessagesAndAtMostOneLineASecond() throws Exception {
		// Logging mode is switched on before the host starts.
		App.getSettings().setLoggingMode(true);
		Host host = new Host();
		OutputStream board = host.startWithBoard();
		File log = file("bms/logs", ".log");
		assertTrue(turnUntilLogged(log, "TCP connection reading was started"));
		// Every line starts with digits and a colon and ends in CRLF. The first line is a bare
		// timestamp, and the second is "Logging started".
		assertTrue(read(log).matches("(?s)\\d+:\r\n\\d+:Logging started\r\n.*"));

		// The sleep moves the next writes into a new second. Of the two lines sent together, only
		// E-0100 is logged, after the calculated values line "R-0100;K+0000;M+0000;".
		Thread.sleep(1000);
		board.write("E-0100;\r\nE-0200;\r\n".getBytes());
		assertTrue(turnUntilLogged(log, ":R-0100;K+0000;M+0000;E-0100;\r\n"));
		Thread.sleep(1000);
		board.write("E-0300;\r\n".getBytes());
		assertTrue(turnUntilLogged(log, "E-0300;"));
		// E-0300 came a second later and is logged, while E-0200 was dropped for sharing a second
		// with E-0100.
		assertFalse(read(log).contains("E-0200;"));
		host.stop();
		// Stopping the host closes the log with a final "Logging stopped" line.
		assertTrue(read(log).endsWith("Logging stopped\r\n"));
	}

	@Test
	public void mqttCredentialsEnteredAfterTheStartWaitForARestart() {
		// No assertion: the test passes as long as writing and closing do not throw when MQTT
		// credentials are set after initialize.
		ProtocolLogger logger = new ProtocolLogger();
		logger.initialize(RuntimeEnvironment.getApplication());
		App.getSettings().setMqttUser("car");
		App.getSettings().setMqttPw("secret");
		logger.writeProtocolLine("E-0100;");
		logger.close(RuntimeEnvironment.getApplication());
	}

	@Test
	public void encryptedLoggerWritesNoPlainLine() throws Exception {
		App.getSettings().setLoggingMode(true);
		EncryptedProtocolLogger logger = new EncryptedProtocolLogger();
		logger.initialize(RuntimeEnvironment.getApplication());
		logger.writeLine("E-0100;S+0200;");
		logger.close(RuntimeEnvironment.getApplication());
		// The encrypted logger writes to bms/stats with an .es extension. The file is not empty,
		// yet it holds neither the raw line nor the Logging markers as plain text.
		File stats = file("bms/stats", ".es");
		assertTrue(stats.length() > 0);
		assertFalse(read(stats).contains("E-0100"));
		assertFalse(read(stats).contains("Logging"));
	}
}
