/*
 * Hosts the app's three-tab home screen: a ViewPager pages between the friend, task and find list
 * fragments, and a tab strip of underline views, labels and check boxes is kept in step with it by
 * index 0, 1 and 2. On creation it looks up the widgets and starts an update check. It also sends
 * the push ids to the server through an AsyncHttpClient with a persistent cookie store, and starts
 * a background thread that caches a message count and content in the "msg" preferences. The search
 * button forwards its text to the current page's fragment, and a back press must be repeated
 * within two seconds to end the process.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.norvotor.util.HttpUtils;
import com.ixmerel.fragment.FindListFragment;
import com.ixmerel.fragment.FriendListFragment;
import com.ixmerel.fragment.TaskListFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	/**
	 * The parallel views, textViews, layouts and checkBosx arrays are filled in onCreate in
	 * friend, task, find order, so one index in any of them matches the ViewPager page and the
	 * position in fragments.
	 */
	private View view_friend, view_task, view_find, views[] = null;
	private TextView tv_friend, tv_task, tv_find, textViews[] = null;
	private LinearLayout ll_friend, ll_task, ll_find, layouts[] = null;
	private CheckBox cb_friend, cb_task, cb_find, checkBosx[] = null;
	private ViewPager vp_main;
	private List<Fragment> fragments;
	public AsyncHttpClient asyncHttpClient;
	public PersistentCookieStore persistentCookieStore;
	private ImageView iv_mine;
	private SharedPreferences sharedPreferences;
	private SharedPreferences preferences;
	private SharedPreferences spf;
	private String uid = "";
	private String userId = "";
	private String channelId = "";
	/**
	 * Created once with the activity and handed to the pager through fragments; the search button
	 * casts fragments entries back to these types, so the list order must stay friend, task, find.
	 */
	private TaskListFragment taskListFragment = new TaskListFragment();
	private FindListFragment findListFragment = new FindListFragment();
	private FriendListFragment friendListFragment = new FriendListFragment();
	private EditText et_search;
	private ImageView iv_search;

	/**
	 * Created while the activity is being constructed on the main thread, so runnables that
	 * MsgThread posts through it run on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Removing the support library's saved fragment state keeps the FragmentManager from
		// restoring earlier fragment instances, so the pager uses the fresh ones built by
		// initFragment.
		if (savedInstanceState != null) {
			final String FRAGMENTS_TAG = "android:support:fragments";
			savedInstanceState.remove(FRAGMENTS_TAG); // 删除掉
		}
		AppInstance.getInstance().addActivity(this);
		setContentView(R.layout.activity_main);
		initWidget();
		checkVersion();
		asyncHttpClient = new AsyncHttpClient();
		// The cookie store is bound to the client before the first request below, so cookies the
		// server sets are kept and sent with later calls.
		persistentCookieStore = new PersistentCookieStore(this);
		asyncHttpClient.setCookieStore(persistentCookieStore);
		// "msg" receives what MsgThread caches, "login" holds the uid, and "push" holds the userId
		// and channelId read below.
		sharedPreferences = getSharedPreferences("msg", MODE_PRIVATE);
		preferences = getSharedPreferences("login", MODE_PRIVATE);
		spf = getSharedPreferences("push", MODE_PRIVATE);
		// 开启线程查询是否有消息
		MsgThread mt = new MsgThread();
		mt.start();

		uid = preferences.getString("uid", "");
		userId = spf.getString("userId", "");
		channelId = spf.getString("channelId", "");
		// 向后台发送推送渠道号
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("user_id", userId);
		params.put("channel_id", channelId);
		Log.d("MainActivity",
				Constants.API_URL + "/Push/pushUser?"
						+ params.toString());
		asyncHttpClient.get(MainActivity.this,
				Constants.API_URL + "/Push/pushUser?", params,
				new MAsyncHttpResponseHandler(
						Constants.API_URL + "/Push/pushUser?"));

		Listener listener = new Listener();
		iv_mine.setOnClickListener(listener);

		// These arrays can be built only after initWidget has found every view, and initFragment
		// loops over layouts, so it must come after them.
		views = new View[] { view_friend, view_task, view_find };
		layouts = new LinearLayout[] { ll_friend, ll_task, ll_find };
		textViews = new TextView[] { tv_friend, tv_task, tv_find };
		checkBosx = new CheckBox[] { cb_friend, cb_task, cb_find };
		// 初始化切换项卡
		initFragment();
		// 默认选中任务项卡
		views[1].setBackgroundDrawable(getResources().getDrawable(
				R.drawable.choice_line));
		textViews[1].setTextColor(getResources().getColor(R.color.SkyBlue));
		checkBosx[1].setChecked(true);
		// 选择项卡切换时
		FragmentAdapter adapter = new FragmentAdapter(
				getSupportFragmentManager());
		// getItem hands back the prebuilt instances from fragments by position, so initFragment
		// must fill that list before the adapter is set.
		vp_main.setAdapter(adapter);
		vp_main.setCurrentItem(1);
		vp_main.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int index) {
				// Every tab is reset to the gray line, gray text and unchecked box, then only the
				// selected index is highlighted; for example, swiping to page 2 grays tabs 0 and 1
				// and marks the find tab sky blue.
				for (int i = 0; i < views.length; i++) {
					views[i].setBackgroundDrawable(getResources().getDrawable(
							R.drawable.temp_line));
					textViews[i].setTextColor(getResources().getColor(
							R.color.Gray));
					checkBosx[i].setChecked(false);
				}
				views[index].setBackgroundDrawable(getResources().getDrawable(
						R.drawable.choice_line));
				textViews[index].setTextColor(getResources().getColor(
						R.color.SkyBlue));
				checkBosx[index].setChecked(true);

				// Only the friend page gets the friend hint; pages 1 and 2 share the task-name
				// hint, the same rule as the tab click handler in initFragment.
				if (index == 0) {
					et_search.setHint("搜索好友");
				} else {
					et_search.setHint("搜索任务名称");
				}
			}
		});

		iv_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The query is sent by current page, and each cast relies on fragments holding
				// friend, task and find at positions 0, 1 and 2; only the task fragment also
				// receives this activity.
				if (vp_main.getCurrentItem() == 0) {
					FriendListFragment friend = (FriendListFragment) fragments
							.get(0);
					friend.setValue(et_search.getText().toString());
				} else if (vp_main.getCurrentItem() == 1) {
					TaskListFragment task = (TaskListFragment) fragments.get(1);
					task.setValue(MainActivity.this, et_search.getText()
							.toString());
				} else if (vp_main.getCurrentItem() == 2) {
					FindListFragment find = (FindListFragment) fragments.get(2);
					find.setValue(et_search.getText().toString());
				}

				et_search.setText("");
				et_search.getText().clear();
			}
		});
	}

	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics agent sees when this screen starts and
		// stops.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 初始化控件
	private void initWidget() {
		// Must run right after setContentView; findViewById returns null for any id that
		// activity_main does not contain, and the later calls would then fail.
		view_friend = findViewById(R.id.view_friend);
		view_task = findViewById(R.id.view_task);
		view_find = findViewById(R.id.view_find);
		vp_main = (ViewPager) findViewById(R.id.vp_main);
		tv_friend = (TextView) findViewById(R.id.tv_friend);
		tv_task = (TextView) findViewById(R.id.tv_task);
		tv_find = (TextView) findViewById(R.id.tv_find);
		ll_friend = (LinearLayout) findViewById(R.id.layout_friend);
		ll_task = (LinearLayout) findViewById(R.id.layout_task);
		ll_find = (LinearLayout) findViewById(R.id.layout_find);
		cb_friend = (CheckBox) findViewById(R.id.iv_friend);
		cb_task = (CheckBox) findViewById(R.id.iv_task);
		cb_find = (CheckBox) findViewById(R.id.iv_find);
		iv_mine = (ImageView) findViewById(R.id.iv_mine);
		et_search = (EditText) findViewById(R.id.et_search);
		iv_search = (ImageView) findViewById(R.id.iv_search);
	}

	// 排行榜
	public void onRank(View v) {
		// The handlers below take the clicked View, the signature used for onClick attributes in
		// layouts, and each only starts the named activity.
		Intent intent = new Intent(MainActivity.this, RankActivity.class);
		startActivity(intent);
	}

	// 发布任务
	public void onRelease(View v) {
		Intent intent = new Intent(MainActivity.this, AddTaskActivity.class);
		startActivity(intent);
	}

	// 确认完成
	public void onConfirm(View v) {
		Intent intent = new Intent(MainActivity.this,
				ConfirmTaskActivity.class);
		startActivity(intent);
	}

	// 领取悬赏
	public void onDraw(View v) {
		Intent intent = new Intent(MainActivity.this, DrawTaskActivity.class);
		startActivity(intent);
	}

	// 评审任务
	public void onJudge(View v) {
		Intent intent = new Intent(MainActivity.this, JudgeTaskActivity.class);
		startActivity(intent);
	}

	// 帮助中心
	public void onHelp(View v) {
		Intent intent = new Intent(MainActivity.this, HelpActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds the page list and wires each tab layout to its page. The position is stored as the
	 * view tag so the shared listener can read it back; for example, tapping the task layout
	 * parses tag 1 and shows page 1.
	 */
	public void initFragment() {
		fragments = new ArrayList<Fragment>();
		fragments.add(friendListFragment);
		fragments.add(taskListFragment);
		fragments.add(findListFragment);
		for (int i = 0; i < layouts.length; i++) {
			layouts[i].setTag(i);
			System.out.println(layouts[i].getTag(i) + "tag");
			layouts[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int currIndex = Integer.parseInt(v.getTag().toString());
					// If the page changes, onPageSelected also runs and moves the tab highlight;
					// the hint is set here as well.
					vp_main.setCurrentItem(currIndex);

					if (currIndex == 0) {
						et_search.setHint("搜索好友");
					} else {
						et_search.setHint("搜索任务名称");
					}
				}

			});
		}

	}

	class FragmentAdapter extends FragmentPagerAdapter {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Log.e("getItem", "position:" + i);
			return fragments.get(i);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

	}

	/**
	 * Only iv_mine is given this listener; any other view id falls through to default and does
	 * nothing.
	 */
	class Listener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_mine:
				Intent intent = new Intent(MainActivity.this,
						MyAccountActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Static, so the flags outlive one activity instance: isExit marks one back press waiting for
	 * its pair, and hasTask marks a reset already scheduled.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;

	/**
	 * The first back press shows a prompt and schedules a reset after 2000 ms; a second press
	 * before the reset shuts the app down.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isExit == false) {
				isExit = true;
				Toast.makeText(MainActivity.this, "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				// hasTask stops a second reset from being scheduled while one is still pending.
				if (!hasTask) {
					hasTask = true;
					// A fresh TimerTask wraps task because a TimerTask instance can be scheduled
					// only once, while task itself is also run directly by onDestroy.
					tExit.schedule(new TimerTask() {
						@Override
						public void run() {
							task.run();
						}
					}, 2000);
				}
			} else {
				// The AppInstance teardown, finish and System.exit(0) end the whole process, not
				// only this screen.
				AppInstance.getInstance().onTerminate();
				finish();
				System.exit(0);
			}
		}
		return false;
	}

	Timer tExit = new Timer();
	/**
	 * Runs on the Timer's own thread and only writes the two static flags, so it needs no UI
	 * thread.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false; // 取消退出
			hasTask = false;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling drops any pending reset, so task is run directly to clear the static flags;
		// otherwise a later instance would start with isExit true and exit on its first back
		// press.
		tExit.cancel();
		task.run();
	}

	// 检查版本更新
	private void checkVersion() {
		// The update check is limited to Wi-Fi with no automatic popup, and the listener shows the
		// dialog itself only for status 0 with a non-null response; the listener is set before
		// update() starts the check.
		UmengUpdateAgent.setUpdateOnlyWifi(true);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				// 0 表示有更新
				if (updateStatus == 0 && updateInfo != null) {
					UmengUpdateAgent.showUpdateDialog(MainActivity.this,
							updateInfo);
				}
			}
		});
		UmengUpdateAgent.update(this);
	}

	// 发送数据
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		String url;

		public MAsyncHttpResponseHandler(String url) {
			this.url = url;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
		}

		@Override
		public void onSuccess(String content) {
			Log.d("onSuccess", "请求成功");
			if (content != null) {
				try {
					content = content.replaceAll("&quot;", "\"");
					content = content.replaceAll("&amp;", "&");
					Log.d("MainActivity:", content);

				} catch (Exception e) {
				}
			}
			super.onSuccess(content);
		}

		@Override
		public void onStart() {
			Log.d("onStart", "开始请求");
			super.onStart();
		}

		@Override
		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);
		}

	}

	// 消息线程
	class MsgThread extends Thread {
		@Override
		public void run() {
			super.run();
			// An exception while fetching or parsing is swallowed and ends the thread without
			// touching the preferences; a reply without a data object also ends it with no write.
			try {
				String json = HttpUtils
						.getJsonFromNetwork(Constants.API_URL + "/SmsDesc/listSms");
				Log.e("sendmsg", json);
				JSONObject jsonObj = new JSONObject(json);
				final JSONObject data = jsonObj.optJSONObject("data");
				if (data == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// optInt gives 0 and optString an empty string for missing keys, so even a
						// partial data object overwrites both cached values.
						int count = data.optInt("num");
						String content = data.optString("content");
						editor.putInt("num", count);
						editor.putString("content", content);
						editor.commit();
					}
				});
			} catch (Exception e) {
			}
		}
	}
}
