/*
 * Shows one friend's details and lets the user change the remark name, the relation and five
 * privilege switches, sending each change to the FriendInfo web API. onCreate reads the user id
 * from the "login" preferences and the friend id from the launching intent, requests the friend's
 * detail, and wires the five toggles. Every request goes through the asynchronous client with an
 * MAsyncHttpResponseHandler, which shows the progress dialog while the request runs. The shared
 * flag field, set just before each request, tells the handler whether to fill the views, show a
 * result message or redraw the name line.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvotor.base.BaseActivity;
import com.norvotor.util.ImageLoaderConfig;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 好友详情
 */
public class FriendDetailActivity extends BaseActivity {
	private ImageView iv_header;
	private TextView tv_name;
	private TextView tv_mobile;
	private EditText et_tag;
	private EditText et_area;
	private EditText et_birthday;
	private EditText et_gender;
	private EditText et_relative;
	private ToggleButton tb01,tb02,tb03,tb04,tb05;
	private SharedPreferences spf;
	private String uid = "";
	private String fid = "";
	/**
	 * Read by MAsyncHttpResponseHandler.onSuccess when a response arrives: "data" for the detail
	 * load, "power" after a toggle, "modify" after a rename, "relative" after picking a relation;
	 * the action that set it last decides the branch.
	 */
	private String flag = "data";
	
	/**
	 * Both names are kept so the name line can be rebuilt as "markname(nickname)" after a rename
	 * without fetching the detail again.
	 */
	private String markname = "";
	private String nickname = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_friend_detial);
		AppInstance.getInstance().addActivity(this);
		initWidget();
		spf = getSharedPreferences("login", Activity.MODE_PRIVATE);
		// Falls back to "" when no uid is stored; fid is null if the intent carries no "fid"
		// extra.
		uid = spf.getString("uid", "");
		fid = getIntent().getStringExtra("fid");
		
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("fid", fid);
		
		Log.d("friendDetail", Constants.API_URL + "/FriendInfo/detail?" + params.toString());
		// flag is still "data" at this point, so a successful response fills every field and
		// toggle.
		asyncHttpClient.get(FriendDetailActivity.this, Constants.API_URL + "/FriendInfo/detail?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/FriendInfo/detail?"));
	
		tb01.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before the request so the reply is shown as a message and does not refill
				// the detail views.
				flag = "power";
				Log.e("tb", "1");
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("fid", fid); 
				params.put("pri_key", "1"); 
				// A ToggleButton flips its state before the click listener runs, so isChecked is
				// the new state; switching tb01 on sends pri_key=1, pri_val=1, and switching it
				// off sends pri_val=0.
				if(tb01.isChecked()){
					tb01.setChecked(true);
					params.put("pri_val", "1");
				}else{
					tb01.setChecked(false);
					params.put("pri_val", "0");
				}			
				Log.e("url", Constants.API_URL + "/FriendInfo/privilege?"+params.toString());
				asyncHttpClient.get(FriendDetailActivity.this, Constants.API_URL + "/FriendInfo/privilege?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/FriendInfo/privilege?"));
			}
        });
		
		// Same request as tb01 with pri_key "2"; tb03 to tb05 below use "3" to "5".
		tb02.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flag = "power";
				Log.e("tb", "2");
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("fid", fid); 
				params.put("pri_key", "2");
				if(tb02.isChecked()){
					params.put("pri_val", "1");
					tb02.setChecked(true);
					
				}else{
					tb02.setChecked(false);
					params.put("pri_val", "0");
				}
				Log.e("url",  Constants.API_URL + "/FriendInfo/privilege?"+params.toString());
				asyncHttpClient.get(FriendDetailActivity.this, Constants.API_URL + "/FriendInfo/privilege?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/FriendInfo/privilege?"));
			}
        });
		
		tb03.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flag = "power";
				Log.e("tb", "3");
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("fid", fid); 
				params.put("pri_key", "3");
				if(tb03.isChecked()){
					params.put("pri_val", "1");
					tb03.setChecked(true);
				}else{
					params.put("pri_val", "0");
					tb03.setChecked(false);
				}
				Log.e("url", Constants.API_URL + "/FriendInfo/privilege?"+params.toString());
				asyncHttpClient.get(FriendDetailActivity.this, Constants.API_URL + "/FriendInfo/privilege?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/FriendInfo/privilege?"));
			}
        });
		
		tb04.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flag = "power";
				Log.e("tb", "4");
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("fid", fid); 
				params.put("pri_key", "4");
				if(tb04.isChecked()){
					params.put("pri_val", "1");
					tb04.setChecked(true);
				}else{
					params.put("pri_val", "0");
					tb04.setChecked(false);
				}
				Log.e("url", Constants.API_URL + "/FriendInfo/privilege?"+params.toString());
				asyncHttpClient.get(FriendDetailActivity.this, Constants.API_URL + "/FriendInfo/privilege?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/FriendInfo/privilege?"));
			}
        });
		
		tb05.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flag = "power";
				Log.e("tb", "5");
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("fid", fid); 
				params.put("pri_key", "5");
				if(tb05.isChecked()){
					params.put("pri_val", "1");
					tb05.setChecked(true);
				}else{
					params.put("pri_val", "0");
					tb05.setChecked(false);
				}
				
				
				Log.e("url", Constants.API_URL + "/FriendInfo/privilege?"+params.toString());
				asyncHttpClient.get(FriendDetailActivity.this, Constants.API_URL + "/FriendInfo/privilege?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/FriendInfo/privilege?"));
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
	 * Must run after setContentView and before onCreate attaches the toggle listeners, which need
	 * these views.
	 */
	private void initWidget() {
		iv_header = (ImageView) findViewById(R.id.iv_header);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_mobile = (TextView) findViewById(R.id.tv_mobile);
		et_tag = (EditText) findViewById(R.id.et_tag);
		et_area = (EditText) findViewById(R.id.et_area);
		et_birthday = (EditText) findViewById(R.id.et_birthday);
		et_gender = (EditText) findViewById(R.id.et_gender);
		et_relative = (EditText) findViewById(R.id.et_relative);
		tb01 = (ToggleButton) findViewById(R.id.tb01);
		tb02 = (ToggleButton) findViewById(R.id.tb02);
		tb03 = (ToggleButton) findViewById(R.id.tb03);
		tb04 = (ToggleButton) findViewById(R.id.tb04);
		tb05 = (ToggleButton) findViewById(R.id.tb05);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results returned with RESULT_OK are handled, so backing out of the tag list leaves
		// the relation unchanged.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Matches the request code that onRelative passes to startActivityForResult.
			case 100:
				//关系
				if(data != null) {
					//获取选中的标签
					String tag = data.getStringExtra("tag").trim();
					et_relative.setText("");
					et_relative.setText(tag);
					
					flag = "relative";
					//修改用户关系
					RequestParams params = new RequestParams();
					params.put("uid", uid);
					params.put("fid", fid);
					// Sends the text just written into et_relative, that is, the trimmed tag.
					params.put("relation", et_relative.getText().toString());
					asyncHttpClient.get(FriendDetailActivity.this,Constants.API_URL + "/FriendInfo/friend_relation?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/FriendInfo/friend_relation?"));
				}
				break;

			default:
				break;
			}
		}
	}
	
	
	/**
	 * 选择关系
	 * @param v
	 */
	public void onRelative(View v) {
		Intent intent = new Intent(FriendDetailActivity.this, TagListActivity.class);
		//关系
		intent.putExtra("type", "3");
		startActivityForResult(intent, 100);
	}
	
	//修改备注名
	public void onModify(View v){
		
		// Set when the dialog opens, not when it is confirmed.
		flag = "modify";
		final EditText inputServer = new EditText(FriendDetailActivity.this);
        inputServer.setBackgroundDrawable(getResources().getDrawable(R.drawable.cash_input));
        AlertDialog.Builder builder = new AlertDialog.Builder(FriendDetailActivity.this);
        builder.setTitle("修改备注名").setIcon(R.drawable.icon).setView(inputServer).setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
        	
            public void onClick(DialogInterface dialog, int which) {
               
                // Overwritten before the request is sent; on success the "modify" branch redraws
                // tv_name from this value and the stored nickname.
                markname = inputServer.getText().toString().trim();
                
                
                RequestParams params = new RequestParams();
    			params.put("uid", uid);
    			params.put("fid", fid);
    			params.put("markname", markname);
    			
    			Log.e("markname", Constants.API_URL + "/FriendInfo/edit_nick?"+params.toString());
    			
    			// Unlike the other FriendInfo calls in this class, this one is sent as a POST.
    			asyncHttpClient.post(FriendDetailActivity.this, Constants.API_URL + "/FriendInfo/edit_nick?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/FriendInfo/edit_nick?"));
            
            }
        });
        builder.show();
	}
	
	
	/**
	 * One handler class serves every FriendInfo request here; url is used only in the log line,
	 * and the response is interpreted through flag.
	 */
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
			Log.d("onSuccess", "请求成功" + content + ",url:" + url);
			if(content != null) {
				try {
					// "&amp;" is replaced first, so a double-escaped quote also becomes a plain
					// quote: "&amp;quot;" turns into "&quot;" and then into a quote character.
					content = content.replaceAll("&amp;", "&").replaceAll("&quot;", "\"");
					JSONObject jsonObj = new JSONObject(content);
					Log.d("onSuccess:", content);
					
					// The body must contain status.succeed == 1; any other value shows
					// status.error_desc as a toast and skips all UI updates.
					if(jsonObj.optJSONObject("status").optInt("succeed") != 1) {
						Toast.makeText(FriendDetailActivity.this, jsonObj.optJSONObject("status").optString("error_desc"), Toast.LENGTH_SHORT).show();
						return;
					}
					JSONObject data = jsonObj.optJSONObject("data");
					
					if(flag.equals("data")){
						System.out.println(111);
						String imgUrl = data.optString("friend_icon");
						ImageLoader.getInstance().displayImage(imgUrl, iv_header, ImageLoaderConfig.options);
						markname = data.optString("markname");
						nickname = data.optString("nickname");
						// An empty remark shows a placeholder, so markname "" and nickname "abc"
						// display as "备注名(abc)".
						if(markname.length()==0){
							markname = "备注名";
						}
						tv_name.setText(markname+"("+data.optString("nickname")+")");
						tv_mobile.setText(data.optString("friend_phone"));
						
						// Both full-width and ASCII commas become spaces, so "a，b,c" is shown as
						// "a b c".
						String tag = data.optString("friend_tags").replaceAll("，", " ");
						tag = tag.replaceAll(",", " ");

						et_tag.setText(tag);
						
						et_area.setText(data.optString("friend_area"));
						et_birthday.setText(data.optString("friend_birthday"));
						et_relative.setText(data.optString("relation"));
						et_gender.setText(data.optString("friend_sex"));
						
						// Only "0" and "1" change a toggle; a missing key reads as "" and leaves
						// its current state.
						if(data.optString("privilege1").equals("0")){
							tb01.setChecked(false);
						}else if(data.optString("privilege1").equals("1")){
							tb01.setChecked(true);
						}
						
						if(data.optString("privilege2").equals("0")){
							tb02.setChecked(false);
						}else if(data.optString("privilege2").equals("1")){
							tb02.setChecked(true);
						}
						if(data.optString("privilege3").equals("0")){
							tb03.setChecked(false);
						}else if(data.optString("privilege3").equals("1")){
							tb03.setChecked(true);
						}
						if(data.optString("privilege4").equals("0")){
							tb04.setChecked(false);
						}else if(data.optString("privilege4").equals("1")){
							tb04.setChecked(true);
						}
						if(data.optString("privilege5").equals("0")){
							tb05.setChecked(false);
						}else if(data.optString("privilege5").equals("1")){
							tb05.setChecked(true);
						}
						
					}else if(flag.equals("power")){
						System.out.println(222);
						// After a privilege change the server's data.desc text is shown as a
						// toast.
						Toast.makeText(FriendDetailActivity.this, data.optString("desc"), Toast.LENGTH_SHORT).show();
					}else if(flag.equals("modify")){
						tv_name.setText(markname+"("+nickname+")");
					}else if(flag.equals("relative")){
						Toast.makeText(FriendDetailActivity.this, data.optString("desc"), Toast.LENGTH_SHORT).show();
					}
					
					
					
					
					
				}catch(Exception e) { }
			}
			super.onSuccess(content);
		}
		
		@Override
		public void onStart() {
			Log.d("onStart", "开始请求");
			super.onStart();
			// The progress dialog covers each request from start until onFinish dismisses it.
			dialog.show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			dialog.dismiss();
		}

		@Override
		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);
		}
	}
}
