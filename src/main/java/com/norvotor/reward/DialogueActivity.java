/*
 * Shows a two-person message conversation and sends new messages in it. onCreate reads the user's
 * uid from the "login" preferences and the partner id fid from the intent. An empty fid selects
 * customer-service mode (type "0"): GetIdThread looks up the service id into fid, and a handler
 * polls until that thread ends before loading the ClientAsk history. Any other fid loads the
 * Message history at once (type "1"). Every request shares MAsyncHttpResponseHandler, which reads
 * the flag field to either rebuild the list from the server or append the message just sent, and
 * ListAdapter draws each JSONObject on the left or right side.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvotor.base.BaseActivity;
import com.norvotor.util.CalculateTime;
import com.norvotor.util.HttpUtils;
import com.norvotor.util.ImageLoaderConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 站内信界面
 *
 */
public class DialogueActivity extends BaseActivity {

	/**
	 * Replaced with a new instance wrapping the same list each time the list changes.
	 */
	private ListAdapter adapter;
	private EditText et_content;
	private ListView lv_dialog;
	/**
	 * The conversation partner's id; in customer-service mode GetIdThread overwrites it with the
	 * service account id.
	 */
	private String fid = "";
	/**
	 * "0" means customer service and "1" an ordinary contact; onSend uses it to pick the ClientAsk
	 * or Message endpoint.
	 */
	private String type = "";
	/**
	 * Shared with every ListAdapter by reference, so both the history load and a send change what
	 * the list view shows.
	 */
	private List<JSONObject> list = new ArrayList<JSONObject>();
	private SharedPreferences spf;
	private String uid = "";
	/**
	 * Tells the response handler how to treat a reply: it starts as "data" for the history load,
	 * and onSend sets it to "send". No shown code sets it back.
	 */
	private String flag = "data";
	/**
	 * Created while the activity is constructed, so the posted runnables run on the main thread
	 * and may touch views and issue requests.
	 */
	private Handler handler = new Handler();
	private ImageView iv_friend;
	/**
	 * Written by getView with the icon URL of the row last drawn on each side.
	 */
	private String img_left = "";
	private String img_right = "";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialogue);
		AppInstance.getInstance().addActivity(this);
		
		iv_friend = (ImageView) findViewById(R.id.iv_friend);
		et_content = (EditText) findViewById(R.id.et_content);
		lv_dialog = (ListView) findViewById(R.id.lv_dialog);
		lv_dialog.setDivider(null);

		// The same preferences also supply the nickname and icon that are shown on locally
		// appended sent messages.
		spf = getSharedPreferences("login", MODE_PRIVATE);

		uid = spf.getString("uid", "");
		
		fid = getIntent().getStringExtra("fid");

		try {
			
			if (fid.equals("")) {
				type = "0"; // 表示为客服
				
				iv_friend.setVisibility(View.GONE);//客服界面隐藏查看对方信息按钮
				
				final GetIdThread gt = new GetIdThread();
				gt.start();
				
				// 等待客服id获取后再请求消息列表
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (gt.isAlive()) {
							handler.postDelayed(this, 100);
							return;
						}

						System.out.println("fid:" + fid);
						
						// Only page 1 with up to 100 messages is requested, so longer histories
						// are cut to that size.
						RequestParams params = new RequestParams();
						params.put("uid", uid);
						params.put("fid", fid);
						params.put("page", "1");
						params.put("pageSize","100");

						Log.e("init", Constants.API_URL + "/ClientAsk/message_list?" + params.toString());
						asyncHttpClient.get(DialogueActivity.this, Constants.API_URL + "/ClientAsk/message_list?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/ClientAsk/message_list?"));
						
					}
				}, 500);

			} else {
				//非客服信息
				type = "1";
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("fid", fid);
				params.put("page", "1");
				params.put("pageSize", "100");
				
				Log.d("dialog", Constants.API_URL + "/Message/message_list?" + params.toString());
				asyncHttpClient.get(DialogueActivity.this, Constants.API_URL + "/Message/message_list?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/Message/message_list?"));

			}

		} catch (Exception e) {

		}
		

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	/**
	 * Opens the partner's detail screen for the current fid; the button that leads here is hidden
	 * in customer-service mode.
	 */
	public void onFriend(View v) {
		Intent intent = new Intent(this, FriendDetailActivity.class);
		intent.putExtra("fid", fid);
		startActivity(intent);
	}

	/*
	 * 发送按钮点击方法
	 */
	public void onSend(View v) {
		
		// The flag is set before the emptiness check, so even a rejected empty send switches later
		// replies to send handling.
		flag = "send";
		String content = et_content.getText().toString();

		if (content.length() == 0) {
			Toast.makeText(this, "发送内容不能为空", 2000).show();
		} else {

			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("fid", fid);
			params.put("cont", content);
			
			
			if (type.equals("1")) {
				
				// The reply is handled with flag "send", which appends the text still in
				// et_content.
				asyncHttpClient.post(DialogueActivity.this, Constants.API_URL + "/Message/out_message?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/Message/out_message?"));
				
			} else if (type.equals("0")) {
				
				asyncHttpClient.post(DialogueActivity.this, Constants.API_URL + "/ClientAsk/out_message?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/ClientAsk/out_message?"));
				
			}
			
			// The keyboard is hidden as soon as the request is queued, before any reply arrives.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(et_content.getWindowToken(),0);
			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * MAsyncHttpResponseHandler
	 */
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
        
        String url;
        
        
        public MAsyncHttpResponseHandler(String url) {
			super();
			this.url = url;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
		}

		/**
		 * Parses the body as JSON after undoing HTML entities. &amp; is replaced first, so
		 * "&amp;quot;" becomes "&quot;" and then a plain quote character.
		 */
		@Override
		public void onSuccess(String content) {

			Log.d("onSuccess","请求成功"+content);
			
			if (content != null) {
				try {

					content = content.replaceAll("&amp;", "&");
					content = content.replaceAll("&quot;", "\"");

					JSONObject jsonObj = new JSONObject(content);
					
					Log.d("onSuccess:",content);

					
					// A status whose succeed value is anything but 1 counts as a failure and ends
					// handling here.
					if (!(jsonObj.optJSONObject("status").optInt("succeed") == 1)){
						
						// In customer-service mode a failed history load still shows a local
						// greeting. Its uid is set to fid, so getView places it on the partner's
						// left side.
						if(type.equals("0") && flag.equals("data")){
							JSONObject init = new JSONObject();
							init.put("uid", fid);
							init.put("fid", uid);
							init.put("cont", "您好,请问您有什么需要帮助?");
							init.put("ctime", System.currentTimeMillis() / 1000);
							init.put("uid_icon", "");
							init.put("fid_icon", "");
							init.put("id","");
							init.put("type","");
							init.put("status","");
							init.put("uid_nick", "客服");
							init.put("fid_nick", "");
							
							
							list.add(init);
							

							adapter = new ListAdapter(list);
							lv_dialog.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							
							return;
							
							
						}
						
						
						Toast.makeText(
								DialogueActivity.this,
								jsonObj.optJSONObject("status").optString(
										"error_desc"), Toast.LENGTH_SHORT)
								.show();
						return;
					}

					JSONObject data = jsonObj.optJSONObject("data");

					// The server's data object is not used for a send. The row is built from the
					// still-uncleared input text, the stored nickname and icon, and the current
					// time in seconds.
					if (flag.equals("send")) {

						JSONObject send = new JSONObject();
						send.put("uid", uid);
						send.put("fid", fid);
						send.put("uid_nick", spf.getString("nickname", "") );
						send.put("uid_icon", spf.getString("icon",""));
						send.put("cont", et_content.getText().toString());
						send.put("ctime", System.currentTimeMillis() / 1000);

						list.add(send);
						

						adapter = new ListAdapter(list);
						lv_dialog.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						// Selecting the position equal to the count scrolls the list to its last
						// row.
						lv_dialog.setSelection(adapter.getCount());
						
						et_content.setText("");
						et_content.getText().clear();

					} else if (flag.equals("data")) {
						// A history load replaces the list: the service greeting comes first in
						// mode "0", followed by the server's info entries in their given order.
						list.clear();
						
						if(type.equals("0")){
							JSONObject init = new JSONObject();
							init.put("uid", fid);
							init.put("fid", uid);
							init.put("cont", "您好,请问您有什么需要帮助?");
							init.put("ctime", System.currentTimeMillis() / 1000);
							init.put("uid_icon", "");
							init.put("fid_icon", "");
							init.put("id","");
							init.put("type","");
							init.put("status","");
							init.put("uid_nick", "客服");
							init.put("fid_nick", "");
							
							list.add(init);
							
						}
						

						JSONArray info = data.optJSONArray("info");

						for (int i = 0; i < info.length(); i++) {
							JSONObject object = info.optJSONObject(i);
							list.add(object);
						}

						adapter = new ListAdapter(list);
						lv_dialog.setAdapter(adapter);
						adapter.notifyDataSetChanged();

					}
				} catch (Exception e) {

				}
			}
			// The superclass callback runs only after parsing, and also when the content is null.
			super.onSuccess(content);
		}

		@Override
		public void onStart() {
			
			Log.d("onStart","开始请求");

			super.onStart();
		}

		@Override
		public void onFinish() {

			super.onFinish();
			try {
				// Hides the dialog once any request finishes; exceptions here, such as a dialog
				// that was never created, are ignored.
				if(dialog.isShowing()){
					dialog.hide();
				}
			} catch (Exception e) {
			}
			
		}

		@Override
		public void onFailure(int statusCode, Throwable error,
				String content) {
			
			super.onFailure(statusCode, error, content);
		}
		

	}

	/*
	 * ListAdapter
	 */
	class ListAdapter extends BaseAdapter {

		private List<JSONObject> list;
		private LayoutInflater inflater;

		public ListAdapter(List<JSONObject> list) {
			super();
			this.list = list;
			inflater = LayoutInflater.from(DialogueActivity.this);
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

			// Each row inflates a fresh layout that holds both the left and right views, then
			// hides the side that does not apply.
			View view = inflater.inflate(R.layout.layout_dialog_item, null);

			TextView tv_from_time = (TextView) view
					.findViewById(R.id.tv_from_time);
			TextView tv_from = (TextView) view.findViewById(R.id.tv_from);
			ImageView iv_from = (ImageView) view.findViewById(R.id.iv_from);
			RelativeLayout rl_left = (RelativeLayout) view.findViewById(R.id.rl_left);
			TextView tv_from_name = (TextView) view.findViewById(R.id.tv_from_name);

			TextView tv_to_time = (TextView) view.findViewById(R.id.tv_to_time);
			TextView tv_to = (TextView) view.findViewById(R.id.tv_to);
			ImageView iv_to = (ImageView) view.findViewById(R.id.iv_to);
			RelativeLayout rl_right = (RelativeLayout) view
					.findViewById(R.id.rl_right);
			
			TextView tv_to_name = (TextView) view.findViewById(R.id.tv_to_name);

			JSONObject jsonObject = list.get(position);
			
			String imgUrl = jsonObject.optString("uid_icon");
			// ctime holds seconds since the epoch, and is passed as a string for CalculateTime to
			// format.
			String time = CalculateTime.getStrTime(jsonObject.optString("ctime"));
			String content = jsonObject.optString("cont");
			String name = jsonObject.optString("uid_nick");

			// 自己发送的消息显示在右侧，对方的显示在左侧
			if (uid.equals(jsonObject.optString("uid"))) {
				
				// A row whose uid equals the logged-in uid is the user's own message and goes on
				// the right; all other rows go on the left.
				rl_left.setVisibility(View.GONE);
				tv_from_time.setVisibility(View.GONE);
				tv_from_name.setVisibility(View.GONE);

			    tv_to_time.setText(time);
			    tv_to.setText(content);
			    
			    img_right = imgUrl;
			    ImageLoader.getInstance().displayImage(img_right, iv_to, ImageLoaderConfig.options);
			    
			    tv_to_name.setText(name);

			} else {
				
				rl_right.setVisibility(View.GONE);
				tv_to_time.setVisibility(View.GONE);
				tv_to_name.setVisibility(View.GONE);

				tv_from_time.setText(time);
				tv_from.setText(content);
				
				img_left = imgUrl;
				ImageLoader.getInstance().displayImage(img_left, iv_from, ImageLoaderConfig.options);
				
				tv_from_name.setText(name);
			}

			return view;
		}

	}
	
	  /**
	   * Fetches the customer-service account with a blocking network call, which is why it runs
	   * off the main thread. When the call fails, fid keeps its previous value, and the poller in
	   * onCreate still sends its request once the thread ends.
	   */
	  class GetIdThread extends Thread{
	        
	        @Override
	        public void run() {
	            super.run();
	            
	            try {
	                
	                String json = HttpUtils.getJsonFromNetwork(Constants.API_URL + "/ClientAsk/customer");
	                
	                System.out.println(json);
	                
	                JSONObject object = new JSONObject(json).optJSONObject("data");
	                
	                object.optString("id");
	                       
	                       // This assignment is what the onCreate poller waits for, because it
	                       // reads fid only after the thread is no longer alive.
	                       fid = object.optString("id");
	                
	            } catch (Exception e) {
	            }
	        }
	    }

}
