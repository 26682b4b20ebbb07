/*
 * Shows the signed-in user's messages, loaded page by page from the listMessage endpoint using the
 * uid stored in the "login" preferences. onCreate asks for page 1. A header pull resets pageIndex
 * to 1 and fetches again. A footer pull moves pageIndex on and fetches the next page while it does
 * not pass totalPage. Each reply goes to MAsyncHttpResponseHandler, which parses the JSON, updates
 * totalPage, clears or extends the shared messages list and binds DataAdapter; tapping a row opens
 * a screen chosen by the message's type.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvotor.base.BaseActivity;
import com.norvotor.model.Msg;
import com.norvotor.util.CalculateTime;
import com.norvotor.util.ImageLoaderConfig;
import com.norvotor.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyMsgActivity extends BaseActivity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	private PullToRefreshView mPullToRefreshView;
	/**
	 * pageIndex is read when a reply arrives, not when the request is sent, so its value at that
	 * moment decides whether the handler clears the list or appends to it.
	 */
	private int pageIndex = 1, totalPage = 1;
	private ListView lv_msg;
	private DataAdapter mAdapter;
	private SharedPreferences spf;
	/**
	 * The adapter is given this same list object and the handler edits it in place, so rows change
	 * only after notifyDataSetChanged is called.
	 */
	private List<Msg> messages = new ArrayList<Msg>();
	/**
	 * The click listener fills these from the tapped row, and getView also writes type while
	 * binding rows, so type holds whichever of the two ran last.
	 */
	private String uid = "", msg_id = "", fid = "", tid = "", type = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_msg);
		lv_msg = (ListView) findViewById(R.id.lv_msg);
		AppInstance.getInstance().addActivity(this);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		spf = getSharedPreferences("login", MODE_PRIVATE);
		uid = spf.getString("uid", "");
		// First request: mAdapter stays null until a successful page 1 reply is parsed, and that
		// reply creates and sets the adapter.
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("page", String.valueOf(pageIndex));
		Log.d("MyMsg", Constants.API_URL + "/Message/listMessage?"
				+ params.toString());
		asyncHttpClient.get(this,
				Constants.API_URL + "/Message/listMessage?", params,
				new MAsyncHttpResponseHandler(
						Constants.API_URL + "/Message/listMessage?"));

		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		lv_msg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				msg_id = messages.get(position).getId();
				fid = messages.get(position).getUid();
				tid = messages.get(position).getTid();
				type = messages.get(position).getType();
				Intent intent = new Intent();
				// Type "2" opens DialogueActivity with the message id, the sender uid as fid, and
				// the type; "0" and "1" open MsgDetailActivity with the id only; any other type
				// does nothing.
				if (type.equals("2")) {
					intent.setClass(MyMsgActivity.this, DialogueActivity.class);
					intent.putExtra("msg_id", msg_id);
					intent.putExtra("fid", fid);
					intent.putExtra("type", type);
					startActivity(intent);
				} else if (type.equals("0") || type.equals("1")) {
					intent.setClass(MyMsgActivity.this, MsgDetailActivity.class);
					intent.putExtra("msg_id", msg_id);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page start and resume, paired with the end and pause calls in onPause.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Posted to the view's queue, so the paging work runs on the UI thread after the pull
		// callback has returned.
		mPullToRefreshView.post(new Runnable() {
			@Override
			public void run() {
				// The cursor is raised before the check, so with totalPage 3 and pageIndex 3 it
				// becomes 4 and the toast shows instead of a request. The footer indicator is
				// closed right away in both cases, not when the reply arrives.
				pageIndex++;
				if (pageIndex <= totalPage) {
					RequestParams params = new RequestParams();
					params.put("uid", uid);
					params.put("page", String.valueOf(pageIndex));
					asyncHttpClient.get(MyMsgActivity.this,
							Constants.API_URL + "/Message/listMessage?",
							params, new MAsyncHttpResponseHandler(
									Constants.API_URL + "/Message/listMessage?"));
					mAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(MyMsgActivity.this, "已经加载完了...", 2000)
							.show();
				}
				mPullToRefreshView.onFooterRefreshComplete();
			}
		});
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.post(new Runnable() {
			@Override
			public void run() {
				// Going back to 1 makes the handler clear messages and set a fresh adapter when
				// this reply arrives.
				pageIndex = 1;
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("page", String.valueOf(pageIndex));
				asyncHttpClient.get(MyMsgActivity.this,
						Constants.API_URL + "/Message/listMessage?",
						params, new MAsyncHttpResponseHandler(
								Constants.API_URL + "/Message/listMessage?"));
				// The header label is stamped with the current local time, and the indicator
				// closes before the request has finished.
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:"
						+ new Date().toLocaleString());
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		});
	}

	/**
	 * Binds each Msg to a layout_msg_item row. The item id is simply the row position.
	 */
	class DataAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Msg> messages;

		public DataAdapter(List<Msg> messages) {
			this.messages = messages;
			inflater = LayoutInflater.from(MyMsgActivity.this);
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a new row is inflated and has its four views looked up; a recycled row gets its
			// holder back from the tag, which avoids findViewById calls while scrolling.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.layout_msg_item, null);
				holder.iv_header = (ImageView) convertView
						.findViewById(R.id.iv_header);
				holder.tv_type = (TextView) convertView
						.findViewById(R.id.tv_type);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Msg msg = messages.get(position);
			ImageLoader.getInstance().displayImage(msg.getIcon(),
					holder.iv_header, ImageLoaderConfig.options);
			// Maps the type code to a label: "0" system message, "1" push message, "2" friend
			// message. Any other code leaves the label empty.
			type = msg.getType();
			String typeStr = "";
			if (type.equals("0")) {
				typeStr = "系统消息";
			} else if (type.equals("1")) {
				typeStr = "推送消息";
			} else if (type.equals("2")) {
				typeStr = "好友消息";
			}
			holder.tv_type.setText(typeStr);
			holder.tv_content.setText(msg.getCont());
			String time = CalculateTime.getStrTime(msg.getCtime());
			holder.tv_time.setText(time);
			return convertView;
		}
	}

	/**
	 * Holds a row's views and is stored on the row with setTag, so getView can reuse them.
	 */
	static class ViewHolder {
		public ImageView iv_header;
		public TextView tv_type;
		public TextView tv_content;
		public TextView tv_time;
	}

	/**
	 * A new instance is made for each request. Its callbacks act on the activity's shared fields,
	 * so a reply is applied against whatever pageIndex holds when it arrives.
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
			Log.d("onSuccess", "请求成功");
			if (content != null) {
				try {
					// the response comes HTML-escaped
					content = content.replaceAll("&quot;", "\"");
					content = content.replaceAll("&amp;", "&");
					JSONObject jsonObj = new JSONObject(content);
					Log.d("onSuccess:", content);
					// If status.succeed is not 1, status.error_desc is shown in a toast and
					// parsing stops. A reply without a status object throws here and falls into
					// the empty catch, so nothing is shown.
					if (jsonObj.optJSONObject("status").optInt("succeed") != 1) {
						Toast.makeText(
								MyMsgActivity.this,
								jsonObj.optJSONObject("status").optString(
										"error_desc"), Toast.LENGTH_SHORT).show();
						return;
					} else {
						JSONObject data = jsonObj.optJSONObject("data");
						JSONObject page = data.optJSONObject("page");
						// totalPage is updated from every successful page, so the footer check
						// always compares against the most recent count.
						totalPage = page.optInt("pageTotal");
						JSONArray jsonArray = data.optJSONArray("list");
						// Page 1 replaces the list and later pages append to it: a page 2 reply
						// with 10 items on top of 10 existing rows gives 20 rows.
						if (pageIndex == 1) {
							messages.clear();
						}
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = jsonArray.optJSONObject(i);
							Msg msg = new Msg();
							msg.setId(object.optString("id"));
							String cont = object.optString("cont");
							msg.setCont(cont);
							msg.setCtime(object.optString("ctime"));
							msg.setStatus(object.optString("status"));
							msg.setTid(object.optString("tid"));
							String type = object.optString("type");
							msg.setType(type);
							msg.setUid(object.optString("uid"));
							msg.setNick(object.optString("nick"));
							msg.setIcon(object.optString("icon"));
							messages.add(msg);
						}
						// A new adapter is set only for page 1 or when none exists yet; later
						// pages keep the existing adapter and just notify it.
						if (mAdapter == null || pageIndex == 1) {
							mAdapter = new DataAdapter(messages);
							lv_msg.setAdapter(mAdapter);
						}
						mAdapter.notifyDataSetChanged();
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
		}

		@Override
		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);
			// 加载失败退回页码，下次重新加载该页
			if (pageIndex > 1) {
				// A failed page 3 puts the cursor back to 2, so the next footer pull raises it to
				// 3 again; page 1 is never lowered, so the cursor stays at 1 or above.
				pageIndex--;
			}
		}
	}
}
