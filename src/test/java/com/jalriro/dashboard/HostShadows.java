package com.jalriro.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Where Robolectric differs from Android in what the app relies on, these do what Android does;
 * robolectric.properties puts them in every run.
 */
public final class HostShadows {
	private HostShadows() {
		// No instances
	}

	/**
	 * A ServiceConnection that is already bound gets no second onServiceConnected.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class BindOnce extends ShadowContextImpl {
		@Implementation
		@Override
		protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
			return shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection)
					|| super.bindService(service, connection, flags);
		}
	}

}
