package com.norvotor.reward;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/** Starts the API stand-in for each test, on the port that the reward.api setting names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected ApiServer server;
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		server = new ApiServer(URI.create(System.getProperty("reward.api")).getPort());
	}

	@After
	public void stopServer() {
		for (ActivityController<?> c : started) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
		server.stop();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent == null ? new Intent(context(), type) : intent);
		started.add(c);
		c.setup();
		return c.get();
	}

	protected <T extends Activity> T start(Class<T> type) {
		return start(type, null);
	}

	/**
	 * Runs the main looper until cond holds; the network answers on other threads meanwhile. The
	 * looper is run as soon as a reply is posted: loopj 1.4.4 holds its response handlers only
	 * weakly, so a reply left waiting in the queue may find its handler collected.
	 */
	protected void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		long clockStep = System.currentTimeMillis();
		ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		main.idle();
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
			}
			main.poll(5);
			main.idle();
			if (System.currentTimeMillis() - clockStep >= 10) {
				clockStep = System.currentTimeMillis();
				main.idleFor(Duration.ofMillis(25));
			}
		}
	}

	protected void waitForToast(final String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Waits until a (and the screens before it) started target, taking the starts seen until then. */
	protected void waitForStart(final Activity a, final Class<?> target) {
		waitFor("start of " + target.getSimpleName(), () -> {
			for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
					return true;
				}
			}
			return false;
		});
	}

	/** Clicks trigger, then waits for a new SMS code for phone in the stand-in's log and returns it. */
	protected String newCode(String phone, Runnable trigger) {
		final int before = server.requests().size();
		trigger.run();
		final String line = "code for " + phone + ": ";
		waitFor("code", () -> {
			List<String> seen = server.requests(); // one copy: the log grows meanwhile
			return seen.subList(before, seen.size()).stream().anyMatch(l -> l.startsWith(line));
		});
		return server.codeFor(phone);
	}

	/**
	 * Asks the register screen for a code and waits, as a user does behind the loading dialog, until
	 * the screen has the reply: it counts down then. The screen keeps one flag for both requests.
	 */
	protected String registerCode(RegisterActivity register, String phone) {
		String code = newCode(phone, () -> click(register, R.id.tv_captcha));
		waitFor("countdown", () -> text(register, R.id.tv_captcha).endsWith("s后重发"));
		return code;
	}

	/** Waits, as a user does, until the screen's loading dialog has been shown and closed again. */
	protected void waitForLoad(Activity a) {
		final android.app.Dialog loading = org.robolectric.util.ReflectionHelpers.getField(a, "dialog");
		waitFor("load of " + a.getClass().getSimpleName(),
				() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().contains(loading) && !loading.isShowing());
	}

	protected void clickButton(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected SharedPreferences login() {
		return context().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	/** Registers a user through the register screen and logs in through the login screen. */
	protected String signUp(String phone, String nickname) {
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.et_phone, phone);
		type(register, R.id.et_captcha, registerCode(register, phone));
		type(register, R.id.et_nickname, nickname);
		type(register, R.id.et_pwd, "secret1");
		type(register, R.id.et_repwd, "secret1");
		click(register, R.id.btn_register);
		waitForStart(register, UploadHeaderActivity.class);
		return logIn(phone, "secret1");
	}

	/** Logs in through the login screen; returns the stored uid. */
	protected String logIn(String phone, String password) {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_phone, phone);
		type(login, R.id.et_pwd, password);
		click(login, R.id.btn_login);
		waitForStart(login, MainActivity.class);
		return login().getString("uid", "");
	}

	/** Runs one data-layer call and returns what it hands its callback. */
	protected <T> T call(java.util.function.Consumer<com.norvotor.net.RequestCallBack<T>> call) {
		final List<com.norvotor.net.NetResponse<T>> got = new ArrayList<com.norvotor.net.NetResponse<T>>();
		call.accept(new com.norvotor.net.RequestCallBack<T>() {
			public void start() {
			}

			public void finish(com.norvotor.net.NetResponse<T> result) {
				got.add(result);
			}
		});
		waitFor("reply", () -> !got.isEmpty());
		return got.get(0).content;
	}

	/** Posts a form straight to the stand-in, for setting up data that another screen made. */
	protected String api(String route, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(java.net.URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("reward.api") + "/" + route)
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Connection", "close");
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Registers a user straight at the stand-in, as the register screen would, and returns the new id. */
	protected String register(String phone, String nickname) throws Exception {
		String code = newCode(phone, () -> {
			try {
				api("Verify/index", "user", phone, "type", "1");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		api("Register/index", "user", phone, "password", "p", "repeatpass", "p", "nickname", nickname, "verify", code);
		return new org.json.JSONObject(api("Login/index", "user", phone, "password", "p")).getJSONObject("data").getJSONObject("info")
				.getString("id");
	}

	/** Publishes a task for the user uid, as AddTaskActivity would. */
	protected void publish(String uid, String theme, String beans) throws Exception {
		api("TaskAdd/addTask", "release_id", uid, "task_theme", theme, "task_content", theme + "的内容", "task_tags", "找人",
				"reward_type", beans == null ? "2" : "1", "beans_reward", beans == null ? "" : beans, "task_time", "10天", "task_count", "3度");
	}

	/** Lays v out a pixel lower, as the next frame does when a view above it changes its height. */
	protected void relayout(View v) {
		v.layout(v.getLeft(), v.getTop() + 1, v.getRight(), v.getBottom() + 1);
	}

	/** Drags over the list's pull-to-refresh view: up (negative) to load more, down to refresh. */
	protected void pull(ListView list, int distance) {
		list.setSelection(distance < 0 ? list.getCount() - 1 : 0);
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		View pull = (View) list.getParent();
		long t = SystemClock.uptimeMillis();
		float y = pull.getHeight() / 2f;
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int i = 1; i <= 10; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y + distance * i / 10f, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, y + distance, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Text of every view under v, one per line, for printing a screen. */
	protected static String dump(View v, String indent) {
		StringBuilder out = new StringBuilder(indent + v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			out.append(" \"").append(t.getText()).append("\"");
			if (t.getHint() != null) {
				out.append(" hint=\"").append(t.getHint()).append("\"");
			}
		}
		out.append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.append(dump(((ViewGroup) v).getChildAt(i), indent + "  "));
			}
		}
		return out.toString();
	}
}
