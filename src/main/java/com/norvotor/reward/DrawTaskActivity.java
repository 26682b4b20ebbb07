/*
 * Shows one task at a time from a paged list fetched for the logged-in user, and lets the user
 * move between pages, accept the shown task, or open a chat with its publisher. onCreate reads the
 * uid from the "login" preferences and requests page 1; onLast and onNext request neighbouring
 * pages, and onSure sends the accept request. Every response goes to MAsyncHttpResponseHandler,
 * which picks its branch from the shared type field, so each request method sets type before
 * sending. A page response fills the form fields, the publisher header and the relatives list
 * shown by ListAdapter, and stores task_id, release_id and totalPage for later calls.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.content.Context;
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
import com.norvotor.util.CalculateTime;
import com.norvotor.util.ImageLoaderConfig;
import com.norvotor.view.ListViewForScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class DrawTaskActivity extends BaseActivity {
	
	private EditText et_theme,
					et_gld,
					et_tag,
					et_reward_way,
					et_deep,
					et_time,
					et_content,
					et_name,
					et_gender,
					et_draw_tag,
					et_birthday;
	
	private RelativeLayout
					rl_hide,
					rl_hide_relation;
	
	private ListViewForScrollView lv_task_draw;
	private ScrollView
					scrollView;
	
	private ImageView iv_task_pic,
					iv_header;
	private TextView tv_release_name;
	
	private ListAdapter adapter;
	
	/**
	 * True while the relation header and list are shown; each tap on rl_hide flips it along with
	 * the visibility of both views.
	 */
	private boolean flag = true;
	/**
	 * Backing list shared with the adapter: page responses append to it and clearText empties it,
	 * and the adapter shows these changes after notifyDataSetChanged.
	 */
	private List<JSONObject> relatives = new ArrayList<JSONObject>();
	
	private SharedPreferences spf;
	
	/**
	 * type picks how the next response is handled ("data" for a page, "submit" for an accept);
	 * task_id and release_id come from the last page response and feed onSure and onDialog.
	 */
	private String
					type = "data",
					uid = "",
					task_id = "",
					release_id = "";
	
	//页码
	private int pageIndex = 1,
				totalPage = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_draw);
		
		initWidget();
		
		AppInstance.getInstance().addActivity(this);
		
		// The uid saved under "login" is the receive_id of every request; if none is saved it
		// stays empty.
		spf = getSharedPreferences("login", Context.MODE_PRIVATE);
		uid = spf.getString("uid", "");
		
		RequestParams params = new RequestParams();
		params.put("receive_id", uid);
		// The first page is requested directly, matching the starting pageIndex of 1.
		params.put("page", "1");
		asyncHttpClient.get(this, Constants.API_URL + "/TaskReceive/listTask?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/TaskReceive/listTask?"));
		
		rl_hide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (flag) {
					rl_hide_relation.setVisibility(View.GONE);
					lv_task_draw.setVisibility(View.GONE);
					flag = false;
				}else {
					rl_hide_relation.setVisibility(View.VISIBLE);
					lv_task_draw.setVisibility(View.VISIBLE);
					flag = true;
				}
			}
		});
		
		// Tapping the content field opens InputActivity, passing the current text and tag "0";
		// nothing in this class reads a result back.
		et_content.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DrawTaskActivity.this, InputActivity.class);
				intent.putExtra("tag","0");
				intent.putExtra("content", et_content.getText().toString());
				startActivity(intent);
			}
		});
	}
	
	public void onResume() {
		super.onResume();
		// Reports this screen to analytics under the page name "SplashScreen"; onPause ends the
		// same page name so each start has a matching end.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
	
	private void initWidget() {
		iv_task_pic = (ImageView) findViewById(R.id.iv_task_pic);
		iv_header = (ImageView) findViewById(R.id.iv_header);
		
		tv_release_name = (TextView) findViewById(R.id.tv_release_name);
		et_theme = (EditText) findViewById(R.id.et_theme);
		et_gld = (EditText) findViewById(R.id.et_gld);
		et_tag = (EditText) findViewById(R.id.et_tag);
		et_reward_way = (EditText) findViewById(R.id.et_reward_way);
		et_time = (EditText) findViewById(R.id.et_time);
		et_deep = (EditText) findViewById(R.id.et_deep);
		et_content = (EditText) findViewById(R.id.et_content);
		et_name = (EditText) findViewById(R.id.et_name);
		et_gender = (EditText) findViewById(R.id.et_gender);
		et_draw_tag = (EditText) findViewById(R.id.et_draw_tag);
		et_birthday = (EditText) findViewById(R.id.et_birthday);
		
		rl_hide = (RelativeLayout) findViewById(R.id.rl_hide);
		rl_hide_relation = (RelativeLayout) findViewById(R.id.rl_hide_relation);
		
		lv_task_draw = (ListViewForScrollView) findViewById(R.id.lv_task_draw);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Starts the scroll view at its top.
		scrollView.smoothScrollTo(0,0);
	}
	
	/**
	 * Adapter over the relatives list; it holds the list it is given, so appending to or clearing
	 * the activity's list changes what it shows.
	 */
	class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<JSONObject> relatives;
		
		public ListAdapter(List<JSONObject> relatives) {
			this.relatives = relatives;
			inflater = LayoutInflater.from(DrawTaskActivity.this);
		}

		@Override
		public int getCount() {
			return relatives.size();
		}

		@Override
		public Object getItem(int position) {
			return relatives.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is offered; the child views are looked up
			// again on every call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_relation_item, parent, false);
			}
			ImageView iv_header = (ImageView) convertView.findViewById(R.id.iv_header);
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tv_task_relation = (TextView) convertView.findViewById(R.id.tv_task_relation);
			TextView tv_fri_relation = (TextView) convertView.findViewById(R.id.tv_fri_relation);
			
			JSONObject object = relatives.get(position);
			ImageLoader.getInstance().displayImage(object.optString("receive_icon"), iv_header, ImageLoaderConfig.options);
			tv_name.setText(object.optString("receive_nick"));
			// task_relation gets the 度 suffix, so 2 is shown as "2度".
			tv_task_relation.setText(object.optString("task_relation") + "度");
			tv_fri_relation.setText(object.optString("fri_relation"));
			return convertView;
		}
	}
	
	/**
	 * Handles every request of this screen; the stored url is used only in the log line.
	 */
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

		String url = "";
		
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
			Log.d("onSuccess", "请求成功"+content+",url:" + url);
			if (content != null) {
				try {
					// Turns the entities &amp; and &quot; back into & and " before parsing, so
					// quotes sent as &quot; become real JSON quotes.
					content = content.replaceAll("&amp;", "&");
					content = content.replaceAll("&quot;","\"");
					
					JSONObject jsonObj = new JSONObject(content);
					// Only status.succeed == 1 counts as success; anything else shows error_desc
					// and returns before the superclass call at the end.
					if (jsonObj.optJSONObject("status").optInt("succeed") == 1) {
						// The branch follows type at the moment the response arrives, not when the
						// request was sent.
						if (type.equals("data")) {
							JSONObject data = jsonObj.optJSONObject("data");
							//任务信息
							JSONObject task = data.optJSONObject("task");
							//请求者信息
							JSONObject asker = data.optJSONObject("asker");
							//相关度
							JSONArray relation = data.optJSONArray("relation");
							//发布者
							JSONObject release = data.optJSONObject("releases");
							//分页信息
							JSONObject page = data.optJSONObject("page");
							
							// Stored so onNext can stop at the last page; pageTotal 5 lets
							// pageIndex reach 5.
							totalPage = page.optInt("pageTotal");
							
							et_theme.setText(task.optString("task_theme"));
							String imgUrl = task.optString("task_icon");
							ImageLoader.getInstance().displayImage(imgUrl, iv_task_pic, ImageLoaderConfig.normal);
							task_id =  task.optString("id");
							et_tag.setText(task.optString("task_tags"));
							et_deep.setText(task.optString("task_count") + "度");
							et_content.setText(task.optString("task_content"));
							
							// Builds one "★ " per similarity point: similarity 3 gives "★ ★ ★ ",
							// and 0 or a missing value leaves the field empty.
							String gld = "";
							int length = task.optInt("similarity");
							for (int i = 0; i < length; i++) {
								gld += "★ ";
							}
							et_gld.setText(gld);
							
							// reward_type "2" shows the other-reward text; any other value is
							// shown followed by 金豆, so "1" becomes "1金豆".
							if (task.optString("reward_type").equals("2")) {
								et_reward_way.setText("其他回报");
							}else {
								et_reward_way.setText(task.optString("reward_type") + "金豆");
							}
							
							// Shows the period as start-end, formatting create_time and end_time
							// each with CalculateTime.getDate.
							et_time.setText(CalculateTime.getDate(task.optString("create_time")) + "-" + CalculateTime.getDate(task.optString("end_time")));
							et_name.setText(asker.optString("ask_name"));
							et_gender.setText(asker.optString("ask_sex"));
							et_draw_tag.setText(asker.optString("ask_tags"));
							et_birthday.setText(asker.optString("ask_birthday"));
							
							Log.d("relation", relation.toString());
							// Appends the relation entries to relatives; clearText empties the
							// list before each page change, so entries do not pile up across
							// pages.
							for (int i = 0; i < relation.length(); i++) {
								JSONObject object = relation.optJSONObject(i);
								relatives.add(object);
							}
							
							release_id = release.optString("release_id");
							tv_release_name.setText(release.optString("release_nick"));
							String releaseUrl = release.optString("release_icon");
							ImageLoader.getInstance().displayImage(releaseUrl, iv_header, ImageLoaderConfig.options);
							
							// A fresh adapter over the same list is set on every page response.
							adapter = new ListAdapter(relatives);
							lv_task_draw.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}else if (type.equals("submit")) {
							JSONObject data = jsonObj.optJSONObject("data");
							
							// The accept succeeded: shows the server's desc and closes the screen.
							Toast.makeText(DrawTaskActivity.this, data.optString("desc"), 2000).show();
							finish();
						}
						
					}else {
						Toast.makeText(DrawTaskActivity.this, jsonObj.optJSONObject("status").optString("error_desc"), Toast.LENGTH_SHORT).show();
						//服务器暂时未找到相关信息
						if (jsonObj.optJSONObject("status").optString("error_desc").equals("未找到相关信息")) {
							finish();
						}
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
			// Shows the progress dialog when a request starts; onFinish hides it and onDestroy
			// dismisses it.
			dialog.show();
		}
		@Override
		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
			if (dialog.isShowing()) {
				dialog.hide();
			}
		}
	}
	
	/**
	 * Steps back one page: from page 1 the index drops to 0, is reset to 1 and a toast shows with
	 * no request; otherwise the fields are cleared and that page is fetched.
	 */
	public void onLast(View v) {
		type = "data";
		pageIndex--;
		if (pageIndex < 1) {
			pageIndex = 1;
			Toast.makeText(this, "没有上一个任务了", 2000).show();
		}else {
			clearText();
			
			RequestParams params = new RequestParams();
			params.put("receive_id", uid);
			params.put("page", String.valueOf(pageIndex));
			
			asyncHttpClient.get(this, Constants.API_URL + "/TaskReceive/listTask?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/TaskReceive/listTask?"));
		}
	}
	
	/**
	 * Steps forward one page and stops at totalPage: with totalPage 3 and pageIndex 3, the index
	 * becomes 4, is set back to 3 and a toast shows instead of a request.
	 */
	public void onNext(View v) {
		type = "data";
		pageIndex++;
		if (pageIndex > totalPage) {
			pageIndex = totalPage;
			Toast.makeText(this, "没有下一个任务了", 2000).show();
		}else {
			Log.d("pageIndex", pageIndex + "");
			// Clearing before the request keeps the old task's text from showing while the next
			// page loads.
			clearText();
			
			RequestParams params = new RequestParams();
			params.put("receive_id", uid);
			params.put("page", String.valueOf(pageIndex));
			
			asyncHttpClient.get(this, Constants.API_URL + "/TaskReceive/listTask?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/TaskReceive/listTask?"));
		}
	}
	
	/**
	 * Blanks every text field and empties the shared relatives list; the adapter check covers
	 * calls made before the first page response created one. Images keep their last content.
	 */
	private void clearText(){
		et_theme.setText("");
		et_tag.setText("");
		et_deep.setText("");
		et_content.setText("");
		et_gld.setText("");
		et_reward_way.setText("");
		et_time.setText("");
		et_name.setText("");
		et_gender.setText("");
		et_draw_tag.setText("");
		et_birthday.setText("");
		
		tv_release_name.setText("");
		
		relatives.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Accepts the shown task using task_id from the last page response; type "submit" makes the
	 * handler show the reply and finish. Before any page has loaded, task_id is still empty.
	 */
	public void onSure(View v) {
		type = "submit";
		
		RequestParams params = new RequestParams();
		params.put("receive_id", uid);
		params.put("task_id", task_id);
		
		asyncHttpClient.get(this, Constants.API_URL + "/TaskReceive/receive?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/TaskReceive/receive?"));
		
		Log.d("onSure", Constants.API_URL + "/TaskReceive/receive?" + params.toString());
	}
	
	/**
	 * Opens DialogueActivity between the user (uid) and the task publisher (release_id, passed as
	 * fid).
	 */
	public void onDialog(View v) {
		Intent intent = new Intent(this, DialogueActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("fid", release_id);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the progress dialog so it does not outlive the activity.
		dialog.dismiss();
	}
}
