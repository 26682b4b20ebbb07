/*
 * Resets a password by phone. The captcha link checks the phone, asks serverDao for a type "2"
 * code and restarts a 30-second countdown on the link when that call finishes. The submit button
 * checks the code and the new password, entered twice, before calling serverDao.resetPwd. A
 * successful reset opens the login screen and closes this one, and onDestroy cancels the
 * countdown.
 */
package com.norvotor.reward;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvotor.base.BaseActivity;
import com.norvotor.base.LogOut;
import com.norvotor.net.NetResponse;
import com.norvotor.net.RequestCallBack;
import com.norvotor.util.Verify;
import com.umeng.analytics.MobclickAgent;

public class ResetPwdActivity extends BaseActivity{

	private TextView tvSend;
	private EditText etPhone,etVerfity,etPwd,etRepwd;
	private Button submit;
	
	private MyCount mc;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppInstance.getInstance().addActivity(this);
		
		// Called after super.onCreate but before setContentView, as the platform requires for
		// window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reset_pwd);
		
		initWidget();
		
		tvSend.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		Listener listener = new Listener();
		
		tvSend.setOnClickListener(listener);
		
		submit.setOnClickListener(listener);
		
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
	
	private void initWidget() {
		tvSend = (TextView) findViewById(R.id.tv_captcha);
		
		etPhone = (EditText) findViewById(R.id.et_phone);
		etVerfity = (EditText) findViewById(R.id.et_captcha);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		etRepwd = (EditText) findViewById(R.id.et_repwd);
		
		submit = (Button) findViewById(R.id.btn_submit);
	}
	
	 class Listener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			String phone = etPhone.getText().toString().trim();
			switch (v.getId()) {
			case R.id.tv_captcha:  //重新获得验证码
				if(phone.length() == 0 ){
					 Toast.makeText(ResetPwdActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
					 return;
				 }
				 
				 if(!Verify.isMobileNum(phone)){
					 Toast.makeText(ResetPwdActivity.this, "请输入正确的的手机号", Toast.LENGTH_SHORT).show();
					 return;
				 }
				 
				
				// The callback's start does nothing, so no dialog shows for the code request.
				// finish restarts the countdown without looking at the result, and cancels any
				// running timer first.
				serverDao.getCaptcha(phone, "2", new RequestCallBack<String>() {
					
					@Override
					public void start() {}
					@Override
					public void finish(NetResponse<String> result) {
						if (mc != null) {
							mc.cancel();
						}
						mc = new MyCount(30000,1000);//总共30秒
						mc.start();
					}
				});
				break;
				
			case R.id.btn_submit:
				
				String captcha = etVerfity.getText().toString().trim();
				String pwd = etPwd.getText().toString().trim();
				String repwd = etRepwd.getText().toString().trim();
				
				// Uses the same phone checks as the code request, then checks the captcha, both
				// passwords and that they match. Each check stops at the first failure with its
				// own toast, so no request goes out with an empty field.
				if(phone.length() == 0 ){
					 Toast.makeText(ResetPwdActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
					 return;
				 }
				 
				 if(!Verify.isMobileNum(phone)){
					 Toast.makeText(ResetPwdActivity.this, "请输入正确的的手机号", Toast.LENGTH_SHORT).show();
					 return;
				 }
				 if(captcha.length() == 0){
					 Toast.makeText(ResetPwdActivity.this, "请输入 验证码", Toast.LENGTH_SHORT).show();
					 return;
				 }
				 if(pwd.length() == 0){
					 Toast.makeText(ResetPwdActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
					 return;
				 }
				 
				 if(repwd.length() == 0){
					 Toast.makeText(ResetPwdActivity.this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
					 return;
				 }
				 if(!pwd.equals(repwd)){
					 Toast.makeText(ResetPwdActivity.this, "两次密码不一致", Toast.LENGTH_SHORT).show();
					 return;
				 }
				 
				 //提交重置密码
				 serverDao.resetPwd(phone, captcha, pwd, repwd, new RequestCallBack<String>() {
					
					@Override
					public void start() {
						// The base dialog stays up from start until finish, which dismisses it
						// before it checks the result.
						dialog.show();
					}
					
					@Override
					public void finish(NetResponse<String> result) {
						dialog.dismiss();
						Log.d(LogOut.MY_TAG,result.toString());
						// A failed reset only returns, which leaves the user on this screen.
						if (!result.netMsg.success) {
							return;
						}
						//跳转登录界面
						Intent intent = new Intent(ResetPwdActivity.this,LoginActivity.class);
						startActivity(intent);
						ResetPwdActivity.this.finish();
					}
				});
				break;
			default:
				break;
			}
		}
		 
		 
	 }
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops the ticks from updating the link after the screen is gone.
		if (mc != null) {
			mc.cancel();
		}
	}
	 
	 /**
	  * Shows the seconds left on the captcha link (12500 ms shows 12), then puts the send label
	  * back when the count ends.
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
