package com.jalriro.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPausedSystemClock;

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
			// A connection already bound gets true and no new callback, as if the bind had
			// happened again.
			return shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection)
					|| super.bindService(service, connection, flags);
		}
	}

	/**
	 * SystemClock.sleep waits for real, and keeps an interrupt for after the wait.
	 */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			long end = System.currentTimeMillis() + millis;
			boolean interrupted = false;
			// Loops because Thread.sleep ends early on an interrupt; the time left is taken again
			// from the clock.
			for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
				try {
					Thread.sleep(left);
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				// The flag is set again so the caller still sees the interrupt after the full
				// wait.
				Thread.currentThread().interrupt();
			}
		}
	}
}
