/*
 * Adapts an MQTT subscription, made through the Paho Android client, to the byte-reading interface
 * used by the read thread. open creates the client once from the stored settings, connects
 * asynchronously and subscribes to the user's raw-data topic when the connection succeeds.
 * Incoming messages are stored by the client callback, and read hands over the stored payload and
 * clears it. The connected flag follows the client state and the callbacks.
 */
package com.jalriro.dashboard.services;

import android.os.SystemClock;
import android.util.Log;

import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.helpers.LogHelper;

import java.io.IOException;
import java.util.UUID;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttConnection implements DashboardConnection {

	/**
	 * Cached state, refreshed by isConnected and cleared by close and connectionLost.
	 */
	private boolean mConntected = false;
	/**
	 * Written on the client callback thread and cleared by read; it holds only the most recent
	 * payload.
	 */
	private String mReceivedProtocolLine;
	MqttAndroidClient client;

	@Override
	public String getType() {
		return "Mqtt";
	}

	@Override
	public void close() {
		if (client != null && client.isConnected()) {
			try {
				client.disconnect();
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
		mConntected = false;

	}

	@Override
	public boolean isAlive() {
		return isConnected();
	}

	@Override
	public boolean isConnected() {
		boolean result = false;
		if (client != null) {
			mConntected = client.isConnected();
			result = mConntected;
		}
		return result;
	}

	/**
	 * The client is created only when both user and password are non-empty; otherwise it stays
	 * null and the result is false. Each client gets a random UUID client id with a "VCP." prefix.
	 * Because connect returns before the connection is made, the result shows the state at return
	 * time, and the subscription happens later in onSuccess.
	 */
	private boolean tryConnect() {

		if (client == null) {
			if (!"".equals(App.getSettings().getMqttUser()) && !"".equals(App.getSettings().getMqttPw())) {
				String clientId = UUID.randomUUID().toString();
				client = new MqttAndroidClient(App.getInstance().getBaseContext(), App.getSettings().getMqttEndpoint(), "VCP."+clientId);
				Log.d("MQTT","Created "+client.getClientId());
				client.setCallback(new MqttCallback() {

					@Override
					public void connectionLost(Throwable throwable) {
						Log.d("MQTT","Callback Loss");
						mConntected=false;
					}

					@Override
					public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
						mReceivedProtocolLine = new String(mqttMessage.getPayload());
						Log.d("MQTT","Callback Rx");
					}

					@Override
					public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
						// nothing
					}

				});
			}
		}

		if (client != null)
			if (!client.isConnected()) {

				try {
					MqttConnectOptions opt = new MqttConnectOptions();
					// A clean session keeps no subscription from an earlier session, which is why
					// onSuccess subscribes again after every connect.
					opt.setCleanSession(true);
					opt.setUserName(App.getSettings().getMqttUser());
					opt.setPassword(App.getSettings().getMqttPw().toCharArray());
					client.connect(opt, null, new IMqttActionListener() {

						@Override
						public void onSuccess(IMqttToken mqttToken) {
							Log.i("MQTT", "Client connected");
							try {
								// The topic is the user name followed by "/RawData/", with QoS 0.
								client.subscribe(App.getSettings().getMqttUser() + "/RawData/", 0);
							} catch (MqttException e) {
								e.printStackTrace();
							}
							Log.d("MQTT","Subscribed");

						}

						@Override
						public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
							Log.i("MQTT", "Client connection failed: " + throwable.getMessage());
						}
					});
					
				} catch (MqttException e) {
					e.printStackTrace();
				}


			}

		boolean result = false;
		if (client != null) {

			result = client.isConnected();

		}
		return result;
	}

	@Override
	public void open() {
		mConntected = tryConnect();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int markerPos = 0;
		int size = 0;
		if((mReceivedProtocolLine != null) &&(mReceivedProtocolLine.length() != 0)){
			
			size = Math.min(buffer.length, mReceivedProtocolLine.length());

			System.arraycopy(mReceivedProtocolLine.getBytes(), markerPos, buffer, 0, size);
			mReceivedProtocolLine="";
			
		} else {
			SystemClock.sleep(10);
		}
		return size;
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		String data = new String(buffer);
		LogHelper.d(getClass(), "Write data:" + data);
	}

}
