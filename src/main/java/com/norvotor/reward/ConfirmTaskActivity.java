/*
 * Screen where the user who published tasks reviews them, one per page, and confirms or rejects
 * each. onCreate requests page 1 of `/TaskValidation/listTask`, and onLast and onNext request
 * other pages. Every request uses a MAsyncHttpResponseHandler, which reads the shared `type` field
 * when the reply arrives. With "data" it fills the form, the relation list and the id strings.
 * With "submit" it shows the server's message and closes the screen. onSure and onNotSure set
 * `type` to "submit" before sending the current `task_id` to the validation or unvalidation
 * endpoint.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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

public class ConfirmTaskActivity extends BaseActivity {

	private EditText et_theme;// 主题
	private EditText et_tag;// 标签
	private EditText et_reward_way;// 回报方式
	private EditText et_deep;// 深度
	private EditText et_content;// 任务内容
	private EditText et_draw;// 任务领取人
	private EditText et_draw_tag;// 领取者标签
	private EditText et_intro;// 领取者简介
	private ListViewForScrollView lv_task_sure;
	private RelativeLayout rl_hide;// 隐藏
	private RelativeLayout rl_hide_relation;//隐藏
	private TextView tv_name;// 发布者名字
	private TextView tv_relation;// 关系度
	private ImageView iv_header;// 发布者头像
	private SharedPreferences spf;
	private ListAdapter adapter;
	private ScrollView scrollView;
	/**
	 * True while the relation header and list are shown; each tap on `rl_hide` flips it and the
	 * visibility of both views.
	 */
	private boolean flag = true;
	/**
	 * The ListAdapter holds this same list object, so clearing or filling it here changes what the
	 * list shows once the adapter is notified.
	 */
	private List<JSONObject> relatives = new ArrayList<JSONObject>();

	private String uid = "";// 我的id
	private String task_id = "";// 任务id
	private String release_id = "";// 发布者id
	private String receiptor_id="";//领取者id
	/**
	 * Comma-joined `receive_id` values from the relation array, built by appending in the response
	 * handler; clearText must empty it before each new page loads.
	 */
	private String receive_ids = "";// 执行id集合
	private String receive_nicks = "";// 名字集合
	/**
	 * Raw `reward_type` string from the task; "2" sends onSure to PromiseActivity instead of
	 * posting the validation.
	 */
	private String reward_way = "";// 回报方式
	private int beans_reward = 0;// 贡献值

	/**
	 * Chooses how the response handler treats the next successful reply: "data" fills the page,
	 * "submit" toasts and finishes.
	 */
	private String type = "data";

	/**
	 * 1-based page the server is asked for; each page holds one task.
	 */
	private int pageIndex = 1;
	/**
	 * Replaced by `page.pageTotal` on every "data" reply and used by onNext as the upper bound.
	 */
	private int totalPage = 1 ; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppInstance.getInstance().addActivity(this);
		setContentView(R.layout.activity_task_sure);
		initWidget();
		// The user's id comes from the "login" preferences and is "" if it was never stored.
		spf = this.getSharedPreferences("login",
				MODE_PRIVATE);
		uid = spf.getString("uid", "");

		// Loads the first task, with the user's own id sent as `release_id`.
		RequestParams params = new RequestParams();
		params.put("release_id", uid);
		params.put("page", "1");
		Log.d("onSuccess", Constants.API_URL + "/TaskValidation/listTask?" + params.toString());
		asyncHttpClient.get(ConfirmTaskActivity.this, Constants.API_URL + "/TaskValidation/listTask?", params,
				new MAsyncHttpResponseHandler(Constants.API_URL + "/TaskValidation/listTask?"));
		
		
		rl_hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(flag){
					rl_hide_relation.setVisibility(View.GONE);
					lv_task_sure.setVisibility(View.GONE);
					flag = false;;
				}else {
					rl_hide_relation.setVisibility(View.VISIBLE);
					lv_task_sure.setVisibility(View.VISIBLE);
					flag = true;
				}
			}
		}); 
		
		// Tapping the content field opens InputActivity with tag "0" and the current text, rather
		// than editing in place.
		et_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConfirmTaskActivity.this,InputActivity.class);
				intent.putExtra("tag", "0");
				intent.putExtra("content", et_content.getText().toString());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are reported in pairs from onResume and onPause under the same page
		// name.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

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
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Scrolls to the top, so the screen opens at the task header and not at a focused field
		// inside the scroll view.
		scrollView.smoothScrollTo(0, 0);

	}

	/**
	 * 已确认
	 */
	public void onSure(View v) {
		// Set before the request so the handler treats the reply as a submission result and
		// finishes the activity.
		type = "submit";
		
		// For reward type "2", the task ids and receiver lists go to PromiseActivity, and no
		// validation request is sent from here.
		if(reward_way.equals("2")){
			Intent intent = new Intent(ConfirmTaskActivity.this,PromiseActivity.class);
			intent.putExtra("release_id", release_id);
			intent.putExtra("task_id", task_id);
			intent.putExtra("receive_ids", receive_ids);
			intent.putExtra("receive_nicks", receive_nicks);
			startActivity(intent);
			Toast.makeText(ConfirmTaskActivity.this, "请设置悬赏内容", 2000).show();;
		}else {
			// The POST carries the task's `release_id` as parsed from the reply, not the user's
			// `uid`, and `beans_reward` as a decimal string.
			RequestParams params = new RequestParams();
			params.put("task_id", task_id);
			params.put("release_id", release_id);
			params.put("reward_type", reward_way);
			params.put("receive_ids", receive_ids);
			params.put("beans_reward", beans_reward + "");
			Log.d("onSure", Constants.API_URL + "/TaskValidation/validation?" + params.toString());
			asyncHttpClient.post(ConfirmTaskActivity.this, Constants.API_URL + "/TaskValidation/validation?", params,
					new MAsyncHttpResponseHandler(Constants.API_URL + "/TaskValidation/validation?"));
		}
		
		
	}

	/**
	 * 不确认
	 */
	public void onNotSure(View v) {
		// Rejection sends only `task_id`; the reply is handled like a submission.
		type = "submit";
		RequestParams params = new RequestParams();
		params.put("task_id", task_id);

		Log.d("onNotSure", Constants.API_URL + "/TaskValidation/unvalidation?" + params.toString());
		asyncHttpClient.get(ConfirmTaskActivity.this, Constants.API_URL + "/TaskValidation/unvalidation?", params, new MAsyncHttpResponseHandler(
				Constants.API_URL + "/TaskValidation/unvalidation?"));
	}

	/**
	 * 私信
	 */
	public void onDialog(View v){
		// Opens a private conversation between the user (`uid`) and the task's receiver, whose id
		// was taken from the last "data" reply.
		Intent intent = new Intent(ConfirmTaskActivity.this,DialogueActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("fid", receiptor_id);
		startActivity(intent);
		
	}
	/**
	 * 上一个
	 */
	public void onLast(View v) {
		type = "data";
		// Decrements first, then clamps: from page 1 it becomes 0, is reset to 1 and only a toast
		// is shown, with no request.
		pageIndex--;
		if (pageIndex < 1) {
			pageIndex = 1;
			Toast.makeText(this, "没有上一个任务了", 2000).show();
		} else {
			clearText();

			RequestParams params = new RequestParams();
			params.put("release_id", uid);
			params.put("page", String.valueOf(pageIndex));
			Log.d("onLast", Constants.API_URL + "/TaskValidation/listTask?" + params.toString());
			asyncHttpClient.get(ConfirmTaskActivity.this, Constants.API_URL + "/TaskValidation/listTask?", params,
					new MAsyncHttpResponseHandler(Constants.API_URL + "/TaskValidation/listTask?"));
		}

	}

	/**
	 * 下一个
	 */
	public void onNext(View v) {
		type = "data";
		// Same pattern at the top: with `totalPage` 3 and `pageIndex` 3, it becomes 4, is reset to
		// 3 and no request is sent.
		pageIndex++;
		
		if(pageIndex > totalPage){
			pageIndex = totalPage;
			Toast.makeText(ConfirmTaskActivity.this, "没有下一个任务了", 2000).show();
		}else {
			Log.d("pageIndex", pageIndex+"");
			clearText();
			RequestParams params = new RequestParams();
			params.put("release_id", uid);
			params.put("page", String.valueOf(pageIndex));
			asyncHttpClient.get(ConfirmTaskActivity.this, Constants.API_URL + "/TaskValidation/listTask?", params,
					new MAsyncHttpResponseHandler(Constants.API_URL + "/TaskValidation/listTask?"));
		}
	}

	/**
	 * Empties the form and resets the per-task state before the next page loads, because the
	 * handler appends to `receive_ids` and `receive_nicks` rather than assigning them.
	 */
	private void clearText() {
		et_theme.setText("");
		et_tag.setText("");
		et_reward_way.setText("");
		et_deep.setText("");
		et_content.setText("");
		et_draw_tag.setText("");
		et_draw.setText("");
		et_draw_tag.setText("");
		et_intro.setText("");
		tv_name.setText("");

		// Empties the shared list and refreshes the adapter if it exists, so the old relations
		// vanish while the next page loads.
		relatives.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		receive_ids = "";
		receive_nicks = "";
		task_id = "";
		release_id = "";
		reward_way = "";
		beans_reward = 0;

	}

	/**
	 * Shows one row per relation object, with the receiver's icon, nickname, task relation degree
	 * followed by "度", and friend relation.
	 */
	class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<JSONObject> relatives;

		/**
		 * Keeps a reference to the given list, not a copy, so later changes to the activity's
		 * `relatives` show up after notifyDataSetChanged.
		 */
		public ListAdapter(List<JSONObject> relatives) {
			this.relatives = relatives;
			inflater = LayoutInflater.from(ConfirmTaskActivity.this);
		}

		@Override
		public int getCount() {
			return relatives.size();
		}

		@Override
		public Object getItem(int position) {
			return this.relatives.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is supplied; the child views are looked up
			// again on each call.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.layout_relation_item, parent, false);
			}
			ImageView iv_header = (ImageView) convertView.findViewById(R.id.iv_header);
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tv_task_relation = (TextView) convertView.findViewById(R.id.tv_task_relation);
			TextView tv_fri_relation = (TextView) convertView.findViewById(R.id.tv_fri_relation);
			JSONObject object = relatives.get(position);
			// Missing keys give "" from optString, so a row with no icon or name shows empty text
			// rather than failing.
			ImageLoader.getInstance().displayImage(object.optString("receive_icon"), iv_header, ImageLoaderConfig.options);
			tv_name.setText(object.optString("receive_nick"));
			tv_task_relation.setText(object.optString("task_relation")+"度");
			tv_fri_relation.setText(object.optString("fri_relation"));
			return convertView;
		}
	}

	/**
	 * Keeps the request URL only for the log line in onSuccess; the loading dialog follows each
	 * request from onStart to onFinish.
	 */
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		String url;

		public MAsyncHttpResponseHandler(String url) {
			this.url = url;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
		}

		@Override
		public void onSuccess(String content) {
			Log.d("onSuccess", "请求成功" + content + ",url:" + url);
			if (content != null) {
				try {
					// Turns the HTML entities `&amp;` and `&quot;` back into `&` and `"` so the
					// body can be parsed as JSON.
					content = content.replaceAll("&amp;", "&").replaceAll("&quot;", "\"");
					JSONObject jsonObj = new JSONObject(content);
					JSONObject jsonStatus = jsonObj.optJSONObject("status");
					// Any non-1 `succeed` takes the error branch; parsing errors and missing
					// objects throw into the empty catch, leaving the views as they were.
					if (jsonStatus.optInt("succeed") == 1) { // 请求成功

						JSONObject data = jsonObj.optJSONObject("data");

						// `type` is read when the reply arrives, so the branch follows the last
						// button pressed, not the request that produced this reply.
						if (type.equals("data")) {

							JSONObject task, receiptor, releases, page;
							JSONArray relation;

							task = data.optJSONObject("task");
							relation = data.optJSONArray("relation");
							receiptor = data.optJSONObject("receiptor");
							releases = data.optJSONObject("releases");
							page = data.optJSONObject("page");
							// The page count is updated on every task load, so the onNext bound
							// follows the server's current total.
							totalPage = page.optInt("pageTotal");
							Log.d("pageTotal", totalPage+"");
							task_id = task.optString("task_id");
							et_theme.setText(task.optString("task_theme"));
							et_tag.setText(task.optString("task_tags"));
							// Reward type "2" is shown as the label "其他回报"; any other type is
							// shown as its raw value, while `reward_way` always keeps the raw
							// string.
							if(task.optString("reward_type").equals("2")){
								et_reward_way.setText("其他回报");
							}else {
								et_reward_way.setText(task.optString("reward_type"));
							}
							reward_way = task.optString("reward_type");
							et_deep.setText(task.optString("task_count"));
							et_content.setText(task.optString("task_content"));
							beans_reward = task.optInt("beans_reward");

							receiptor_id = receiptor.optString("receiptor_id");
							et_draw.setText(receiptor.optString("receiptor_nick"));
							et_draw_tag.setText(receiptor.optString("receiptor_tags"));
							et_intro.setText(receiptor.optString("receiptor_desc"));

							release_id = releases.optString("release_id");
							tv_name.setText(releases.optString("release_nick"));
							tv_relation.setText("发布人");
							
							String imgUrl = releases.optString("release_icon");

							ImageLoader.getInstance().displayImage(imgUrl, iv_header, ImageLoaderConfig.options);

							// Every relation object goes into the list, including the last one, so
							// the publisher also appears as a row.
							for (int i = 0; i < relation.length(); i++) {
								JSONObject object = relation.optJSONObject(i);
								Log.d("relation", object.toString());
								relatives.add(object);
							}

							// 去除最后一个 发布人
							for (int i = 0; i < relation.length() - 1; i++) {
								JSONObject object = relation.optJSONObject(i);
								String nick = object.optString("receive_nick");
								String id = object.optString("receive_id");
								receive_nicks = receive_nicks + nick + ",";
								receive_ids = receive_ids + id + ",";
							}

							// Removes the trailing comma from the joined string: for entries with
							// ids 5, 7 and 9, the loop builds "5,7," from the first two, and this
							// makes it "5,7".
							if (receive_ids.length() > 0) {
								receive_ids = receive_ids.substring(0, receive_ids.length() - 1);
							}

							if (receive_nicks.length() > 0) {
								receive_nicks = receive_nicks.substring(0, receive_nicks.length() - 1);
							}

							// A new adapter is created on each page load, around the same
							// `relatives` list.
							adapter = new ListAdapter(relatives);
							lv_task_sure.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						} else if (type.equals("submit")) {
							// After a validation or rejection, the server's `desc` is shown and
							// the screen closes.
							Toast.makeText(ConfirmTaskActivity.this, data.optString("desc"), 2000).show();
							finish();
						}

					} else {
						Toast.makeText(ConfirmTaskActivity.this,jsonStatus.optString("error_desc"),
								Toast.LENGTH_SHORT).show();
						// When the server says no task is waiting for confirmation, the screen
						// closes after showing the message.
						if(jsonStatus.optString("error_desc").equals("没有待确定任务")){
							finish();
						}
						// Returning here skips the call to the superclass onSuccess that the
						// success path makes.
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
			// The dialog comes from the base activity and is shared by all requests; onFinish
			// hides it only while it is showing.
			dialog.show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			if (dialog.isShowing()) {
				dialog.hide();
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed on destroy so the dialog does not outlive the activity window.
		dialog.dismiss();
	}

}
