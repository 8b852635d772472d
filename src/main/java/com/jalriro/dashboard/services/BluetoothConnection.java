/*
 * Implements DashboardConnection over an RFCOMM socket. open looks up the bonded device whose name
 * equals the configured Bluetooth name, connects to it and keeps its streams; read and write pass
 * through to those streams. An I/O failure in read or write closes the connection before
 * rethrowing, so isConnected then returns false and the caller can open again.
 */
package com.jalriro.dashboard.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.helpers.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Reads the bonded device whose name is the settings' Bluetooth name over the serial port profile.
 */
public class BluetoothConnection implements DashboardConnection {

	private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothSocket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;

	@Override
	public String getType() {
		return "Bluetooth";
	}

	@Override
	public void close() {
		// The streams are dropped along with the socket; a failure while closing is only logged.
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				LogHelper.e(getClass(), e);
			}
			mSocket = null;
		}
		mInputStream = null;
		mOutputStream = null;
	}

	@Override
	public boolean isAlive() {
		return isConnected();
	}

	@Override
	public boolean isConnected() {
		return mSocket != null && mSocket.isConnected();
	}

	@Override
	public void open() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// No adapter or a disabled one fails before the bonded list is read.
		if (adapter == null || !adapter.isEnabled()) {
			throw new IOException("Bluetooth is off");
		}
		String name = App.getSettings().getBtName();
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			// Comparing from the configured name means a device with a null name never matches;
			// only the first match is tried, and if connect throws, mSocket stays unset and
			// isConnected stays false.
			if (name.equals(device.getName())) {
				BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
				socket.connect();
				mSocket = socket;
				mInputStream = socket.getInputStream();
				mOutputStream = socket.getOutputStream();
				return;
			}
		}
		throw new IOException("No bonded Bluetooth device named " + name);
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		try {
			return mInputStream.read(buffer);
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		try {
			mOutputStream.write(buffer);
		} catch (IOException e) {
			close();
			throw e;
		}
	}
}
