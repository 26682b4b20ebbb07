/*
 * Loads task summaries from the server and shows them in a pull-to-refresh list, and opens a
 * task's detail screen when a row is tapped. onCreateView builds the HTTP client, dialog and
 * views, then requests page 1. A pull-up requests the next page, a pull-down requests page 1
 * again, and setValue runs a search. All requests share one response handler class, which parses
 * each reply according to the current flag, fills the shared tasks list, and refreshes or replaces
 * the adapter. setValue and the refresh callbacks use the client created in onCreateView, so they
 * depend on it having run.
 */
package com.ixmerel.fragment;

import com.norvotor.cons.Constants;
import android.app.Activity;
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
import com.norvotor.model.Task;
import com.norvotor.reward.R;
import com.norvotor.reward.TaskDetailActivity;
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

/*
 * 显示所有任务的碎片
 */
public class TaskListFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	/**
	 * Backing list for the screen. The adapter holds this same reference, so the handler's clear
	 * and add calls show up after a notify, and item clicks index into it by position.
	 */
	private List<Task> tasks = new ArrayList<Task>();
	/**
	 * Stays null until the first successful list or search reply. It is replaced on every page-1
	 * reply and every search reply.
	 */
	private DataAdapter mAdapter;
	private ListView lv_task;
	/**
	 * Shown when each request starts and hidden when it finishes.
	 */
	private LoadingDialog dialog;
	private PullToRefreshView mPullToRefreshView;
	private AsyncHttpClient asyncHttpClient;
	/**
	 * Set on the client in onCreateView, so every request from this fragment goes out with the
	 * stored cookies.
	 */
	private PersistentCookieStore persistentCookieStore;
	/**
	 * Page of list results last requested. A header refresh resets it to 1, a search reply to 0 so
	 * that the next pull-up loads the first list page in place of the results, and a failed
	 * request steps it back.
	 */
	private int pageIndex = 1;
	/**
	 * Taken from "pageTotal" in the latest list reply. A pull-up sends no request once pageIndex
	 * passes it.
	 */
	private int totalPage = 1;
	/**
	 * Read from the "login" preferences with "" as the default, and sent as release_id with
	 * searches.
	 */
	private String uid = "";
	/**
	 * Either "list" or "search". It picks what a pull does and how a reply is parsed. The handler
	 * reads it when the reply arrives, not when the request is sent.
	 */
	private String flag = "list";
	private SharedPreferences spf;

	/**
	 * onCreateView has already run by this point, so mPullToRefreshView is set; this repeats the
	 * listener registration done there.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}

	/**
	 * The page name must match the one passed to onPageEnd in onPause so the two calls pair up.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before the searches in setValue, which send uid.
		spf = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
		uid = spf.getString("uid", "");
		asyncHttpClient = new AsyncHttpClient();
		persistentCookieStore = new PersistentCookieStore(getActivity());
		asyncHttpClient.setCookieStore(persistentCookieStore);
		dialog = new LoadingDialog(getActivity(), R.style.LoadingDialog);
		View v = inflater.inflate(R.layout.fragment_main_task, container, false);
		mPullToRefreshView = (PullToRefreshView) v.findViewById(R.id.main_pull_refresh_view);
		lv_task = (ListView) v.findViewById(R.id.lv_task);
		RequestParams params = new RequestParams();
		// The page "1" matches the initial pageIndex, so the reply clears the list and builds the
		// first adapter, because mAdapter is still null.
		params.put("page", "1");
		String url = Constants.API_URL + "/Task/listTask?";
		Log.e("taskList", url + params.toString());
		asyncHttpClient.get(getActivity(), url, params, new MAsyncHttpResponseHandler(url));
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		lv_task.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
				// The position maps straight into the shared tasks list that the adapter draws
				// from.
				intent.putExtra("task_id", tasks.get(position).getId());
				intent.putExtra("release_id", tasks.get(position).getRelease_id());
				startActivity(intent);
			}
		});
		return v;
	}

	/**
	 * Switches to search mode before sending, so the reply is parsed as a flat array. ctx is cast
	 * to Activity for the log line, so a Context that is not an Activity throws
	 * ClassCastException.
	 */
	public void setValue(Context ctx, String content) {
		flag = "search";
		System.out.println("setValue:" + content + "," + ((Activity) ctx).getLocalClassName());
		RequestParams params = new RequestParams();
		params.put("release_id", uid);
		params.put("search", content);
		params.put("type", "1");
		
		String url = Constants.API_URL + "/TaskSearch/searchTask?";
		asyncHttpClient.get(getActivity(), url, params, new MAsyncHttpResponseHandler(url));
	}

	public void onDestroyView() {
		super.onDestroyView();
		// Closes the loading dialog along with the view, so it does not outlive the view.
		dialog.dismiss();
	}

	// 上拉加载更多
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The work is posted to the view's queue, so it runs on the UI thread after the current
		// gesture has been handled.
		mPullToRefreshView.post(new Runnable() {
			@Override
			public void run() {
				if (flag.equals("list")) {
					// The counter moves before the bound check. With totalPage 2 and pageIndex 1,
					// a pull requests page 2; the next pull makes it 3, which is above 2, so only
					// the toast shows.
					pageIndex++;
					if (pageIndex <= totalPage) {
						RequestParams params = new RequestParams();
						params.put("page", String.valueOf(pageIndex));
						String url = Constants.API_URL + "/Task/listTask?";
						Log.d("pageIndex", url + params.toString());
						asyncHttpClient.get(getActivity(), url, params, new MAsyncHttpResponseHandler(url));
						// This runs before the reply arrives. The handler notifies again after it
						// has appended the new rows.
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getActivity(), "已经加载完了...", 2000).show();
					}
					// The footer closes at once rather than when the reply lands; the loading
					// dialog covers the wait.
					mPullToRefreshView.onFooterRefreshComplete();
				} else if (flag.equals("search")) {
					// Search results are not paged, so this only closes the footer. The mode
					// returns to "list" once a search reply succeeds.
					mPullToRefreshView.onFooterRefreshComplete();
				}
			}
		});
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.post(new Runnable() {
			@Override
			public void run() {
				if (flag.equals("list")) {
					// Setting the page to 1 makes the handler clear the list and build a new
					// adapter when the reply comes back.
					pageIndex = 1;
					RequestParams params = new RequestParams();
					params.put("page", String.valueOf(pageIndex));
					String url = Constants.API_URL + "/Task/listTask?";
					asyncHttpClient.get(getActivity(), url, params, new MAsyncHttpResponseHandler(url));
					mPullToRefreshView.onHeaderRefreshComplete("最近更新:" + new Date().toLocaleString());
					mPullToRefreshView.onHeaderRefreshComplete();
				} else if (flag.equals("search")) {
					mPullToRefreshView.onHeaderRefreshComplete("最近更新:" + new Date().toLocaleString());
					mPullToRefreshView.onHeaderRefreshComplete();
				}
			}
		});
	}

	// 自定义Adapter
	class DataAdapter extends BaseAdapter {
		/**
		 * This is the fragment's own tasks list, passed in by the handler, so no copy is kept.
		 */
		private List<Task> tasks;
		private LayoutInflater inflater;

		public DataAdapter(List<Task> tasks) {
			this.tasks = tasks;
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return tasks.size();
		}

		@Override
		public Object getItem(int position) {
			return tasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position is used as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated and their child views looked up only when the list has no recycled
			// row to reuse. Reused rows get their holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.layout_task_list_item, null);
				holder.user_header = (ImageView) convertView.findViewById(R.id.iv_task_header);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.state = (TextView) convertView.findViewById(R.id.tv_task_state);
				holder.task_img = (ImageView) convertView.findViewById(R.id.iv_task);
				holder.title = (TextView) convertView.findViewById(R.id.tv_task_title);
				holder.money = (TextView) convertView.findViewById(R.id.tv_moeny);
				holder.count = (TextView) convertView.findViewById(R.id.tv_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Task task = tasks.get(position);
			Log.d("TAG", task.getRelease_icon());
			holder.name.setText(task.getRelease_nick());
			// 载入发布者头像
			ImageLoader.getInstance().displayImage(task.getRelease_icon(), holder.user_header, ImageLoaderConfig.options);
			// 显示发布时间和结束时间
			holder.time.setText(CalculateTime.getDate(task.getCreate_time()) + "-" + CalculateTime.getDate(task.getEnd_time()));
			// Status strings "0", "1" and "2" each pick a background and a label.
			String state = task.getTask_status();
			if (state.equals("0")) {
				holder.state.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.task_btn_1));
				holder.state.setText("转发中");
			} else if (state.equals("1")) {
				holder.state.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.task_btn_3));
				holder.state.setText("请确认");
			} else if (state.equals("2")) {
				holder.state.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.task_btn_2));
				holder.state.setText("请评价");
			}
			ImageLoader.getInstance().displayImage(task.getTask_icon(), holder.task_img, ImageLoaderConfig.normal);
			holder.title.setText(task.getTask_theme());
			// Reward type "1" shows the bean amount, and "2" shows fixed text in its place.
			if (task.getReward_type().equals("1")) {
				holder.money.setText("赏金：" + task.getBeans_reward() + "金豆");
			} else if (task.getReward_type().equals("2")) {
				holder.money.setText("赏金：其他回报");
			}
			holder.count.setText("已转发：" + task.getRepeat_count() + "人");
			return convertView;
		}

	}

	/**
	 * Caches the child views of one row, so findViewById runs only once for each inflated row.
	 */
	static class ViewHolder {
		public ImageView user_header; // 发布者用户头像
		public TextView name; // 用户昵称
		public TextView time; // 发布时间 - 结束时间
		public TextView state; // 任务状态
		public ImageView task_img; // 任务图片
		public TextView title; // 标题
		public TextView money; // 赏金 - 赏金：***金豆
		public TextView count; // 转发次数 - 已转发：***人
	}

	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		/**
		 * Kept so the failure paths can tell a search request from a list request by its path.
		 */
		String url = "";

		public MAsyncHttpResponseHandler(String url) {
			this.url = url;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Defers to the base class. The reply is parsed in onSuccess(String).
			super.onSuccess(statusCode, headers, responseBody);
		}

		@Override
		public void onSuccess(String content) {
			Log.d("onSuccess", "请求成功");
			String result = content;
			if (result != null) {
				try {
					// Entities are unescaped before parsing. &quot; is replaced first, so
					// "&amp;quot;" ends up as the literal text "&quot;" rather than a quote mark.
					result = result.replaceAll("&quot;", "\"");
					result = result.replaceAll("&amp;", "&");
					JSONObject jsonObj = new JSONObject(result);
					Log.d("task onSuccess:", result);
					// Expects an object "status" with an int "succeed", and "data" beside it. Any
					// other value of succeed takes the error branch.
					if (jsonObj.optJSONObject("status").optInt("succeed") == 1) {
						if (flag.equals("list")) {
							// list
							JSONObject data = jsonObj.optJSONObject("data");
							// page
							JSONObject page = data.optJSONObject("page");
							// Updated on every list reply, so the bound follows the server if the
							// task count changes.
							totalPage = page.optInt("pageTotal");
							// list
							JSONArray list = data.optJSONArray("list");

							// 成功 -> 覆盖
							if (pageIndex == 1)
								tasks.clear();

							// 解析数据
							for (int i = 0; i < list.length(); i++) {
								Task task = new Task();
								JSONObject obj = list.optJSONObject(i);
								// optString gives "" for a missing key, so the adapter's equals
								// checks on these fields get a string rather than null.
								task.setId(obj.optString("id"));
								task.setRelease_id(obj.optString("release_id"));
								task.setRelease_icon(obj.optString("release_icon"));
								task.setRelease_nick(obj.optString("release_nick"));
								task.setTask_theme(obj.optString("task_theme"));
								task.setTask_icon(obj.optString("task_icon"));
								task.setReward_type(obj.optString("reward_type"));
								task.setBeans_reward(obj.optString("beans_reward"));
								task.setCreate_time(obj.optString("create_time"));
								task.setEnd_time(obj.optString("end_time"));
								task.setRepeat_count(obj.optString("repeat_count"));
								task.setTask_status(obj.optString("task_status"));
								tasks.add(task);
							}
							// A first page gets a fresh adapter over the same list; a further page only
							// notifies it, so the list stays where the user was.
							if (mAdapter == null || pageIndex == 1) {
								mAdapter = new DataAdapter(tasks);
								lv_task.setAdapter(mAdapter);
							}
							mAdapter.notifyDataSetChanged();
						} else if (flag.equals("search")) {
							// Unlike a list reply, a search reply's "data" is the array itself,
							// with no page object.
							JSONArray data = jsonObj.optJSONArray("data");
							// A search replaces the whole list, whatever page was showing.
							tasks.clear();
							for (int i = 0; i < data.length(); i++) {
								JSONObject obj = data.optJSONObject(i);
								Task task = new Task();
								task.setId(obj.optString("id"));
								task.setRelease_id(obj.optString("release_id"));
								task.setRelease_icon(obj.optString("release_icon"));
								task.setRelease_nick(obj.optString("release_nick"));
								task.setTask_theme(obj.optString("task_theme"));
								task.setTask_icon(obj.optString("task_icon"));
								task.setReward_type(obj.optString("reward_type"));
								task.setBeans_reward(obj.optString("beans_reward"));
								task.setCreate_time(obj.optString("create_time"));
								task.setEnd_time(obj.optString("end_time"));
								task.setRepeat_count(obj.optString("repeat_count"));
								task.setTask_status(obj.optString("task_status"));
								tasks.add(task);
							}
							// 成功 -> 覆盖
							mAdapter = new DataAdapter(tasks);
							lv_task.setAdapter(mAdapter);
							// After a search reply the mode returns to "list", so the next pull
							// uses the list endpoint, from its first page.
							flag = "list";
							pageIndex = 0;
						}
					} else {
						// fail
						if (url.contains("/TaskSearch/")) {
							// A rejected search returns to list mode, so the next pull pages the
							// list again.
							flag = "list";
						}
						Toast.makeText(getActivity(), jsonObj.optJSONObject("status").optString("error_desc"), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {

				}
			}
			super.onSuccess(content);
		};

		@Override
		public void onStart() {
			Log.d("onStart", "开始请求");
			super.onStart();
			// Runs for every request, including page loads started by a pull.
			dialog.show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// onFinish runs after both success and failure, so the dialog closes either way.
			if (dialog.isShowing()) {
				dialog.hide();
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);
			// 搜索失败回到列表；加载失败退回页码，下次重新加载该页
			if (url.contains("/TaskSearch/")) {
				flag = "list";
			} else if (pageIndex > 0) {
				pageIndex--;
			}
		}

	}
}
