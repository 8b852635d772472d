package com.jalriro.dashboard.services;

import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.helpers.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Connects to the dashboard over a TCP socket whose host and port come from the app properties.
 * open connects and takes the socket streams. Any read or write failure closes everything, which
 * makes isConnected false so that the control thread reopens the connection.
 */
public class TcpConnection implements DashboardConnection {

	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private Socket mSocket;

	@Override
	public void close() {
		closeOutputStream();
		closeInputStream();
		closeSocket();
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

	private void closeSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				LogHelper.e(getClass(), e);
			}
			mSocket = null;
		}
	}

	@Override
	public String getType() {
		return "TCP connection";
	}

	@Override
	public boolean isAlive() {
		return isConnected();
	}

	@Override
	public boolean isConnected() {
		// The null check matters because close clears mSocket, which is what turns this false
		// after a failure.
		return mSocket != null && mSocket.isConnected();
	}

	@Override
	public void open() throws Exception {
		InetAddress inetAddress = InetAddress.getByName(App.getProperties().getTcpIp());
		mSocket = new Socket(inetAddress, App.getProperties().getTcpPort());
		mInputStream = mSocket.getInputStream();
		mOutputStream = mSocket.getOutputStream();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int bufferLength = 0;
		try {
			bufferLength = mInputStream.read(buffer);
			// End of stream (-1) is turned into an IOException so that the read thread stops and
			// the connection is closed in the same way as for other errors.
			if (bufferLength < 0) {
				throw new IOException("Closed by the peer");
			}
		} catch (IOException e) {
			close();
			throw e;
		}
		return bufferLength;
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		// A failed write closes the connection before the error reaches sendDataToConnection, so
		// the control thread reopens it on its next tick.
		try {
			mOutputStream.write(buffer);
		} catch (IOException e) {
			close();
			throw e;
		}
	}

}
