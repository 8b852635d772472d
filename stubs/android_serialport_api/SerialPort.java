/*
 * Stand-in for SerialPort of the android_serialport_api library, whose original opens the device
 * in native code. This one opens the device file for reading and writing with plain Java streams.
 * It does not set the line speed: the baud rate and flags are taken and not applied, so the device
 * keeps the speed it has (set it beforehand, e.g. with stty).
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	private final FileInputStream mInputStream;
	private final FileOutputStream mOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws IOException {
		// IOException at once; the library tries chmod first, then throws SecurityException.
		if (!device.canRead() || !device.canWrite()) {
			throw new IOException("Can't read and write " + device);
		}
		mInputStream = new FileInputStream(device);
		mOutputStream = new FileOutputStream(device);
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public void close() {
		try {
			mInputStream.close();
			mOutputStream.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
