/*
 * Checks that the app's launch intent opens the login screen inside the app's own AppInstance
 * application. It also checks that the login screen has phone and password fields and enters, then
 * leaves, the application's list of open screens. A second test checks that the API address is
 * taken from the reward.api system property when it is set, and from a built-in address otherwise.
 */
package com.norvotor.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.norvotor.cons.Constants;

import org.junit.Test;

/** The app starts as the manifest declares it and shows its launcher screen (also the README's start command). */
public class AppStartTest extends AppTestCase {

	@Test
	public void launcherOpensLoginScreen() throws Exception {
		// The package manager builds this intent from the manifest's launcher entry; null would
		// mean no launcher activity is declared.
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		assertNotNull(launch);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		assertEquals(LoginActivity.class, launcher);
		assertEquals(AppInstance.class, context().getClass());
		Activity screen = start(launcher, launch);
		assertNotNull((EditText) screen.findViewById(R.id.et_phone));
		assertNotNull((EditText) screen.findViewById(R.id.et_pwd));
		// Reads AppInstance's private activityList by reflection; the started screen must be in
		// it, so screens add themselves during setup.
		java.util.List<?> open = org.robolectric.util.ReflectionHelpers.getField(AppInstance.getInstance(), "activityList");
		assertTrue(open.contains(screen));
		// A second login screen runs its full lifecycle; after destroy only the first screen may
		// remain, so the list size must be exactly 1.
		org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().pause().stop().destroy();
		assertEquals("a closed screen leaves the app's list", 1, open.size());
		System.out.println("API stand-in: " + server.baseUrl() + "/api/api.php");
		// Prints the API address and a dump of the screen's views, for reading in the test output.
		System.out.println("Launcher screen " + launcher.getSimpleName() + ":\n" + dump(screen.getWindow().getDecorView(), "  "));
	}

	@Test
	public void apiAddressIsTheSettingWhenSetAndTheGivenAddressOtherwise() throws Exception {
		// With the property set for tests, API_URL is the local server's base address plus
		// /api/api.php.
		assertEquals(server.baseUrl() + "/api/api.php", Constants.API_URL);
		// clearProperty returns the old value, which finally restores so later tests still find
		// the server port.
		String setting = System.clearProperty("reward.api");
		try {
			ClassLoader app = Constants.class.getClassLoader();
			byte[] bytes = app.getResourceAsStream("com/norvotor/cons/Constants.class").readAllBytes();
			// A fresh child loader defines Constants from its bytes instead of delegating, so a
			// new copy's static initializer runs with the property absent.
			Class<?> unset = new ClassLoader(app) {
				Class<?> load() {
					return defineClass(Constants.class.getName(), bytes, 0, bytes.length);
				}
			}.load();
			assertEquals("http://203.0.113.10/api/api.php", unset.getField("API_URL").get(null));
		} finally {
			System.setProperty("reward.api", setting);
		}
	}
}
