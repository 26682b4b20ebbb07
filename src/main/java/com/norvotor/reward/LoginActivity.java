/*
 * Signs the user in. onLogin checks that both fields are non-empty and posts them to the login
 * endpoint. The response handler then saves the returned user record into the "login" preferences,
 * opens MainActivity and closes this screen. JudgeTaskActivity later reads uid from those
 * preferences. onRegister and onForget only open the register and reset screens. BaseActivity's
 * progress dialog is shown for the life of each request.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvotor.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity{
	private EditText etPhone;
	private EditText etPwd;
	private SharedPreferences spf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		AppInstance.getInstance().addActivity(this);
		etPhone = (EditText) findViewById(R.id.et_phone);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		
		spf = getSharedPreferences("login", Context.MODE_PRIVATE);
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
	 * 登录
	 * @param v
	 */
	public void onLogin(View v){
		// Both values are trimmed, so input made only of spaces counts as empty and surrounding
		// spaces are never sent.
		String phone = etPhone.getText().toString().trim();
		String pwd = etPwd.getText().toString().trim();
		// Phone is checked first, so when both fields are empty only the phone toast appears.
		if(phone.length() == 0){
			Toast.makeText(this, "手机号不能为空", 2000).show();
		}else if(pwd.length() ==0){
			Toast.makeText(this, "密码不能为空", 2000).show();
		}else{
			RequestParams params = new RequestParams();
			params.put("user", phone);
			params.put("password", pwd);
			String url = Constants.API_URL + "/Login/index?";
			Log.e("login", url);
			asyncHttpClient.post(LoginActivity.this, url, params, new MAsyncHttpResponseHandler(url));
		}

	}
	/**
	 * 跳到注册界面
	 * @param v
	 */
	public void onRegister(View v){
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}
	/**
	 * 忘记密码
	 * @param v
	 */
	public void onForget(View v){
		Intent intent = new Intent(this, ResetPwdActivity.class);
		startActivity(intent);
	}
	
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler{
		String url;
		public MAsyncHttpResponseHandler(String url) {
			this.url = url;
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
		}
		
		@Override
		public void onSuccess(String content) {
			Log.d("onSuccess", "请求成功");
			if(content != null){
				try {
					// &quot; is replaced before &amp;, so a doubly escaped &amp;quot; becomes
					// &quot; rather than a quote, the reverse of JudgeTaskActivity.
					content = content.replaceAll("&quot;", "\"");
					content = content.replaceAll("&amp;", "&");
					
					JSONObject jsonObj = new JSONObject(content);
					Log.d("onSuccess:", url);
					// A succeed value other than 1 shows status.error_desc and leaves the user on
					// this screen.
					int ssucceed=jsonObj.optJSONObject("status").optInt("succeed");
					
					if(ssucceed==1){
	
					}
					else{
						Toast.makeText(LoginActivity.this, jsonObj.optJSONObject("status").optString("error_desc"), Toast.LENGTH_SHORT).show();	
						return;
					}
					
					// The user record sits at data.info. Each field is stored as a string under
					// its own name, except id, which is saved as uid.
					JSONObject info = jsonObj.optJSONObject("data").optJSONObject("info");
					// optString returns an empty string for any field the reply lacks, so a
					// missing field overwrites its old value with "".
					spf = getSharedPreferences("login", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = spf.edit();
					
					edit.putString("uid", info.optString("id"));
					edit.putString("user", info.optString("user"));
					edit.putString("nickname", info.optString("nickname"));
					edit.putString("phone", info.optString("phone"));
					edit.putString("email", info.optString("email"));
					edit.putString("icon", info.optString("icon"));
					edit.putString("realname", info.optString("realname"));
					edit.putString("birthday", info.optString("birthday"));
					edit.putString("sex", info.optString("sex"));
					edit.putString("bankname", info.optString("bankname"));
					edit.putString("bankcard", info.optString("bankcard"));
					edit.putString("alipay", info.optString("alipay"));
					edit.putString("ctime", info.optString("ctime"));
					edit.putString("update_time", info.optString("update_time"));
					edit.putString("status", info.optString("status"));
					edit.putString("last_login_time", info.optString("last_login_time"));
					edit.putString("last_login_ip", info.optString("last_login_ip"));
					edit.putString("login_count", info.optString("login_count"));
					edit.putString("remark", info.optString("remark"));
					edit.putString("tags", info.optString("tags"));
					edit.putString("beans", info.optString("beans"));
					edit.putString("frozenbeans", info.optString("frozenbeans"));
					edit.putString("surplusbeans", info.optString("surplusbeans"));
					edit.putString("token", info.optString("token"));
					edit.putString("type", info.optString("type"));
					edit.putString("de_address", info.optString("de_address"));
					edit.putString("check", info.optString("check"));					
					edit.putString("province", info.optString("province"));					
					edit.putString("city", info.optString("city"));
					edit.putString("district", info.optString("district"));
					edit.putString("address", info.optString("address"));
					
					// commit writes synchronously, so the values are saved before MainActivity is
					// started.
					edit.commit();
					
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					// Finishing removes the login screen, so pressing back from MainActivity does
					// not return here.
					finish();
				} catch (Exception e) {
				}
			}
			
			super.onSuccess(content);
		}
		
		@Override
		public void onStart() {
			Log.d("onStart", "开始请求");
			super.onStart();
			// Shared progress dialog from BaseActivity, hidden again in onFinish.
			dialog.show();
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
			if(dialog.isShowing()){
				dialog.hide();
			}
		}
		
		@Override  
		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);
		}
	}
	@Override  
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the progress dialog as the activity is destroyed.
		dialog.dismiss();
	}
}
