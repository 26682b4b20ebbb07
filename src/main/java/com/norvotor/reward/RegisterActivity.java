/*
 * Drives phone-number sign-up. A tap on the captcha link checks the phone and sends a GET for a
 * verification code. The register button checks every field and POSTs them. Both requests share
 * one response handler class, which tells them apart only through the flag field, set just before
 * each request goes out. A code request restarts a 30-second countdown on the link, a successful
 * registration opens the avatar-upload screen and closes this one, and the countdown is cancelled
 * when the activity is destroyed.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvotor.base.BaseActivity;
import com.norvotor.util.Verify;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 手机注册
 */
public class RegisterActivity extends BaseActivity {

	private TextView tvSend;
	private EditText etPhone,etVerfity,etNickname,etPwd,etRepwd;
	
	private SharedPreferences spf;
	
	private MyCount mc;
	
	/**
	 * Holds "verify" or "register" for the request sent most recently; the shared handler reads it
	 * on reply to choose between restarting the countdown and moving on.
	 */
	private String flag = "";
	private Button btnRegister;
	private CheckBox cbChoice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		
		AppInstance.getInstance().addActivity(this);
		
		spf = getSharedPreferences("register", Context.MODE_PRIVATE);
		
		initWidget();
		
		tvSend.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		Listener listener = new Listener();
		
		tvSend.setOnClickListener(listener);
		
		btnRegister.setOnClickListener(listener);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page start here and the page end in onPause must stay paired so the analytics
		// session closes.
		MobclickAgent.onPageStart("SplashScreen"); 
		MobclickAgent.onResume(this);          
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);

	}
	
	private void initWidget() {
		tvSend = (TextView) findViewById(R.id.tv_captcha);
		
		etPhone = (EditText) findViewById(R.id.et_phone);
		etVerfity = (EditText) findViewById(R.id.et_captcha);
		etNickname = (EditText) findViewById(R.id.et_nickname);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		etRepwd = (EditText) findViewById(R.id.et_repwd);
		
		btnRegister = (Button) findViewById(R.id.btn_register);
	}
	
	 class Listener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			String phone = etPhone.getText().toString().trim();
			
			switch (v.getId()) {
			case R.id.tv_captcha:  //重新获得验证码
				// A code request needs only a non-empty phone that passes Verify.isMobileNum, and
				// it stops at the first failing check.
				if(phone.length() == 0 ){
					 Toast.makeText(RegisterActivity.this, "手机号不能为空...", Toast.LENGTH_SHORT).show();
					 return;
				 }
				 
				 if(!Verify.isMobileNum(phone)){
					 Toast.makeText(RegisterActivity.this, "请输入正确的的手机号...", Toast.LENGTH_SHORT).show();
					 return;
				 }
				// Set before the GET so that onFinish knows to start the resend countdown for this
				// request.
				flag  = "verify";
				RequestParams params2 = new RequestParams();
				params2.put("user",phone);
				params2.put("type", "1");
				Log.e("verify", Constants.API_URL + "/Verify/index?"+params2.toString());
				asyncHttpClient.get(Constants.API_URL + "/Verify/index?",params2, new MAsyncHttpResponseHandler(Constants.API_URL + "/Verify/index?"));
				
				break;
			case R.id.btn_register:  //注册
				flag = "register";
				
				String captcha = etVerfity.getText().toString().trim();
				String nickname = etNickname.getText().toString().trim();
				String pwd = etPwd.getText().toString().trim();
				String repwd = etRepwd.getText().toString().trim();
				
				// Checks run in order and stop at the first failure, each with its own toast:
				// phone empty, phone not 11 characters, phone rejected by Verify.isMobileNum, then
				// empty captcha, nickname, password or confirmation, and last a mismatch. For
				// example, "1380013800" (10 digits) stops at the length check.
				if(phone.length() == 0){
					Toast.makeText(RegisterActivity.this, "请填写手机号码！", 2000).show();
					 return;
				}else if(phone.length() !=11){
					Toast.makeText(RegisterActivity.this, "手机号码为11位数字！请正确填写！", 2000).show();
					return;
				}else if(!Verify.isMobileNum(phone)){
					Toast.makeText(RegisterActivity.this, "请输入正确的的手机号...", Toast.LENGTH_SHORT).show();
					 return;
				}else if(captcha.length() == 0){
					Toast.makeText(RegisterActivity.this, "请输入验证码", 2000).show();
					return;
				}else if(nickname.length() == 0){
					Toast.makeText(RegisterActivity.this, "请输入昵称", 2000).show();
					return;
				}else if(pwd.length() == 0){
					Toast.makeText(RegisterActivity.this, "请输入密码", 2000).show();
					return;
				}else if(repwd.length() == 0){
					Toast.makeText(RegisterActivity.this, "请输入确认密码", 2000).show();
					return;
				}else if(!pwd.equals(repwd)){
					Toast.makeText(RegisterActivity.this, "两次密码不一致,请检查您的输入", 2000).show();
					return;
				}else{
					RequestParams params = new RequestParams();
					params.put("user",phone);
					params.put("password", pwd);
					params.put("repeatpass", repwd);
					params.put("nickname", nickname);
					params.put("verify", captcha);
					
					asyncHttpClient.post(RegisterActivity.this,Constants.API_URL + "/Register/index?",params,new MAsyncHttpResponseHandler(Constants.API_URL + "/Register/index?"));
				}
				break;
			default:
				break;
			}
		}
		 
		 
	 }
	 /**
	  * Handles both requests, and url is only stored. onStart shows the base dialog,
	  * onSuccess(String) acts on the body and onFinish dismisses the dialog.
	  */
	 class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler{

			String url = "";
			public MAsyncHttpResponseHandler(String url) {
			this.url = url;
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Keeps the library default, which decodes the body and hands it on to
				// onSuccess(String) below.
				super.onSuccess(statusCode, headers, responseBody);
			}
			
			@Override
			public void onSuccess(String content) {
				Log.d("onSuccess", "请求成功");
				if(content != null){
					try {
						// Turns escaped entities back into characters before parsing, e.g.
						// {&quot;a&quot;:1} becomes {"a":1}.
						content = content.replaceAll("&amp;", "&");
						content = content.replaceAll("&quot;", "\"");
						JSONObject jsonObj = new JSONObject(content);
						
						Log.d("onSuccess:", content);
						// In the reply, status.succeed of 1 means success and data.desc is the
						// message; any other value shows status.error_desc. A missing status
						// object throws, and the empty catch drops the reply with no toast.
						int succeed = jsonObj.optJSONObject("status").optInt("succeed");
						if(succeed != 1){
							//如果错误提示，直接提示，终止流程
							Toast.makeText(RegisterActivity.this, jsonObj.optJSONObject("status").optString("error_desc"), Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(RegisterActivity.this, jsonObj.optJSONObject("data").optString("desc"), Toast.LENGTH_SHORT).show();
						
						 //如果是注册
						 if(!flag.equals("verify")){
							// Only a registration reply moves on to the next screen; a code reply
							// just shows its message.
							Intent intent = new Intent(RegisterActivity.this,UploadHeaderActivity.class);
							startActivity(intent);
							finish();
						 }
					} catch (Exception e) {
					}
				}
				super.onSuccess(content);
			
			}

		  public void onStart() {
			  Log.d("onStart", "开始请求");
				super.onStart();
				dialog.show();
			}

			@Override
			public void onFinish() {
				// onFinish runs after both success and failure, so a code request restarts the
				// countdown however it ended. The old timer is cancelled first so that two timers
				// never write the link text.
				super.onFinish();
				//倒计时开始
				if(flag.equals("verify")){
					if (mc != null) {
						mc.cancel();
					}
					mc = new MyCount(30000,1000);//总共30秒
					mc.start();
				}
				dialog.dismiss();
			}

			

			@Override
			public void onFailure(int statusCode, Throwable error, String content) {
				super.onFailure(statusCode, error, content);
			}
		}
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so its ticks don't keep writing to the views of a destroyed screen.
		if (mc != null) {
			mc.cancel();
		}
	}
	 
	 /**
	  * Counts down on the captcha link. onTick shows the whole seconds left (12500 ms shows 12)
	  * with a resend suffix, and onFinish restores the send label.
	  */
	 class MyCount extends CountDownTimer{

			public MyCount(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);
			}

			@Override
			public void onFinish() {
				tvSend.setText("发验证码");
			}

			@Override
			public void onTick(long millisUntilFinished) {
				tvSend.setText(millisUntilFinished/1000+"s后重发");
			}
	    }
}
