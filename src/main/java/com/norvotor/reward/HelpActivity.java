/*
 * Shows a list of help questions loaded from the HelpAsk API, and offers a phone call or an online
 * chat. onCreate reads the uid from the "login" preferences, starts the list request and sets up
 * item clicks. The response handler appends each question object to the shared list and binds a
 * ListAdapter over that same list. Tapping a row opens HelpDetailActivity with that question's id.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.norvotor.base.BaseActivity;
import com.norvotor.view.AlertDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class HelpActivity extends BaseActivity {
	private ListView lv_help;
	private ListAdapter adapter;
	/**
	 * Shared by the adapter and the item-click listener, so a row's position indexes the same
	 * object in both.
	 */
	private List<JSONObject> list = new ArrayList<JSONObject>();
	
	private SharedPreferences spf;
	private String uid = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_help);
		AppInstance.getInstance().addActivity(this);
		spf = this.getSharedPreferences("login", Activity.MODE_PRIVATE);
		uid = spf.getString("uid", "");
		
		lv_help = (ListView) findViewById(R.id.lv_help);
		
		// A GET request with no parameters; the uid read above is not sent with it.
		asyncHttpClient.get(this, Constants.API_URL + "/HelpAsk/ask_list", new MAsyncHttpResponseHandler(Constants.API_URL + "/HelpAsk/ask_list"));
		lv_help.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent intent = new Intent(HelpActivity.this,HelpDetailActivity.class);
				// Passes the question's "id" as a string extra; "" if the object has no id.
				intent.putExtra("id",list.get(position).optString("id"));
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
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
	 * 电话问
	 * @param v
	 */
	public void onMobile(View v) {
		// ACTION_CALL places the call directly rather than opening the dialer, so the app needs
		// the CALL_PHONE permission for startActivity to succeed.
		final AlertDialog alertDialog=new AlertDialog(this);
        alertDialog.setTitle("电话问");
        alertDialog.setMessage("电话咨询：13000000000");
        alertDialog.setPositiveButton("确定", new View.OnClickListener() {
            public void onClick(View v) {
            	//拨打电话
        		Intent Inent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:13000000000"));
        		startActivity(Inent); 
                alertDialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("取消", new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
	}
	/**
	 * 在线问
	 * @param v
	 */
	public void onLine(View v) {
		//跳到在线会话界面
		Intent intent = new Intent(HelpActivity.this,DialogueActivity.class);
		// An empty fid is passed to the chat screen for an online session.
		intent.putExtra("fid", "");
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the progress dialog, which onFinish only hides, so it is not left attached to
		// the destroyed window.
		dialog.dismiss();
	}
	
	class ListAdapter extends BaseAdapter {
		private List<JSONObject> list;
		private LayoutInflater inflater;
		
		public ListAdapter(List<JSONObject> list) {
			this.list = list;
			inflater = LayoutInflater.from(HelpActivity.this);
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
			// Each call inflates a new row and does not reuse convertView; the row shows the
			// question's "ask" text.
			convertView = inflater.inflate(R.layout.layout_help_item, null);
			TextView tv_question = (TextView) convertView.findViewById(R.id.tv_question);
			tv_question.setText(list.get(position).optString("ask"));
			return convertView;
		}
	}
	
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler{
		String url;
		public MAsyncHttpResponseHandler(String url) {
			this.url = url;
		}
		
		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			super.onSuccess(arg0, arg1, arg2);
		}

		@Override
		public void onSuccess(String content) {
			Log.d("onSuccess", "请求成功");
			if(content != null) {
				try {
					// "&quot;" is decoded before "&amp;", so a double-escaped "&amp;quot;" becomes
					// "&quot;" and not a quote character.
					content = content.replaceAll("&quot;","\"");
					content = content.replaceAll("&amp;","&");
					JSONObject jsonObj = new JSONObject(content);
					Log.d("onSuccess:", content);
					if(jsonObj.optJSONObject("status").optInt("succeed") != 1) {
						Toast.makeText(HelpActivity.this, jsonObj.optJSONObject("status").optString("error_desc"), Toast.LENGTH_SHORT).show();
						return;
					}
					
					JSONArray data = jsonObj.optJSONArray("data");
					// Each successful response appends to the existing list, and a fresh adapter
					// is then set over that same list.
					for(int i = 0; i < data.length(); i++){
						JSONObject obj = data.optJSONObject(i);
						list.add(obj);
					}
					adapter = new ListAdapter(list);
					lv_help.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}catch(Exception e) { }
			}
			super.onSuccess(content);
		}
		
		@Override
		public void onStart() {
			Log.d("onStart", "开始请求");
			super.onStart();
			dialog.show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			if(dialog.isShowing()) {
				// Hidden only when showing; onDestroy dismisses it for good.
				dialog.hide();
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);
		}
	}
}
