/*
 * Writes protocol log lines through a cipher stream into their own directory with the .es
 * extension, and reuses the parent's daily file switch, throttling and lifecycle. The cipher is
 * set up in the constructor, so it exists before initialize opens a file through createStream.
 * Each line also carries the device identifier.
 */
package com.jalriro.dashboard.protocol;

import com.jalriro.dashboard.helpers.Const;
import com.jalriro.dashboard.helpers.DeviceId;
import com.jalriro.dashboard.helpers.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.NullCipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedProtocolLogger extends ProtocolLogger {

    /** Tag for logging. */
    private static final String TAG = EncryptedProtocolLogger.class
            .getSimpleName();

    private static final String FILE_EXTENSION = ".es";

    /**
     * Used by every stream this logger opens; holds a NullCipher when setup failed.
     */
    private Cipher mCipher;
    
    public EncryptedProtocolLogger() {
        initCipher();
    }

    @Override
    protected OutputStream createStream(File logFile)
            throws FileNotFoundException {
        // The parent opens the file in append mode and the cipher wraps it; CipherOutputStream
        // writes the last partial block only when the stream is closed.
        return new CipherOutputStream(super.createStream(logFile), mCipher);
    }
    
    @Override
    protected String getDirectory() {
        return Const.ProtocolLogger.ENCRYPTED_LOG_DIRECTORY;
    }

    @Override
    protected String getFileExtension() {
        return FILE_EXTENSION;
    }

    private void initCipher() {
        try {
            mCipher = Cipher.getInstance(Const.Cipher.ALGORITHM);
            SecretKeySpec secretKeySpec = new SecretKeySpec(Const.Cipher.Keys.KEY_LOGGER, Const.Cipher.ALGORITHM);
            // Key bytes and algorithm both come from Const.Cipher; if any of the three caught
            // errors is thrown, the return is skipped.
            mCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            return;
        } catch (NoSuchAlgorithmException e) {
            LogHelper.e(TAG, e);
        } catch (NoSuchPaddingException e) {
            LogHelper.e(TAG, e);
        } catch (InvalidKeyException e) {
            LogHelper.e(TAG, e);
        }
        // Passes bytes through unchanged, so logging still works, with plain output.
        mCipher = new NullCipher();
    }

    @Override
    protected void writeFormattedLine(String line) {
        try {
            // Replaces the parent method, so it does not check isLoggingEnabled and publishes
            // nothing over MQTT. The layout is local time in milliseconds, separator, device id,
            // separator, text and end of line. An IOException is only logged and the stream stays
            // open.
            mOutputStream.write(String.valueOf(
                    convertToLocalTime(mLastWriteTimeUtc)).getBytes());
            mOutputStream.write(Const.ProtocolLogger.SEPARATOR_OF_VALUES);
            mOutputStream.write(DeviceId.get().getBytes());
            mOutputStream.write(Const.ProtocolLogger.SEPARATOR_OF_VALUES);
            mOutputStream.write(line.getBytes());
            mOutputStream.write(Const.ProtocolLogger.END_OF_LINE);
            mOutputStream.flush();
        } catch (IOException e) {
            LogHelper.e(TAG, e);
        }
    }

}
