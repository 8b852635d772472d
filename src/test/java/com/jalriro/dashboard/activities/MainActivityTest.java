package com.jalriro.dashboard.activities;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jalriro.dashboard.Host;
import com.jalriro.dashboard.R;
import com.jalriro.dashboard.app.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Host mHost;
	private ActivityController<MainActivity> mController;

	@Before
	public void setUp() {
		mHost = new Host();
	}

	@After
	public void tearDown() {
		mController.pause().stop().destroy();
		mHost.stop();
	}

	@Test
	public void showsTheSimulatorsValuesAndTheRemainingKm() throws Exception {
		App.getSettings().setKmPerAh(2);
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mHost.startServices();
		MainActivity activity = mController.get();
		final TextView sum = activity.findViewById(R.id.main_s2).findViewById(R.id.section_top_value);
		final TextView km = activity.findViewById(R.id.header_right_top);
		assertTrue(Host.turnUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sum.getText().toString().matches("Sum \\d+[.,]\\d\\d V") && km.getText().toString().matches("\\d+ km");
			}
		}));
	}
}
