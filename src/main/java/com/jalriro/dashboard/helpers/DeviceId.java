/*
 * Derives and holds a device identifier string and checks it against an encrypted allow-list.
 * initialize must run first: it loads the stored id from settings and, only when that still equals
 * UNDEFINED_ID, builds a new one from the Wi-Fi or eth0 MAC address and saves it back. Until then
 * get and getDeviceId return UNDEFINED_ID. isAllowedDeviceId compares the current id with lines
 * decrypted from the allow-list file using the DES key from Const, unless the app properties
 * switch the check off.
 */
package com.jalriro.dashboard.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.jalriro.dashboard.app.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("SdCardPath")
public class DeviceId {

	/**
	 * UNDEFINED_ID also serves as the prefix of derived ids, so a derived id starts with it
	 * followed by a dot.
	 */
	public static final String UNDEFINED_ID = "E16.01";
	private static final String DEVICE_ID_PREFIX = UNDEFINED_ID;
	private static final String FILE_PATH_ALLOWED_IDS = "/mnt/sdcard/bms/list" +
			".es";
	private static final String TAG = DeviceId.class.getName(); 
	private static String sId = UNDEFINED_ID;
	
	public static synchronized String get() {
		return sId;
	}
	
    /**
     * Decrypts the list file with DES and returns one entry per line. Any exception is logged, and
     * the lines read before it are still returned, so a missing file yields an empty list.
     */
    private static List<String> getAllowedDeviceIds() {
        List<String> allowed = new ArrayList<String>();
        try {
            File resultFile = new File(FILE_PATH_ALLOWED_IDS);
            Cipher cipher = Cipher.getInstance(Const.Cipher.ALGORITHM);
            SecretKeySpec key = new SecretKeySpec(
                    Const.Cipher.Keys.KEY_ALLOWED_DEVICES_FILE, Const.Cipher.ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);

            InputStream stream = new CipherInputStream(
                    new FileInputStream(resultFile), cipher );

            // read decoded file
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                allowed.add(line);
            }
            bufferedReader.close();
        } catch (Exception e) {
            LogHelper.e(TAG, "Got exception during geting list of allowed ids: " + e);
        }
        return allowed;
    }

	public static String getDeviceId() {
	    return sId;
    }


	public static String getEth0MacAddress() {
		String mac = null;

		try {
			// The sysfs file holds the address as colon-separated hex; its first 17 characters are
			// six hex pairs and five colons, uppercased so the id does not vary with case. An
			// IOException leaves the result null.
			mac = loadFileAsString("/sys/class/net/eth0/address").toUpperCase(Locale.US).substring(0, 17);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return mac;
	}
	
	/**
	 * When Wi-Fi is off, it is switched on just long enough to read the MAC and then switched off
	 * again; if it cannot be enabled, the empty string is returned.
	 */
	private static String getWiFiMacAddress(Activity activity) {
		String macAddress = "";
		
		WifiManager wifiMan = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		if (wifiMan.isWifiEnabled()) {
	        WifiInfo wifiInf = wifiMan.getConnectionInfo();
	        macAddress = wifiInf.getMacAddress();
		} else if (wifiMan.setWifiEnabled(true)) {
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			macAddress = wifiInf.getMacAddress();
			wifiMan.setWifiEnabled(false);
		} else {
			LogHelper.d(TAG, "Couldn't enable Wi-Fi service.");
		}
		
		return macAddress;
	}

	public static synchronized void initialize(Activity activity, boolean useWiFiMacAddress) {
	    sId = App.getSettings().getDeviceId();

	    if (UNDEFINED_ID.equals(sId)) {
	        String mac;
	        if (useWiFiMacAddress) {
                //obtain a wi-fi address
                mac = getWiFiMacAddress(activity);
            }
            else {
                //obtain an eth0 address
                mac = getEth0MacAddress();
            }

            // A null or empty MAC leaves sId at UNDEFINED_ID and saves nothing, so the next call
            // tries again. Example: MAC 00:1A:2B:3C:4D:5E gives E16.01.00:1A:2B:3C:4D:5E.
            if (!TextUtils.isEmpty(mac)) {
                sId = DEVICE_ID_PREFIX + "." + mac;
                App.getSettings().setDeviceId(sId);
            }
        }
	}

    /**
     * The file is read and decrypted on every call. Matching ignores case, and an unreadable list
     * makes the check return false.
     */
    public static boolean isAllowedDeviceId() {
	    if (App.getProperties().isCheckDeviceId()) {
	        for (String id : getAllowedDeviceIds()) {
	            if (id.equalsIgnoreCase(sId)) return true;
            }
	        return false;
        }
	    return true;
    }
	
	/**
	 * Reads the whole file in 1024-character chunks; the caller sees any IOException, including
	 * one for a missing file.
	 */
	public static String loadFileAsString(String filePath) throws java.io.IOException{
	    StringBuffer fileData = new StringBuffer(1000);
	    BufferedReader reader = new BufferedReader(new FileReader(filePath));
	    char[] buf = new char[1024];
	    int numRead=0;
	    while((numRead=reader.read(buf)) != -1){
	        String readData = String.valueOf(buf, 0, numRead);
	        fileData.append(readData);
	    }
	    reader.close();
	    return fileData.toString();
	}	
}
