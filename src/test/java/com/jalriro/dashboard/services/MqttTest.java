/*
 * Checks the service's MQTT link in both directions through an in-memory Moquette broker on a free
 * loopback port, with a Paho client named peer on the other side. The peer either subscribes to
 * the lines that the service publishes or publishes lines for the service to show. setUp starts
 * the broker and the peer and stores the endpoint and credentials in the settings before it
 * creates Host.
 */
package com.jalriro.dashboard.services;

import static com.jalriro.dashboard.Host.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalriro.dashboard.Host;
import com.jalriro.dashboard.app.App;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Both ways over a real broker on 127.0.0.1, which the settings' MQTT endpoint points at.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
	/**
	 * Concurrent because the listener fills it on Paho's callback thread while the test thread
	 * polls it; each topic keeps only its latest payload.
	 */
	private final Map<String, String> mReceived = new ConcurrentHashMap<String, String>();
	private Server mBroker;
	private MqttClient mPeer;
	private Host mHost;

	@Before
	public void setUp() throws Exception {
		// Port 0 finds a free port, which is closed again before the broker starts, so that the
		// broker can bind it.
		ServerSocket socket = new ServerSocket(0);
		String endpoint = "tcp://127.0.0.1:" + socket.getLocalPort();
		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		config.setProperty("port", String.valueOf(socket.getLocalPort()));
		config.setProperty("persistence_enabled", "false");
		config.setProperty("allow_anonymous", "true");
		socket.close();
		mBroker = new Server();
		mBroker.startServer(new MemoryConfig(config));
		mPeer = new MqttClient(endpoint, "peer", new MemoryPersistence());
		mPeer.connect();

		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("mqttEndpoint", endpoint).commit();
		App.getSettings().setMqttUser("car");
		App.getSettings().setMqttPw("secret");
		mHost = new Host();
	}

	@After
	public void tearDown() throws Exception {
		mHost.stop();
		mPeer.disconnect();
		mBroker.stopServer();
	}

	@Test
	public void publishesEachLineAndLogLinesOutsideRcMode() throws Exception {
		App.getSettings().setLoggingMode(true);
		mPeer.subscribe("car/#", new IMqttMessageListener() {
			@Override
			public void messageArrived(String topic, MqttMessage message) {
				mReceived.put(topic, new String(message.getPayload()));
			}
		});
		mHost.startDataExchange();
		assertTrue(Host.turnUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mReceived.containsKey("car/RawData/") && mReceived.containsKey("car/LogLine/");
			}
		}));
		// The raw line must start with an R field of either sign and K and M fields with a plus,
		// each of four digits, then E, S, T and Z fields, and end in CR LF.
		assertTrue(mReceived.get("car/RawData/").matches("R[-+]\\d{4};K\\+\\d{4};M\\+\\d{4};E.*;S.*;T.*;Z.*;\r\n"));
		assertTrue(mReceived.get("car/LogLine/").matches("\\d+:.*\r\n"));
	}

	@Test
	public void rcModeShowsTheLinesArrivingOnRawData() throws Exception {
		Host.setProperty("connection.mode", "rc");
		mHost.startDataExchange();
		for (final String[] line : new String[][] { { "S-0420;", "-42.0 A" }, { "S+0100;", "10.0 A" } }) {
			assertTrue(Host.turnUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					// A QoS 0 message that is not retained is lost if the service has not
					// subscribed yet, so the line is published again on each poll until value 1
					// shows it.
					mPeer.publish("car/RawData/", (line[0] + "\r\n").getBytes(), 0, false);
					return line[1].equals(value(1));
				}
			}));
			// The value must still be the same a second later, so no other line has overwritten
			// it.
			Host.turn(1000);
			assertEquals(line[1], value(1));
		}
	}
}
