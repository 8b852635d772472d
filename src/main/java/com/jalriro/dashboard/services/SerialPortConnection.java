package com.jalriro.dashboard.services;

import android_serialport_api.SerialPort;

import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.helpers.LogHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connects to the dashboard through a serial port whose path, baud rate and flags come from the
 * app properties. open creates the port and takes its streams, read and write use them directly,
 * and close releases the streams and then the port. The port reference is guarded by a lock
 * because isConnected and the open and close calls can come from different threads.
 */
public class SerialPortConnection implements DashboardConnection {

	private static final String SERIAL_PORT_PATH = "/dev/ttyUSB0";
	private static final int BAUDRATE = 9600;

	private File mFile;
	private SerialPort mSerialPort;
	private Object mSerialPortLock = new Object();
	private InputStream mInputStream;
	private OutputStream mOutputStream;

	/**
	 * The streams are closed before the port that owns them.
	 */
	@Override
	public void close() {
		closeInputStream();
		closeOutputStream();
		closeSerialPort();
	}

	private void closeInputStream() {
		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (IOException e) {
				LogHelper.e(getClass(), e);
			}
			mInputStream = null;
		}
	}

	private void closeOutputStream() {
		if (mOutputStream != null) {
			try {
				mOutputStream.close();
			} catch (IOException e) {
				LogHelper.e(getClass(), e);
			}
			mOutputStream = null;
		}
	}

	/**
	 * The finally block clears the reference even if close throws, so isConnected reports false
	 * afterwards.
	 */
	private void closeSerialPort() {
		synchronized (mSerialPortLock) {
			if (mSerialPort != null) {
				try {
					mSerialPort.close();
				} finally {
					mSerialPort = null;
				}
			}
		}
	}

	@Override
	public String getType() {
		return "Serial port";
	}

	@Override
	public boolean isAlive() {
		return mFile != null && mFile.exists();
	}

	@Override
	public boolean isConnected() {
		synchronized (mSerialPortLock) {
			return mSerialPort != null;
		}
	}

	@Override
	public void open() throws Exception {
		mFile = new File(App.getProperties().getSerialPortPath());
		synchronized (mSerialPortLock) {
			mSerialPort = new SerialPort(mFile, App.getProperties().getSerialPortBaudrate(), App.getProperties().getSerialPortFlags());
		}
		mInputStream = mSerialPort.getInputStream();
		mOutputStream = mSerialPort.getOutputStream();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return mInputStream.read(buffer);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		mOutputStream.write(buffer);
	}

}
