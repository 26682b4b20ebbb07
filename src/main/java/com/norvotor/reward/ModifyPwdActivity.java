/*
 * Lets the signed-in user change their password. onCreate reads the uid from the "login"
 * preferences, and onSubmit posts it with the old, new and repeated passwords using the client
 * inherited from BaseActivity. The handler shows the inherited progress dialog during the request
 * and toasts the server's text; on success it opens MainActivity and closes this screen.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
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

/**
 * 修改密码
 */
public class ModifyPwdActivity extends BaseActivity {

	private EditText et_old_pwd;
	private EditText et_new_pwd;
	private EditText et_re_pwd;
	private String uid = "";
	private SharedPreferences spf;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppInstance.getInstance().addActivity(this);
		setContentView(R.layout.activity_modify_pwd);
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_re_pwd = (EditText) findViewById(R.id.et_confirm_pwd);
		spf = getSharedPreferences("login", MODE_PRIVATE);
		uid = spf.getString("uid", "");
	}

	// 取消
	public void onCancel(View v) {
		finish();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	// 确定
	public void onSubmit(View v) {
		// The inputs are only trimmed: nothing here checks that they are non-empty or that the new
		// and repeated passwords match, and all three are sent as entered.
		String oldStr = et_old_pwd.getText().toString().trim();
		String newStr = et_new_pwd.getText().toString().trim();
		String reStr = et_re_pwd.getText().toString().trim();
		RequestParams params = new RequestParams();
		params.put("id", uid);
		params.put("oldpass", oldStr);
		params.put("newpass", newStr);
		params.put("repass", reStr);
		// 参数含密码，不写入日志
		Log.d("Modify", Constants.API_URL + "/User/editpass?");
		asyncHttpClient.post(ModifyPwdActivity.this,
				Constants.API_URL + "/User/editpass?", params,
				new MAsyncHttpResponseHandler(
						Constants.API_URL + "/User/editpass?"));
	}

	// 发送数据
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		String url;

		public MAsyncHttpResponseHandler(String url) {
			this.url = url;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
		}

		@Override
		public void onSuccess(String content) {
			Log.d("onSuccess", "请求成功");
			if (content != null) {
				try {
					content = content.replaceAll("&amp;", "&")
							.replaceAll("&quot;", "\"");
					JSONObject jsonObj = new JSONObject(content);
					Log.d("onSuccess:", content);
					// Success means status.succeed equals 1; any other value, or a missing key
					// read as 0, toasts status.error_desc and returns before super. A missing
					// status object throws, and the catch swallows it.
					if (jsonObj.optJSONObject("status").optInt("succeed") == 1) {
						Toast.makeText(ModifyPwdActivity.this,
								jsonObj.optJSONObject("data").optString("desc"),
								Toast.LENGTH_SHORT).show();
						// MainActivity is started and this screen finished, so back does not
						// return to the form.
						Intent intent = new Intent(ModifyPwdActivity.this,
								MainActivity.class);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(
								ModifyPwdActivity.this,
								jsonObj.optJSONObject("status").optString(
										"error_desc"), Toast.LENGTH_SHORT)
								.show();
						return;
					}

				} catch (Exception e) {
				}
			}
			super.onSuccess(content);
		}

		@Override
		public void onStart() {
			Log.d("onStart", "开始请求");
			super.onStart();
			// Shown when the request starts and dismissed in onFinish, which the library calls
			// after either success or failure.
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
