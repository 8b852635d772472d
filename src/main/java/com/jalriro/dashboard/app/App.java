/*
 * Application subclass that, on creation, stores itself and builds the settings and properties
 * objects, exposing all three through static getters that return null until onCreate has run.
 */
package com.jalriro.dashboard.app;

import android.app.Application;

public class App extends Application {
	private static App sInstance;
	private static AppProperties sProperties;
	private static AppSettings sSettings;

	public static App getInstance() {
		return sInstance;
	}

	public static AppProperties getProperties() {
		return sProperties;
	}

	public static AppSettings getSettings() {
		return sSettings;
	}

	@Override
	public void onCreate() {
		sInstance = this;
		super.onCreate();

		sSettings = new AppSettings(this);
		sProperties = new AppProperties(this);
	}
}
