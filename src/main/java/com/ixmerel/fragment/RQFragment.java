/*
 * Loads and shows the stat_type 1 ranking from /Statistic/listStat as soon as its view is created,
 * and lets setValue reload it with other parameters. onCreateView opens the "rank"
 * SharedPreferences file and builds the cookie-aware HTTP client and the ListView before calling
 * setValue, so both exist before any request. Each request also stores a per-instance counter
 * under the key "rank". MAsyncHttpResponseHandler parses each reply and either refills the shared
 * list and attaches a DataAdapter, or shows the server's error. Rows show a rank badge, icon,
 * nickname, a count labelled "人气" and a bean reward.
 */
package com.ixmerel.fragment;

import com.norvotor.cons.Constants;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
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
public class RQFragment extends Fragment {

	/**
	 * Set in onCreateView before the first request, so the handler always finds it when a response
	 * comes back.
	 */
	private ListView lv_list;
	private DataAdapter mAdapter;
	private AsyncHttpClient asyncHttpClient;
	/**
	 * Shared by the response handler, which clears and refills it, and by each DataAdapter, which
	 * holds this same reference.
	 */
	private List<JSONObject>list = new ArrayList<JSONObject>();
	private PersistentCookieStore persistentCookieStore;
	/**
	 * Opened in onCreateView; setValue writes through it, so setValue needs onCreateView to have
	 * run first.
	 */
	private SharedPreferences spf;
	/**
	 * Counts requests made by this fragment instance, starting at 0; a new instance starts over
	 * and overwrites the stored value from 0 again.
	 */
	private int count=0;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reported as page start here and page end in onPause, under the same name as the other
		// ranking fragments.
		MobclickAgent.onPageStart("MainScreen");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Private preferences file named "rank"; RYFragment opens the same file.
		spf=getActivity().getSharedPreferences("rank", getActivity().MODE_PRIVATE);
		asyncHttpClient = new AsyncHttpClient();
		persistentCookieStore = new PersistentCookieStore(getActivity());
		asyncHttpClient.setCookieStore(persistentCookieStore);
		
		View view = inflater.inflate(R.layout.fragment_rank, null);
		
		lv_list = (ListView)view.findViewById(R.id.lv_list);
		// These parameters only go into the printed URL; the request itself is made by the
		// setValue call below, with the same values.
		RequestParams params = new RequestParams();
		params.put("stat_time_type", "1");
		params.put("stat_type", "1");
		
		System.out.println(Constants.API_URL + "/Statistic/listStat?"+params.toString());
		// The page the screen opens on loads its list here.
		setValue("1","1");
			
		return view;
	}
	
	/**
	 * An empty stat_time_type defaults to "1", but an empty stat_type ends the call with no
	 * request and no counter write; setValue("", "2") requests time type 1 and stat type 2.
	 */
	public void setValue(String stat_time_type,String stat_type){
		if(stat_time_type.equals("") || stat_time_type.equals(null)) {
			stat_time_type = "1";
		}
		
		if(stat_type.equals("") || stat_type.equals(null)) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("stat_time_type", stat_time_type);
		params.put("stat_type", stat_type);
		
		System.out.println(Constants.API_URL + "/Statistic/listStat?"+params.toString());
		
		// Returns at once; the list changes later, when the handler receives the reply.
		asyncHttpClient.get(getActivity(), Constants.API_URL + "/Statistic/listStat?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/Statistic/listStat?"));
		
		// The counter is stored after the request is queued, whatever the response turns out to
		// be; commit writes to storage before returning.
		SharedPreferences.Editor editor=spf.edit();
		// Post-increment: the first call on a new instance writes 0 and count becomes 1, and the
		// second call writes 1.
		editor.putInt("rank",count++);
		editor.commit();
		
		
	}
	
	class DataAdapter extends BaseAdapter{
		
		private List<JSONObject> list;
		private LayoutInflater inflater;
		
		public DataAdapter(List<JSONObject> list){
			this.list = list;
			inflater = LayoutInflater.from(RQFragment.this.getActivity());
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
			// Ids are positions, so they shift each time the list is refilled.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is offered; its child views are looked
			// up once and kept in a ViewHolder tag for reuse.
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
			// A missing rank reads as "", which gets rank_other like any rank past 3; "1" gets
			// rank_first and "9" gets rank_other.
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
			// The icon is loaded asynchronously through the shared ImageLoader with the app's
			// display options.
			ImageLoader.getInstance().displayImage(imgUrl, holder.header, ImageLoaderConfig.options);
			holder.name.setText(object.optString("nickname"));
			
			// With stat_count "30" and beans "8" the row reads "人气30" and "奖励8金豆".
			holder.count.setText("人气"+object.optString("stat_count"));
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
	 * A new handler is made for each request, and its callbacks run once that request completes.
	 */
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		public MAsyncHttpResponseHandler(String url) {
			super();
			this.url = url;
		}

		String url = "";

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The superclass handles the raw bytes; the list work is done in onSuccess(String).
			super.onSuccess(statusCode, headers, responseBody);
		}

		@Override
		public void onSuccess(String content) {
			Log.d("onSuccess", "请求成功");
			if (content != null) {
				try {
					// The order matters: unescaping &amp; first would turn "&amp;quot;" into a
					// bare quote inside the JSON text.
					content=content.replaceAll("&quot;", "\"");
					content=content.replaceAll("&amp;", "&");
					JSONObject jsonObj = new JSONObject(content);
					Log.d("onSuccess:", content);
					JSONObject object = jsonObj.optJSONObject("status");
					// Only succeed == 1 fills the list; a missing status flag reads as 0 and goes
					// to the error branch.
					int is_ok = object.optInt("succeed");
					if (is_ok == 1) {
						JSONArray array = jsonObj.optJSONArray("data");
						// Emptying first means each reply replaces the previous rows instead of
						// adding to them.
						list.clear();
						for(int i=0;i<array.length();i++){
							JSONObject jo = array.optJSONObject(i);
							list.add(jo);
							
						}
						
						// Each success attaches a new adapter over the same list, and
						// notifyDataSetChanged redraws the rows.
						mAdapter = new DataAdapter(list);
						lv_list.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
						
					} else {
						// Shows the server's error_desc and removes the adapter, leaving the list
						// empty.
						Toast.makeText(getActivity(), jsonObj.optJSONObject("status").optString("error_desc"), 500).show();
						lv_list.setAdapter(null);
					}
				} catch (Exception e) {
					
				}
			}

			// The superclass runs last, after the list has been updated.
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
