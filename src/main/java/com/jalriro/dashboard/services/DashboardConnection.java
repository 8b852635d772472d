package com.jalriro.dashboard.services;

import java.io.IOException;

/**
 * A source of protocol lines that DataExchangeService reads, chosen by connection.mode.
 */
public interface DashboardConnection {
	String getType();

	/**
	 * open may throw anything; read and write report failures as IOException.
	 */
	void open() throws Exception;

	void close();

	boolean isConnected();

	boolean isAlive();

	int read(byte[] buffer) throws IOException;

	void write(byte[] buffer) throws IOException;
}
