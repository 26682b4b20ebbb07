/*
 * Shows the user's friends in a pull-to-refresh list, loaded page by page from the listFriend
 * endpoint with the uid from the "login" preferences and the current search text. onCreateView
 * builds the HTTP client, loading dialog and adapter, then asks for page 1. A header pull or
 * setValue asks for page 1 again, and a footer pull asks for pageIndex + 1 while that is within
 * totalPage. The reply handler replaces friends for page 1, appends later pages, stores totalPage
 * and refreshes the adapter; a failure steps pageIndex back. Tapping a row opens the detail screen
 * with that row's fid.
 */
package com.ixmerel.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvotor.cons.Constants;
import com.norvotor.reward.FriendDetailActivity;
import com.norvotor.reward.R;
import com.norvotor.util.ImageLoaderConfig;
import com.norvotor.view.LoadingDialog;
import com.norvotor.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主页面 Fragment -- 好友
 */
public class FriendListFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	private PullToRefreshView mPullToRefreshView;
	private ListView lv_friend;
	private DataAdapter mAdapter;
	/**
	 * Server rows in display order; the adapter and the row click both index it by list position,
	 * so it must stay in step with what the adapter has been told.
	 */
	private List<JSONObject> friends = new ArrayList<JSONObject>();
	/**
	 * Last requested page, counted from 1; it is set when the request goes out, and the reply
	 * handler reads it to choose between replacing and appending.
	 */
	private int pageIndex = 1;
	/**
	 * Page count from the last successful reply; with the initial 1, a footer pull before any
	 * reply only shows the end-of-list toast.
	 */
	private int totalPage = 1;
	private String uid = "";
	private String search = "";
	private AsyncHttpClient asyncHttpClient;
	private LoadingDialog dialog;

	/**
	 * Paired with onPageEnd in onPause, so the analytics page timing opens and closes with the
	 * page's visibility.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen");
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// uid is read once per view creation, so a later login change is seen only when the view
		// is rebuilt.
		SharedPreferences spf = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
		uid = spf.getString("uid", "");
		asyncHttpClient = new AsyncHttpClient();
		// Cookies are kept in a persistent store, so requests reuse cookies saved in earlier
		// sessions.
		asyncHttpClient.setCookieStore(new PersistentCookieStore(getActivity()));
		dialog = new LoadingDialog(getActivity(), R.style.LoadingDialog);
		View view = inflater.inflate(R.layout.fragment_main_friend, container, false);
		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
		lv_friend = (ListView) view.findViewById(R.id.lv_friend);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mAdapter = new DataAdapter();
		lv_friend.setAdapter(mAdapter);
		lv_friend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), FriendDetailActivity.class);
				// position maps directly onto friends, the same list the adapter serves.
				intent.putExtra("fid", friends.get(position).optString("fid"));
				startActivity(intent);
			}
		});
		loadPage(1);
		return view;
	}

	private void loadPage(int page) {
		// Example: with pages 1 and 2 loaded, pageIndex is 2 and a footer pull calls loadPage(3),
		// so that reply is appended.
		pageIndex = page;
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("page", String.valueOf(page));
		params.put("search", search);
		String url = Constants.API_URL + "/FriendInfo/listFriend?";
		Log.d("friendList", url + params.toString());
		asyncHttpClient.get(getActivity(), url, params, new MAsyncHttpResponseHandler());
	}

	/** 搜索好友 */
	public void setValue(String content) {
		// A new search restarts at page 1, so its reply replaces the previous results instead of
		// being appended.
		search = content;
		loadPage(1);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dialog.dismiss();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Example: totalPage 3 and pageIndex 2 request page 3; with pageIndex 3 no request is made
		// and only the toast shows.
		if (pageIndex < totalPage) {
			loadPage(pageIndex + 1);
		} else {
			Toast.makeText(getActivity(), "已经加载完了...", Toast.LENGTH_SHORT).show();
		}
		// The footer is reset at once, not when the reply comes; the loading dialog covers the
		// request in the meantime.
		mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		loadPage(1);
		// The header closes as soon as the request is sent, stamped with the current local time.
		mPullToRefreshView.onHeaderRefreshComplete("最近更新:" + new Date().toLocaleString());
	}

	class DataAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_friend_list_item, null);
			}
			ImageView header = (ImageView) convertView.findViewById(R.id.iv_friend_header);
			TextView name = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tags = (TextView) convertView.findViewById(R.id.tv_friend_tags);
			JSONObject friend = friends.get(position);
			// optString gives "" for a missing key, so a missing or empty markname falls back to
			// nickname.
			String markname = friend.optString("markname");
			name.setText(markname.length() > 0 ? markname : friend.optString("nickname"));
			tags.setText(friend.optString("friend_tags"));
			// The header options show the default avatar while loading, for an empty URL and on
			// failure.
			ImageLoader.getInstance().displayImage(friend.optString("friend_icon"), header, ImageLoaderConfig.options);
			return convertView;
		}
	}

	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(String content) {
			if (content != null) {
				try {
					// Entities are unescaped before parsing, &quot; first, so "&amp;quot;" becomes
					// "&quot;" and not a bare quote.
					content = content.replaceAll("&quot;", "\"");
					content = content.replaceAll("&amp;", "&");
					JSONObject jsonObj = new JSONObject(content);
					// Any succeed value other than 1 shows error_desc and leaves friends and
					// totalPage as they were.
					if (jsonObj.optJSONObject("status").optInt("succeed") != 1) {
						Toast.makeText(getActivity(), jsonObj.optJSONObject("status").optString("error_desc"),
								Toast.LENGTH_SHORT).show();
						return;
					}
					JSONObject data = jsonObj.optJSONObject("data");
					// totalPage is taken from each successful reply, so the footer limit follows
					// the server's latest count.
					totalPage = data.optJSONObject("page").optInt("pageTotal");
					JSONArray list = data.optJSONArray("list");
					// Page 1 (first load, header pull or new search) replaces the list; later
					// pages are appended.
					if (pageIndex == 1) {
						friends.clear();
					}
					for (int i = 0; i < list.length(); i++) {
						friends.add(list.optJSONObject(i));
					}
					mAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
			super.onSuccess(content);
		}

		@Override
		public void onStart() {
			super.onStart();
			// Shown for each request this handler serves, and hidden rather than dismissed on
			// finish so it can be shown again.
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
			// 加载失败退回页码，下次重新加载该页
			if (pageIndex > 1) {
				// Example: a footer pull sets pageIndex to 3, the request fails, pageIndex drops
				// back to 2 and the next footer pull asks for page 3 again; page 1 is never
				// stepped below.
				pageIndex--;
			}
		}
	}
}
