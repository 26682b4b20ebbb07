/*
 * Lets the user drill down through a hierarchy of areas fetched from the server, then returns the
 * chosen path to the calling activity. Each tap on a row appends that row's id and name to
 * upidList and valueList. loading() then fetches the children of the newest id through AreaTask,
 * and the result replaces AreaAdapter's rows. The deep counter, read from the starting intent,
 * decides when a tap ends the selection. Tapping the choice text or the confirm button returns
 * what has been picked so far.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvotor.base.BaseActivity;
import com.norvotor.util.JsonUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaSelectorActivity extends BaseActivity {

	private AreaAdapter adapter;
	/**
	 * Depth counter: starts from the "deep" extra and rises by one after each tap that does not
	 * end the selection.
	 */
	private int deep;
	private static final String URI = Constants.API_URL + "/Area/get_area?";
	/**
	 * Ids of the path so far, seeded with the root "0"; its last entry is the parent whose
	 * children are listed.
	 */
	private List<String> upidList;
	private ArrayList<String> valueList;

	private TextView tv_choice;
	private Button btn_sure;
	/**
	 * Set to false when a tap ends the selection and back to true after each new load.
	 */
	private boolean flag = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_area_selector);
		AppInstance.getInstance().addActivity(this);
		tv_choice = (TextView) this.findViewById(R.id.tv_choice);
		btn_sure = (Button) this.findViewById(R.id.btn_sure);
		deep = getIntent().getIntExtra("deep", 1);
		btn_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] values = new String[valueList.size()];
				for (int i = 0; i < valueList.size(); i++) {
					values[i] = valueList.get(i);
				}
				// Copies ids from index 1 on, so the root is dropped: with upidList
				// ["0","11","1101"] area starts "11","1101".
				String[] area = new String[upidList.size()];
				for (int i = 0; i < upidList.size() - 1; i++) {
					area[i] = upidList.get(i + 1);
				}
				Intent i = new Intent();
				i.putExtra("valueList", values);
				i.putExtra("area", area);
				AreaSelectorActivity.this.setResult(RESULT_OK, i);
				AreaSelectorActivity.this.finish();
			}
		});
		// Tapping the choice text returns the current selection the same way the confirm button
		// does.
		tv_choice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] values = new String[valueList.size()];
				for (int i = 0; i < valueList.size(); i++) {
					values[i] = valueList.get(i);
				}
				String[] area = new String[upidList.size()];
				for (int i = 0; i < upidList.size() - 1; i++) {
					area[i] = upidList.get(i + 1);
				}
				Intent i = new Intent();
				i.putExtra("valueList", values);
				i.putExtra("area", area);
				AreaSelectorActivity.this.setResult(RESULT_OK, i);
				AreaSelectorActivity.this.finish();
			}
		});
		ListView listView = (ListView) this.findViewById(R.id.lv_list);
		upidList = new ArrayList<String>();
		// The root parent "0" makes the first load fetch the top-level areas.
		upidList.add("0");
		valueList = new ArrayList<String>();
		adapter = new AreaAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject obj = (JSONObject) parent
							.getItemAtPosition(position);
					upidList.add(obj.getString("areaid"));
					valueList.add(obj.getString("areaname"));
					Log.d("choice", obj.getString("areaname"));
					// The text view accumulates every picked name end to end, so it shows the
					// whole path.
					String choice = tv_choice.getText().toString()
							+ obj.getString("areaname");
					Log.d("AreaSelector", choice);
					tv_choice.setText(choice);
					// Requested depth reached: return the selection
					if (upidList.size() == deep + 1 && flag && deep >= 3) {
						flag = false;
						String[] area = new String[upidList.size()];
						for (int i = 0; i < upidList.size() - 1; i++) {
							area[i] = upidList.get(i + 1);
						}
						String[] values = new String[valueList.size()];
						for (int i = 0; i < valueList.size(); i++) {
							values[i] = valueList.get(i);
						}
						Intent i = new Intent();
						i.putExtra("value", obj.getString("areaname"));
						i.putExtra("valueList", values);
						i.putExtra("area", area);
						AreaSelectorActivity.this.setResult(RESULT_OK, i);
						AreaSelectorActivity.this.finish();
					} else {
						// Trace with deep starting at 1: the first tap gives size 2 with deep 1,
						// so deep becomes 2 and children load. The second tap gives size 3 with
						// deep 2, so deep becomes 3 and loads again. The third gives size 4 ==
						// deep + 1 with deep 3, so the branch above returns. A deep above 3 shows
						// a toast and loads nothing.
						deep += 1;
						if (deep > 3) {
							Toast.makeText(AreaSelectorActivity.this, "不能再往下选了...",
									Toast.LENGTH_SHORT).show();
						} else {
							loading();
							flag = true;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		loading();
	}

	public void onResume() {
		super.onResume();
		// 统计页面，"SplashScreen"为页面名称，可自定义
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	private void loading() {
		// Fetches the children of the last id in upidList, so it must run after a tap has appended
		// that id.
		Log.d("loading", upidList.get(upidList.size() - 1) + "");
		AreaTask task = new AreaTask();
		task.execute(upidList.get(upidList.size() - 1));
	}

	static class ViewHolder {
		public TextView content;
	}

	class AreaAdapter extends BaseAdapter {

		private JSONArray data = new JSONArray();
		private LayoutInflater mInflater;

		public AreaAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Replaces the whole list rather than appending, so each level shows only its own
		 * children.
		 */
		public void setData(JSONArray data) {
			this.data = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the entry cannot be read as an object; the click handler casts
			// this result.
			JSONObject jsonObject = null;
			try {
				jsonObject = data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.layout_area_selector_item, null);
				holder.content = (TextView) convertView
						.findViewById(R.id.tv_value);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				JSONObject obj = data.getJSONObject(position);
				holder.content.setText(obj.getString("areaname"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	public class AreaTask extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... url) {
			JSONObject result = null;
			try {
				// Builds the query "pid=<id>" from the single parameter and passes it with URI to
				// JsonUtil; any exception leaves the result null.
				StringBuffer s = new StringBuffer();
				s.append("pid=");
				s.append(url[0]);
				result = JsonUtil.getContent(URI, s.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// A null result leaves the current rows untouched; a status whose succeed is not 1
			// shows the server message instead.
			if (result != null) {
				try {
					if (result.optJSONObject("status").getInt("succeed") != 1) {
						Toast.makeText(AreaSelectorActivity.this,
								result.getString("message"), Toast.LENGTH_LONG).show();
					} else {
						adapter.setData(result.getJSONArray("data"));

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}
}
