/*
 * Runs the whole app under Robolectric and reports what it shows. The -D options go into the
 * settings SharedPreferences before Host and MainActivity exist, so the app reads them at start.
 * Host creates the services the activity asks for, and Host.turn runs the main looper in real time
 * while the screen's texts are printed. Each panel click only records an intent, which is then
 * built into a new activity, turned and rendered to a bitmap.
 */
package com.jalriro.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalriro.dashboard.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app with the shipped properties for -Dseconds (20 by
 * default), prints the main screen's values once a second, then opens List, Charts and Settings with
 * the panel buttons and saves a PNG of each screen under target/screens/. Settings that a user would
 * enter come as -D options: mqtt.user, mqtt.pw, mqtt.endpoint, settings.pw, km.per.ah, logging.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp")
public class Start {
	/**
	 * Each pair maps a -D option to its SharedPreferences key; an option that is not given leaves
	 * the stored preference as it is.
	 */
	private static final String[][] STRING_SETTINGS = { { "mqtt.user", "mqttUser" }, { "mqtt.pw", "mqttPw" },
			{ "mqtt.endpoint", "mqttEndpoint" }, { "settings.pw", "settingsPw" } };

	@Test
	public void start() throws Exception {
		writeSettings();
		Host host = new Host();
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.startServices();
		// The loop count is read from -Dseconds on each pass and defaults to 20.
		for (int i = 0; i < Integer.getInteger("seconds", 20); i++) {
			Host.turn(1000);
			System.out.println("main: " + texts(screen.getWindow().getDecorView(), new StringBuilder()));
		}
		save(screen, "main");
		for (int button : new int[] { R.id.button_list, R.id.button_charts, R.id.button_settings }) {
			screen.findViewById(button).performClick();
			Intent intent = shadowOf(screen).getNextStartedActivity();
			// Robolectric does not launch started activities, so the intent the click recorded is
			// resolved to its class and set up here.
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			Host.turn(3000);
			// The short class name is relative to the package, as in ".activities.ListActivity",
			// so save writes ListActivity.png.
			save(screen, intent.getComponent().getShortClassName());
		}
		host.stop();
	}

	private static void writeSettings() {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit();
		for (String[] setting : STRING_SETTINGS) {
			if (System.getProperty(setting[0]) != null) {
				editor.putString(setting[1], System.getProperty(setting[0]));
			}
		}
		if (System.getProperty("km.per.ah") != null) {
			editor.putFloat("kmPerAh", Float.parseFloat(System.getProperty("km.per.ah")));
		}
		// Boolean.getBoolean is true only for -Dlogging=true, so logging mode is always written
		// and is false by default; commit writes at once, before the app reads the file.
		editor.putBoolean("loggingMode", Boolean.getBoolean("logging")).commit();
	}

	private static StringBuilder texts(View view, StringBuilder builder) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), builder);
			}
		} else if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).length() > 0) {
			builder.append(((TextView) view).getText()).append(" | ");
		}
		return builder;
	}

	private static void save(Activity screen, String name) throws Exception {
		View root = screen.getWindow().getDecorView();
		// The root has the size laid out for the w800dp-h480dp qualifier, and native graphics mode
		// makes draw render real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", name.replace(".activities.", "") + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
