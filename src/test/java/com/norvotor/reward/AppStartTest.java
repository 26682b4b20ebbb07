package com.norvotor.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

/** The app starts as the manifest declares it and shows its launcher screen (also the README's start command). */
public class AppStartTest extends AppTestCase {

	@Test
	public void launcherOpensLoginScreen() throws Exception {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		assertNotNull(launch);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		assertEquals(LoginActivity.class, launcher);
		assertEquals(AppInstance.class, context().getClass());
		Activity screen = start(launcher, launch);
		assertNotNull((EditText) screen.findViewById(R.id.et_phone));
		assertNotNull((EditText) screen.findViewById(R.id.et_pwd));
		System.out.println("API stand-in: " + server.baseUrl() + "/api/api.php");
		System.out.println("Launcher screen " + launcher.getSimpleName() + ":\n" + dump(screen.getWindow().getDecorView(), "  "));
	}
}
