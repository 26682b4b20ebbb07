/*
 * Shows a pull-to-refresh list of tasks fetched page by page from the server, and can replace it
 * with search results. onCreateView reads the stored uid, builds one AsyncHttpClient with a
 * persistent cookie store, and half a second later requests page 1. MAsyncHttpResponseHandler
 * parses each response into the shared finds list, which DataAdapter renders. The fields flag,
 * pageIndex and totalPage are shared state: flag picks how a response is parsed, pageIndex decides
 * whether a list response replaces or extends finds, and footer pulls stop once pageIndex passes
 * totalPage. Tapping a row opens the detail screen with that row's task_id.
 */
package com.ixmerel.fragment;

import com.norvotor.cons.Constants;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.norvotor.model.Find;
import com.norvotor.reward.FindDetailActivity;
import com.norvotor.reward.R;
import com.norvotor.util.CalculateTime;
import com.norvotor.util.ImageLoaderConfig;
import com.norvotor.view.LoadingDialog;
import com.norvotor.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主页面 Fragment -- 寻找
 * 
 */
public class FindListFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	private PullToRefreshView mPullToRefreshView;
	private ListView lv_find;
	private DataAdapter mAdapter;
	/**
	 * Backing list shared by reference with DataAdapter, so clearing or appending here is what the
	 * list shows after notifyDataSetChanged.
	 */
	private List<Find> finds = new ArrayList<Find>();
	/**
	 * 1-based page last requested; 1 makes the next list response replace finds, and any higher
	 * value appends. It is set to 0 after a search and stepped back by one when a list request
	 * fails.
	 */
	private int pageIndex = 1;
	/**
	 * Page count from the last list response's data.page.pageTotal; footer pulls beyond it show a
	 * toast instead of sending a request.
	 */
	private int totalPage = 1;
	private String uid = "";
	/**
	 * Either "list" or "search"; it is read when a response arrives, so it must be set before the
	 * request is sent.
	 */
	private String flag = "list";
	private AsyncHttpClient asyncHttpClient;
	private PersistentCookieStore persistentCookieStore;
	private LoadingDialog dialog;
	private SharedPreferences spf;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}
	
	
	public void onResume() {
		
		super.onResume();
		MobclickAgent.onPageStart("MainScreen"); //统计页面
	}
		
	

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen"); 
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Empty when no uid is stored; it is sent as release_id with searches.
		spf = this.getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
		uid = spf.getString("uid", "");
		asyncHttpClient = new AsyncHttpClient();
		persistentCookieStore = new PersistentCookieStore(this.getActivity());
		// The persistent store keeps cookies across app runs, so requests carry any session saved
		// earlier.
		asyncHttpClient.setCookieStore(persistentCookieStore);
		View view = inflater.inflate(R.layout.fragment_main_find, container, false);

		dialog = new LoadingDialog(this.getActivity(), R.style.LoadingDialog);
		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
		lv_find = (ListView) view.findViewById(R.id.lv_find);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		lv_find.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), FindDetailActivity.class);
				// position indexes finds directly, which holds because the adapter is built on the
				// same list and the list view adds no header rows.
				intent.putExtra("task_id", finds.get(position).getTask_id());
				startActivity(intent);
			}
		});
		// Delays the first load by 500 ms on the main thread; pageIndex is still 1, so the
		// response fills finds from scratch.
		myHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadData();
			}
		}, 500);
		return view;
	}

	/**
	 * Always asks for page 1 without touching pageIndex or flag.
	 */
	private void loadData() {
		RequestParams params = new RequestParams();
		params.put("page", "1");
		Log.e("findlist", Constants.API_URL + "/TaskFind/listFind?"+params.toString());
		
		asyncHttpClient.get(this.getActivity(), Constants.API_URL + "/TaskFind/listFind?", params,
				new MAsyncHttpResponseHandler(Constants.API_URL + "/TaskFind/listFind?"));
	}

	/**
	 * Setting flag to "search" before sending makes the handler read data as a plain array and
	 * replace finds; type is always "2".
	 */
	public void setValue(String content) {
		flag = "search";
		System.out.println("setValue:" + content);
		RequestParams params = new RequestParams();
		params.put("release_id", uid);
		params.put("search", content);
		params.put("type", "2");
		asyncHttpClient.get(this.getActivity(), Constants.API_URL + "/TaskSearch/searchTask?", params,
				new MAsyncHttpResponseHandler(Constants.API_URL + "/TaskSearch/searchTask?"));
	}

	/**
	 * Handles every request from this fragment; url records which endpoint was called so the
	 * handler can tell a search from a list load.
	 */
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

		String url;

		public MAsyncHttpResponseHandler(String url) {
			this.url = url;
		}

		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
		}

		@Override
		public void onSuccess(String content) {

			Log.d("onSuccess", "请求成功");
			if (content != null) {
				try {
					// &quot; is replaced before &amp;, so a literal "&amp;quot;" ends up as
					// "&quot;" rather than as a quote.
					content = content.replaceAll("&quot;", "\"");
					content = content.replaceAll("&amp;", "&");
					// Any JSON or null-field exception below ends the parse silently in the empty
					// catch.
					JSONObject jsonObj = new JSONObject(content);
					Log.d("find onSuccess:", content);
					// Any status.succeed other than 1 shows status.error_desc and stops; a failed
					// search also resets flag so later pulls work on the list again.
					if (jsonObj.optJSONObject("status").optInt("succeed") != 1) {
						if (url.contains("/TaskSearch/")) {
							flag = "list";
						}
						Toast.makeText(getActivity(), jsonObj.optJSONObject("status").optString("error_desc"), Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if (flag.equals("list")) {
						JSONObject data = jsonObj.optJSONObject("data");
						JSONObject page = data.optJSONObject("page");
						totalPage = page.optInt("pageTotal");
						Log.d("pageTotal", totalPage + "");
						JSONArray list = data.optJSONArray("list");
						// Page 1 replaces the list, and later pages append to it.
						if (pageIndex == 1) {
							finds.clear();
						}
						for (int i = 0; i < list.length(); i++) {
							Find find = new Find();
							JSONObject obj = list.optJSONObject(i);
							find.setId(obj.optString("id"));
							find.setSend_id(obj.optString("send_id"));
							find.setSend_icon(obj.optString("send_icon"));
							find.setSend_nick(obj.optString("send_nick"));
							find.setTask_id(obj.optString("task_id"));
							find.setTask_theme(obj.optString("task_theme"));
							find.setTask_icon(obj.optString("task_icon"));
							find.setReward_type(obj.optString("reward_type"));
							find.setBeans_reward(obj.optString("beans_reward"));
							find.setTask_ctime(obj.optString("task_ctime"));
							find.setTask_etime(obj.optString("task_etime"));
							find.setTask_status(obj.optString("task_status"));
							find.setSimilarity(obj.optString("similarity"));
							System.out.println("find:" + pageIndex);
							finds.add(find);
						}
						// The adapter is rebuilt only for page 1 or when none exists yet; for
						// later pages the existing adapter already points at finds, so notifying
						// is enough.
						if (mAdapter == null || pageIndex == 1) {
							mAdapter = new DataAdapter(finds);
							lv_find.setAdapter(mAdapter);
						}
						mAdapter.notifyDataSetChanged();
					} else if (flag.equals("search")) {
						// Search results arrive as an array directly under data, with no paging,
						// and always replace finds.
						JSONArray data = jsonObj.optJSONArray("data");
						finds.clear();
						for (int i = 0; i < data.length(); i++) {
							Find find = new Find();
							JSONObject obj = data.optJSONObject(i);
							find.setId(obj.optString("id"));
							find.setSend_id(obj.optString("send_id"));
							find.setSend_icon(obj.optString("send_icon"));
							find.setSend_nick(obj.optString("send_nick"));
							find.setTask_id(obj.optString("task_id"));
							find.setTask_theme(obj.optString("task_theme"));
							find.setTask_icon(obj.optString("task_icon"));
							find.setReward_type(obj.optString("reward_type"));
							find.setBeans_reward(obj.optString("beans_reward"));
							find.setTask_ctime(obj.optString("task_ctime"));
							find.setTask_etime(obj.optString("task_etime"));
							find.setTask_status(obj.optString("task_status"));
							find.setSimilarity(obj.optString("similarity"));
							finds.add(find);
						}
						mAdapter = new DataAdapter(finds);
						lv_find.setAdapter(mAdapter);
						// Later header and footer pulls page the normal list again, while the
						// search results stay on screen until one of them loads.
						flag = "list";
						pageIndex = 0; // 下次上拉从列表第一页开始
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
		public void onFinish() {
			super.onFinish();
			try {
				// Hides the loading dialog after every request, success or failure; exceptions
				// from the dialog are ignored.
				if (dialog.isShowing()) {
					dialog.hide();
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable error,
				String content) {
			super.onFailure(statusCode, error, content);
			// 搜索失败回到列表；加载失败退回页码，下次重新加载该页
			if (url.contains("/TaskSearch/")) {
				flag = "list";
			} else if (pageIndex > 0) {
				pageIndex--;
			}
		}

	}

	/**
	 * Only used to post the delayed first load, on the thread that created the fragment.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dialog.dismiss();
	}

	
	
	
	@Override
	public void onFooterRefresh(final PullToRefreshView view) {
		// The work is posted to the refresh view's queue and runs on the UI thread after the
		// current event.
		mPullToRefreshView.post(new Runnable() {
			@Override
			public void run() {
				// While flag is not "list", a footer pull only ends the refresh animation.
				if (flag.equals("list")) {
					// Example: with totalPage 3 and pageIndex 3, the pull raises it to 4, which
					// fails the check and shows the toast. pageIndex then stays 4, so every later
					// pull also lands past totalPage until a header refresh resets it.
					pageIndex = pageIndex + 1;
					if (pageIndex <= totalPage) {
						RequestParams params = new RequestParams();
						String s = String.valueOf(pageIndex);
						params.put("page", s);
						Log.d("findlist", Constants.API_URL + "/TaskFind/listFind?"+params.toString());
						asyncHttpClient.get(getActivity(), Constants.API_URL + "/TaskFind/listFind?", params,
								new MAsyncHttpResponseHandler(Constants.API_URL + "/TaskFind/listFind?"));
						
						mAdapter.notifyDataSetChanged();

					} else {
						Toast.makeText(getActivity(), "已经加载完了...",2000).show();
					}
					// The footer is released right after the request is sent, not when the
					// response arrives.
					mPullToRefreshView.onFooterRefreshComplete();
				} else {
					mPullToRefreshView.onFooterRefreshComplete();
				}

			}
		});

	
	}

	@Override
	public void onHeaderRefresh(final PullToRefreshView view) {
		mPullToRefreshView.post(new Runnable() {
			@Override
			public void run() {
				if (flag.equals("list")) {
					// Resetting to 1 makes the response clear finds before it adds page 1.
					pageIndex = 1;
					RequestParams params = new RequestParams();
					params.put("page", String.valueOf(pageIndex));
					asyncHttpClient.get(getActivity(), Constants.API_URL + "/TaskFind/listFind?", params,
							new MAsyncHttpResponseHandler(Constants.API_URL + "/TaskFind/listFind?"));
					// The header completes at once, labelled with the current time, before the
					// response lands.
					mPullToRefreshView.onHeaderRefreshComplete("最近更新:" + new Date().toLocaleString());
					mPullToRefreshView.onHeaderRefreshComplete();
				} else {
					mPullToRefreshView.onHeaderRefreshComplete();
				}
			}
		});
	}

	/**
	 * Renders whatever list it is given; the outer code passes the shared finds, so later appends
	 * show after a notify.
	 */
	class DataAdapter extends BaseAdapter {
		private List<Find> finds;
		private LayoutInflater inflater;

		public DataAdapter(List<Find> finds) {
			this.finds = finds;
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return finds.size();
		}

		@Override
		public Object getItem(int position) {
			return finds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A recycled convertView brings its ViewHolder in the tag, so findViewById runs only
			// once per row view.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.layout_find_list_item, null);
				viewHolder.user_header = (ImageView) convertView.findViewById(R.id.iv_find_header);
				viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.state = (TextView) convertView.findViewById(R.id.tv_find_state);
				viewHolder.find_img = (ImageView) convertView.findViewById(R.id.iv_find);
				viewHolder.title = (TextView) convertView.findViewById(R.id.tv_find_title);
				viewHolder.money = (TextView) convertView.findViewById(R.id.tv_moeny);
				viewHolder.count = (TextView) convertView.findViewById(R.id.tv_count);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Find m = finds.get(position);
			Log.d("TAG",m.getSend_icon());
			viewHolder.name.setText(m.getSend_nick());
		ImageLoader.getInstance().displayImage(m.getSend_icon(), viewHolder.user_header, ImageLoaderConfig.options);
			// Start and end are Unix-second strings shown as yyyyMMdd dates joined by a dash; a
			// non-numeric value throws NumberFormatException.
			viewHolder.time.setText(CalculateTime.getDate(m.getTask_ctime())+"-"+CalculateTime.getDate(m.getTask_etime()));
			
			String state = m.getTask_status();
			// Statuses 0, 1 and 2 each get their own background and label; other values leave the
			// view as it was last set.
			if (state.equals("0")) {
				viewHolder.state.setBackgroundDrawable(getActivity().getResources()
						.getDrawable(R.drawable.task_btn_1));
				viewHolder.state.setText("转发中");
			} else if ((state).equals("1")) {
				viewHolder.state.setBackgroundDrawable(getActivity().getResources()
						.getDrawable(R.drawable.task_btn_2));
				viewHolder.state.setText("请确认");
			} else if ((state).equals("2")) {
				viewHolder.state.setBackgroundDrawable(getActivity().getResources()
						.getDrawable(R.drawable.task_btn_3));
				viewHolder.state.setText("请评价");
			}
			ImageLoader.getInstance().displayImage(m.getTask_icon(), viewHolder.find_img, ImageLoaderConfig.normal);
			viewHolder.title.setText(m.getTask_theme());
			// Reward type 1 shows the bean amount, and type 2 shows a fixed text.
			if (m.getReward_type().equals("1")) {
				viewHolder.money.setText("赏金：" +
						
				m.getBeans_reward()+"金豆");
				
			}else if (m.getReward_type().equals("2")) {
				viewHolder.money.setText("赏金：其他回报");
			}
			viewHolder.count.setTextColor(getResources().getColor(R.color.Red));
			String cStr = "";
			// One star per unit of similarity: "3" gives three stars, and "0" or a negative number
			// gives none; a non-integer string throws NumberFormatException.
			for (int i = 0; i < Integer.parseInt(m.getSimilarity()); i++) {
				cStr += "★";
			}
			viewHolder.count.setText(cStr);

			return convertView;
		}

	}

	/**
	 * Holds a row's child views in its tag so getView skips repeated lookups.
	 */
	static class ViewHolder {
		public ImageView user_header;
		public TextView name;
		public TextView time;
		public TextView state;
		public ImageView find_img;
		public TextView title;
		public TextView money;
		public TextView count;
	}

}
