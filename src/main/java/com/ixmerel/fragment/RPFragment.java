/*
 * Fetches a ranking from the server's /Statistic/listStat endpoint and shows it as a list of user
 * rows. onCreateView builds the HTTP client, its persistent cookie store and the ListView, and
 * setValue then sends the query, so setValue must not run before the view exists. The reply lands
 * in MAsyncHttpResponseHandler. It parses the JSON and either refills the shared list and attaches
 * a new DataAdapter, or shows the server's error text and empties the list. Page start and end are
 * reported to Umeng analytics from onResume and onPause.
 */
package com.ixmerel.fragment;

import com.norvotor.cons.Constants;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.norvotor.reward.R;
import com.norvotor.util.ImageLoaderConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class RPFragment extends Fragment {

	/**
	 * Set in onCreateView; the response handler attaches adapters to it, so it must exist by the
	 * time a response arrives.
	 */
	private ListView lv_list;
	private DataAdapter mAdapter;
	private AsyncHttpClient asyncHttpClient;
	/**
	 * One list shared by the response handler, which clears and refills it, and by each
	 * DataAdapter, which keeps this same reference.
	 */
	private List<JSONObject>list = new ArrayList<JSONObject>();
	private PersistentCookieStore persistentCookieStore;
	private String stat_time_type;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so each visible period is reported as one page view
		// under the name "MainScreen".
		MobclickAgent.onPageStart("MainScreen");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The client and cookie store are rebuilt each time the view is created; the persistent
		// store lets requests carry cookies saved earlier on the device.
		asyncHttpClient = new AsyncHttpClient();
		persistentCookieStore = new PersistentCookieStore(getActivity());
		asyncHttpClient.setCookieStore(persistentCookieStore);
		
		View view = inflater.inflate(R.layout.fragment_rank, null);
		
		lv_list = (ListView)view.findViewById(R.id.lv_list);
		
		return view;
	}
	
	/**
	 * Empty arguments fall back to defaults, so setValue("", "") requests stat_time_type=1 and
	 * stat_type=3, and setValue("2", "") requests time type 2 with stat type 3. The call returns
	 * at once and the list changes later, in the handler's onSuccess.
	 */
	public void setValue(String stat_time_type,String stat_type){
		Log.e("setValue", stat_time_type + "," + stat_type);
		if(stat_time_type.equals("") || stat_time_type.equals(null)) {
			stat_time_type = "1";
		}
		
		if(stat_type.equals("") || stat_type.equals(null)) {
			stat_type = "3";
		}
					
		RequestParams params = new RequestParams();
		params.put("stat_time_type", stat_time_type);
		params.put("stat_type", stat_type);
		// The same URL is handed to the handler, which keeps it in its url field.
		asyncHttpClient.get(getActivity(), Constants.API_URL + "/Statistic/listStat?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/Statistic/listStat?"));
	}
	
	class DataAdapter extends BaseAdapter{
		
		private List<JSONObject> list;
		private LayoutInflater inflater;
		
		public DataAdapter(List<JSONObject> list){
			this.list = list;
			inflater = LayoutInflater.from(RPFragment.this.getActivity());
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
			// Row ids are just positions, so they change whenever the list is refilled.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is offered; its child views are looked
			// up once and cached in a ViewHolder tag, and a recycled row takes its holder back
			// from that tag.
			if(convertView==null){
				holder= new ViewHolder();
				convertView = inflater.inflate(R.layout.layout_rank_item, null);
				holder.header = (ImageView)convertView.findViewById(R.id.iv_header);
				holder.name = (TextView)convertView.findViewById(R.id.tv_name);
				holder.top= (TextView)convertView.findViewById(R.id.tv_top);
				holder.count = (TextView)convertView.findViewById(R.id.tv_count);
				holder.reward = (TextView)convertView.findViewById(R.id.tv_reward);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			JSONObject object = list.get(position);
			// optString gives "" for a missing rank, which falls to rank_other like any rank past
			// 3; for example "2" gets rank_second and "7" gets rank_other, with the rank text
			// drawn over the badge.
			String top = object.optString("rank");
			
			if(top.equals("1")){
				holder.top.setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_first));
			}else if(top.equals("2")){
				holder.top.setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_second));
			}else if(top.equals("3")){
				holder.top.setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_third));
			}else{
				holder.top.setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_other));
			}
			holder.top.setText(top);
			
			String imgUrl = object.optString("user_icon");
			// The icon goes through the shared ImageLoader instance with the app's display options
			// and arrives asynchronously.
			ImageLoader.getInstance().displayImage(imgUrl, holder.header, ImageLoaderConfig.options);
			holder.name.setText(object.optString("nickname"));
			
			// With stat_count "12" and beans "5" the row reads "人品12" and "奖励5金豆"; missing keys
			// leave only the fixed text.
			holder.count.setText("人品"+object.optString("stat_count"));
			holder.reward.setText("奖励"+object.optString("beans")+"金豆");
			
			return convertView;
		}
	
	}
	
	static class ViewHolder {
        public ImageView header;
        public TextView name;
        public TextView top;
        public TextView count;
        public TextView reward;
    }
	/**
	 * One handler is created per request; its callbacks run after the request finishes.
	 */
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		public MAsyncHttpResponseHandler(String url) {
			super();
			this.url = url;
		}

		String url = "";

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Defers to the superclass so the library's default handling of the raw bytes still
			// runs; the parsing itself is done in onSuccess(String).
			super.onSuccess(statusCode, headers, responseBody);
		}

		@Override
		public void onSuccess(String content) {
			Log.d("onSuccess", "请求成功");
			if (content != null) {
				try {
					// &quot; is undone before &amp;, so a doubly escaped quote stays text. For
					// example, "&amp;quot;" ends as "&quot;", not a bare quote that would break
					// the JSON.
					content=content.replaceAll("&quot;", "\"");
					content=content.replaceAll("&amp;", "&");
					JSONObject jsonObj = new JSONObject(content);
					Log.d("onSuccess:", content);
					// A status.succeed of 1 means the data is usable; any other value, including a
					// missing key read as 0, takes the error branch.
					JSONObject object = jsonObj.optJSONObject("status");
					int is_ok = object.optInt("succeed");
					if (is_ok == 1) {
						JSONArray array = jsonObj.optJSONArray("data");
						// Clearing first makes each response replace the rows rather than append
						// to them: a second response with 5 entries leaves exactly 5 rows.
						list.clear();
						for(int i=0;i<array.length();i++){
							JSONObject jo = array.optJSONObject(i);
							list.add(jo);
							
						}
						
						// A fresh adapter over the same list is attached on every success, and
						// notifyDataSetChanged makes the ListView redraw.
						mAdapter = new DataAdapter(list);
						lv_list.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
						
					} else {
						// The server's error_desc is shown and the adapter is removed, so the list
						// shows no rows after a refused query.
						Toast.makeText(getActivity(), jsonObj.optJSONObject("status").optString("error_desc"), 500).show();
						lv_list.setAdapter(null);
					}
				} catch (Exception e) {
					
				}
			}

			// The superclass runs after the fragment's own handling.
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
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}
}
