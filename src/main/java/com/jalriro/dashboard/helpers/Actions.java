/*
 * Holds two package-qualified action string constants shared across the app.
 */
package com.jalriro.dashboard.helpers;

public class Actions {
	public static final String SEND_DATA = "com.jalriro.dashboard.sendData";
	public static final String START_DATA_EXCHANGE_SERVICE = "com.jalriro.dashboard.startDataExchangeService";
}
