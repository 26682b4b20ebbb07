/*
 * Shows the details of one task. It reads a task id and a release id from the launching Intent and
 * requests the task-detail endpoint with them. On a successful reply it fills the read-only
 * fields, the publisher's name and avatar, and a list of related users. The request is
 * asynchronous, so the views stay empty until MAsyncHttpResponseHandler.onSuccess parses the JSON.
 * A dialog is shown when the request starts and hidden when it finishes. A header tap hides or
 * shows the relation block and its list together, and tapping the content field opens
 * InputActivity.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvotor.base.BaseActivity;
import com.norvotor.util.ImageLoaderConfig;
import com.norvotor.view.ListViewForScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 任务详情页
 * 
 */
public class TaskDetailActivity extends BaseActivity {
	private EditText et_theme; // 主题名称
	private EditText et_tag; // 标签
	private EditText et_reward_way;
	private EditText et_deep; // 深度
	private EditText et_content; // 详细内容
	private EditText et_draw_tag;

	private EditText et_draw; // 任达昵称
	private EditText et_intro; // 任达介绍
	private ListViewForScrollView lv_task_sure;

	private RelativeLayout rl_hide;

	private RelativeLayout rl_hide_relation;
	private TextView tv_name;
	private TextView tv_relation;
	private ImageView iv_header;

	private String task_id = ""; // 请求参数
	private String release_id = ""; // 请求参数
	private ScrollView scrollView;
	private LinearLayout ll_content;

	/**
	 * True while the relation block and list are visible; it starts true, so the first tap on
	 * rl_hide hides both and the second shows them again.
	 */
	private boolean flag = true;

	/**
	 * Replaced with a new list on each successful reply, and a new adapter is built around it.
	 */
	private List<JSONObject> list = new ArrayList<JSONObject>();
	private ListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_detail);
		AppInstance.getInstance().addActivity(this);
		// Either extra is null if the launching Intent lacks it; the values go into the request
		// parameters unchanged.
		task_id = getIntent().getStringExtra("task_id");
		release_id = getIntent().getStringExtra("release_id");

		// Widgets must be bound before the click listeners below are attached and before any
		// response callback touches them.
		initWidget();

		RequestParams params = new RequestParams();
		params.put("task_id", task_id);
		params.put("release_id", release_id);

		asyncHttpClient.get(TaskDetailActivity.this,
				Constants.API_URL + "/TaskInfo/taskDetail?",
				params,
				new MAsyncHttpResponseHandler(
						Constants.API_URL + "/TaskInfo/taskDetail?"));

		// Hides or shows the relation header and the related-user list together, driven by flag.
		rl_hide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flag) {
					rl_hide_relation.setVisibility(View.GONE);

					lv_task_sure.setVisibility(View.GONE);
					flag = false;
				} else {
					rl_hide_relation.setVisibility(View.VISIBLE);

					lv_task_sure.setVisibility(View.VISIBLE);
					flag = true;
				}
			}
		});

		et_content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TaskDetailActivity.this,
						InputActivity.class);
				// Passes the current content text along; the edited text is not read back here,
				// because the activity is started with startActivity.
				intent.putExtra("tag", "0");
				intent.putExtra("content", et_content.getText().toString());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking is paired with onPageEnd in onPause, and session timing with
		// MobclickAgent.onPause.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化控件
	 */
	private void initWidget() {
		et_theme = (EditText) findViewById(R.id.et_theme);
		et_tag = (EditText) findViewById(R.id.et_tag);
		et_reward_way = (EditText) findViewById(R.id.et_reward_way);
		et_deep = (EditText) findViewById(R.id.et_deep);
		et_content = (EditText) findViewById(R.id.et_content);
		et_draw = (EditText) findViewById(R.id.et_draw);
		et_draw_tag = (EditText) findViewById(R.id.et_draw_tag);
		et_intro = (EditText) findViewById(R.id.et_intro);
		lv_task_sure = (ListViewForScrollView) findViewById(R.id.lv_task_sure);
		rl_hide = (RelativeLayout) findViewById(R.id.rl_hide);
		rl_hide_relation = (RelativeLayout) findViewById(R.id.rl_hide_relation);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_relation = (TextView) findViewById(R.id.tv_relation);
		iv_header = (ImageView) findViewById(R.id.iv_header);
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		scrollView.smoothScrollTo(0, 0);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog that the request handler shows and hides, so it does not outlive
		// the activity's window.
		dialog.dismiss();
	}

	/**
	 * Parses the task-detail reply and writes it straight into the activity's views; the url field
	 * is only stored.
	 */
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
			Log.d("onSuccess", "请求成功" + content);
			// A null body skips parsing and goes straight to the superclass call.
			if (null != content) {
				try {
					// "&amp;" is unescaped before "&quot;", so the text "&amp;quot;" becomes
					// "&quot;" and then a plain double quote.
					content = content.replaceAll("&amp;", "&");
					content = content.replaceAll("&quot;", "\"");
					JSONObject jsonObj = new JSONObject(content);
					Log.d("onSuccess:", content);
					// Fields are filled only when status.succeed is 1; otherwise status.error_desc
					// is shown as a toast.
					if (jsonObj.optJSONObject("status").optInt("succeed") == 1) {

						JSONObject data = jsonObj.optJSONObject("data");
						JSONObject task = data.optJSONObject("task");
						JSONArray relation = data.optJSONArray("relation");
						JSONObject receiptor = data.optJSONObject("receiptor");
						JSONObject release = data.optJSONObject("releases");
						et_theme.setText(task.optString("task_theme"));
						et_tag.setText(task.optString("task_tags"));
						// The reward type "2" is shown as a fixed label; any other value is shown
						// as the raw string.
						if (task.optString("reward_type").equals("2")) {
							et_reward_way.setText("其他回报");
						} else {
							et_reward_way.setText(task.optString("reward_type"));
						}

						et_deep.setText(task.optString("task_count"));
						et_content.setText(task.optString("task_content"));

						// The assignment from receiptor a few lines below overwrites this value,
						// so the receiptor's tags are what stays shown.
						et_draw_tag.setText(task.optString("receiptor_tags"));

						et_draw.setText(receiptor.optString("receiptor_nick"));

						et_draw_tag.setText(receiptor
								.optString("receiptor_tags"));
						et_intro.setText(receiptor.optString("receiptor_desc"));

						tv_name.setText(release.optString("release_nick"));
						tv_relation.setText("发布人");
						String imgUrl = release.optString("release_icon");
						ImageLoader.getInstance().displayImage(imgUrl,
								iv_header, ImageLoaderConfig.options);

						// If "relation" is missing, optJSONArray returns null and the loop throws;
						// the empty catch absorbs it, leaving the fields set above in place and
						// the list unset.
						list = new ArrayList<JSONObject>();

						for (int i = 0; i < relation.length(); i++) {
							JSONObject object = relation.optJSONObject(i);
							list.add(object);
						}

						adapter = new ListAdapter(list);
						lv_task_sure.setAdapter(adapter);
						System.out.println("relation:"+lv_task_sure.getCount());
					} else {
						Toast.makeText(TaskDetailActivity.this,
								jsonObj.optJSONObject("status").optString("error_desc"),
								Toast.LENGTH_SHORT).show();
						// Returning here skips super.onSuccess on failure replies.
						return;
					}
				} catch (Exception e) {
				}
			}
			super.onSuccess(content);
		}

		@Override
		public void onStart() {
			Log.d("onStart", "开始请求");
			super.onStart();
			// Shows the dialog for the whole request; onFinish hides it.
			dialog.show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			if (dialog.isShowing()) {
				// hide keeps the dialog object for reuse; onDestroy dismisses it.
				dialog.hide();
			}

		}

		@Override
		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);

		}
	}

	/**
	 * 任达列表适配器
	 */
	class ListAdapter extends BaseAdapter {

		private List<JSONObject> list;
		private LayoutInflater inflater;

		public ListAdapter(List<JSONObject> list) {
			super();
			this.list = list;
			inflater = LayoutInflater.from(TaskDetailActivity.this);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when no recycled view is given; child views are looked up
			// again on each call because no holder is kept.
			if (null == convertView) {
				convertView = inflater.inflate(
						R.layout.layout_relation_item, parent, false);
			}

			ImageView iv_header = (ImageView) convertView
					.findViewById(R.id.iv_header);
			TextView tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			TextView tv_task_relation = (TextView) convertView
					.findViewById(R.id.tv_task_relation);
			TextView tv_fri_relation = (TextView) convertView
					.findViewById(R.id.tv_fri_relation);

			JSONObject object = list.get(position);
			ImageLoader.getInstance().displayImage(object.optString("receive_icon"),
					iv_header, ImageLoaderConfig.options);
			tv_name.setText(object.optString("receive_nick"));
			// Appends the unit character to the relation depth, so "2" is shown as "2度".
			tv_task_relation
					.setText(object.optString("task_relation") + "度");

			tv_fri_relation.setText(object.optString("fri_relation"));

			return convertView;
		}

	}

}
