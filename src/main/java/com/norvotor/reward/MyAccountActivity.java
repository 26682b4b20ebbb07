/*
 * Shows the signed-in user's account page. Cached profile values from the "login" preferences fill
 * the header at once, then a user-detail request refreshes only the avatar. One inner response
 * handler serves both the detail request and the logout request, and it picks its branch from the
 * shared flag field as that field stands when a response arrives. Logout clears the stored
 * preferences and returns to the login screen. Other buttons open related screens or run an update
 * check through the Umeng update agent, and resume and pause report page views to Umeng analytics.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvotor.base.BaseActivity;
import com.norvotor.util.ImageLoaderConfig;
import com.norvotor.view.AlertDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyAccountActivity extends BaseActivity {
	
	private ImageView iv_header;
	private RelativeLayout rl_update;
	private TextView tv_name, tv_phone;
	private SharedPreferences spf;
	private Context mContext = this;
	private String uid = "";
	/**
	 * "data" makes the handler treat a response as user detail, and "exit" makes it treat one as
	 * logout. The handler reads this field when the response arrives, not when the request is
	 * sent.
	 */
	private String flag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppInstance.getInstance().addActivity(this);
		setContentView(R.layout.activity_mine_account);
		iv_header = (ImageView) findViewById(R.id.iv_header);
		tv_name = (TextView)findViewById(R.id.tv_name);
		tv_phone = (TextView)findViewById(R.id.tv_phone);
		rl_update = (RelativeLayout)findViewById(R.id.rl_update);
		
		spf = getSharedPreferences("login", Context.MODE_PRIVATE);
		// If no uid is stored this is "", and that empty value is still sent as the request
		// parameter.
		uid = spf.getString("uid", "");
		ImageLoader.getInstance().displayImage(spf.getString("icon", ""),
				iv_header, ImageLoaderConfig.options);
		
		tv_name.setText(spf.getString("nickname", ""));
		tv_phone.setText(spf.getString("user", ""));
		
		// Set before the request so that the handler takes the avatar branch.
		flag = "data";
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		asyncHttpClient.get(this,
				Constants.API_URL + "/UserDetail/detail?",
				params,
				new MAsyncHttpResponseHandler(
						Constants.API_URL + "/UserDetail/detail?"));
	}
	
	/**
	 * 网络请求回调
	 *
	 */
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		String url;

		public MAsyncHttpResponseHandler(String url) {
			this.url = url;
		}

		public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			super.onSuccess(arg0, arg1, arg2);
		};

		public void onSuccess(String content) {
			Log.d("onSuccess", "请求成功");
			if (content != null) {
				try {
					// Decodes two HTML entities before JSON parsing. Because &amp; is replaced
					// first, "&amp;quot;" becomes "&quot;" and then a literal quote.
					content = content.replaceAll("&amp;", "&").replaceAll(
							"&quot;", "\"");
					JSONObject jsonObj = new JSONObject(content);
					// If "status" is missing, optJSONObject returns null and the resulting
					// exception falls into the empty catch, so nothing is shown. A failed status
					// returns early, which also skips super.onSuccess below.
					if (jsonObj.optJSONObject("status").optInt("succeed") != 1) {
						Toast.makeText(
								MyAccountActivity.this,
								jsonObj.optJSONObject("status").optString(
										"error_desc"), Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if(flag.equals("exit")){
						AppInstance.getInstance().onTerminate();
						// commit writes synchronously, so the preferences are already empty before
						// LoginActivity starts.
						spf.edit().clear().commit();
						Toast.makeText(
								MyAccountActivity.this,
								jsonObj.optJSONObject("data").optString(
										"desc"), Toast.LENGTH_SHORT)
								.show();
						Intent intent = new Intent(MyAccountActivity.this, LoginActivity.class);
						startActivity(intent);
						// Finishing removes this page, so pressing Back from the login screen does
						// not return here.
						finish();
					}else{
						// Only the icon is taken from the detail response; name and phone keep the
						// cached values set in onCreate.
						String imgUrl = jsonObj.optJSONObject("data").optString("icon");
						ImageLoader.getInstance().displayImage(imgUrl, iv_header,
							ImageLoaderConfig.options);
					}
				} catch (Exception e) {
				}
			}
			super.onSuccess(content);
		};

		public void onStart() {
			Log.d("onStart", "开始请求");
			super.onStart();
			// The dialog comes from BaseActivity. It is shown when each request starts and
			// dismissed in onFinish.
			dialog.show();
		};

		public void onFinish() {
			super.onFinish();
			dialog.dismiss();
		}

		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);
		};
	}

	public void onResume() {
		super.onResume();
		// Page start and end use the same page name so the analytics events pair up.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen"); 
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Sets the update options and the result listener. onUpdate calls this and then forces a
	 * check.
	 */
	private void update(){
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.setDownloadListener(null);
		UmengUpdateAgent.setDialogListener(null);

		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				// Statuses other than 0, 1 and 3 give the user no feedback.
				switch (updateStatus) {
				case 0:// has update
					UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
					break;
				case 1: // has no update
					Toast.makeText(MyAccountActivity.this, "当前已是最新版.",
							2000).show();
					break;
				case 3: // time out
					Toast.makeText(MyAccountActivity.this, "连接超时，请稍候重试",
							2000).show();
					break;
				}
			}
		});
	}
	
	public void onUpdate(View v){
		update();
		UmengUpdateAgent.forceUpdate(mContext);
	}
	
	public void onModify(View v){
		Intent intent = new Intent(MyAccountActivity.this, ModifyPwdActivity.class);
		startActivity(intent);
	}
	
	public void onData(View v){
		Intent intent = new Intent(MyAccountActivity.this, MyDataActivity.class);
		startActivity(intent);
	}
	
	public void onAbout(View v){
		Intent intent = new Intent(MyAccountActivity.this, AboutActivity.class);
		startActivity(intent);
	}
	
	public void onExit(View v){
		// Set as soon as the dialog is built, before the user chooses. The value then stays "exit"
		// for any later response, including if the user cancels.
		flag = "exit";
		final AlertDialog alertDialog = new AlertDialog(this);
		alertDialog.setTitle("提示信息");
		alertDialog.setMessage("确定退出？");
		alertDialog.setPositiveButton("确定", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logout sends no parameters. On success, the handler's exit branch clears the
				// preferences and opens the login screen.
				asyncHttpClient.get(MyAccountActivity.this, Constants.API_URL + "/Login/logout",
						null, new MAsyncHttpResponseHandler(Constants.API_URL + "/Login/logout"));
				alertDialog.dismiss();
			}
		});
		
		alertDialog.setNegativeButton("取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}
	
	public void onBeans(View v){
		Intent intent = new Intent(this, MyBeansActivity.class);
		startActivity(intent);
	}
	
	public void onMsg(View v){
		Intent intent = new Intent(this, MyMsgActivity.class);
		startActivity(intent);
	}

}
