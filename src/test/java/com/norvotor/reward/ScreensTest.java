/*
 * Opens every activity the manifest declares after a sign-up, giving each an intent with every
 * extra a screen reads, and checks that each reaches a content view. A second test checks that the
 * main screen shows three pages with the middle task tab chosen.
 */
package com.norvotor.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

/** Every declared screen opens with the extras its onCreate reads. */
public class ScreensTest extends AppTestCase {

	@Test
	public void everyDeclaredActivityOpens() throws Exception {
		signUp("13800000001", "阿一");
		ActivityInfo[] activities = context().getPackageManager()
				.getPackageInfo(context().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// The manifest declares exactly 30 activities, so adding or removing one changes this
		// count.
		assertEquals(30, activities.length);
		for (ActivityInfo info : activities) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
			Intent intent = new Intent(context(), type);
			// One intent carries every extra any screen reads, with values that let onCreate run:
			// all strings except deep, which is an int.
			intent.putExtra("type", "2").putExtra("flag", "reward").putExtra("tag", "1").putExtra("content", "")
					.putExtra("task_id", "1").putExtra("release_id", "1").putExtra("fid", "").putExtra("msg_id", "1")
					.putExtra("id", "1").putExtra("receive_ids", "").putExtra("receive_nicks", "").putExtra("deep", 3);
			Activity screen = start(type, intent);
			// The screen passes if setup gives it a content view; the activity name is the failure
			// message.
			assertTrue(info.name, screen.getWindow().getDecorView().findViewById(android.R.id.content) != null);
		}
	}

	@Test
	public void mainScreenShowsThreeTabsWithTaskChosen() {
		signUp("13800000002", "阿二");
		MainActivity main = start(MainActivity.class);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_main);
		// Three pages with index 1 current, so the task tab is chosen: it is checked and SkyBlue,
		// and the friend tab is unchecked.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((CheckBox) main.findViewById(R.id.iv_task)).isChecked());
		assertFalse(((CheckBox) main.findViewById(R.id.iv_friend)).isChecked());
		assertEquals(main.getResources().getColor(R.color.SkyBlue), ((TextView) main.findViewById(R.id.tv_task)).getCurrentTextColor());
		System.out.println(dump(main.getWindow().getDecorView(), ""));
	}
}
