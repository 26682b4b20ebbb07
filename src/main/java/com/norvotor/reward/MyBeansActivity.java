/*
 * Shows the user's bean account: the account name plus the balance and frozen amounts. onCreate
 * starts a user-detail request, and onResume fills the fields from the "login" preferences. The
 * response handler rewrites the whole profile in those preferences and refreshes the fields.
 * Because onResume reads from that cache, returning from the buy or cash screens shows the stored
 * values again without a new request. The exchange button only shows a notice.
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

public class MyBeansActivity extends BaseActivity {

	private String uid = "";
	private EditText et_account, et_balance, et_freeze;
	private SharedPreferences spf;
	private String flag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mybeans);
		AppInstance.getInstance().addActivity(this);
		et_account = (EditText) findViewById(R.id.et_account);
		et_balance = (EditText) findViewById(R.id.et_balance);
		et_freeze = (EditText) findViewById(R.id.et_freeze);
		spf = getSharedPreferences("login", Context.MODE_PRIVATE);
		uid = spf.getString("uid", "");
		// The request is sent once per creation. onResume runs after this and shows the cached
		// values until the response replaces them.
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this);
		et_account.setText(spf.getString("user", ""));
		// A missing key yields "", so the field reads just "金豆" with no number.
		et_balance.setText(spf.getString("surplusbeans", "") + "金豆");
		et_freeze.setText(spf.getString("frozenbeans", "") + "金豆");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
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
					// Here &quot; is replaced before &amp;, so "&amp;quot;" ends as the text
					// "&quot;" rather than a quote.
					content = content.replaceAll("&quot;", "\"");
					content = content.replaceAll("&amp;", "&");
					JSONObject jsonObj = new JSONObject(content);
					// A failed status shows error_desc and returns, leaving both the cache and the
					// fields unchanged.
					if (jsonObj.optJSONObject("status").optInt("succeed") != 1) {
						Toast.makeText(
								MyBeansActivity.this,
								jsonObj.optJSONObject("status").optString(
										"error_desc"), Toast.LENGTH_SHORT)
								.show();
						return;
					}

					/**
					 * 用户信息
					 */
					JSONObject info = jsonObj.optJSONObject("data");

					// 保存信息
					spf = getSharedPreferences("login", Context.MODE_PRIVATE);
					// optString returns "" for any missing field, so absent values overwrite the
					// earlier stored ones with empty strings.
					SharedPreferences.Editor editor = spf.edit();
					// The server's "id" is stored under "uid", the key that onCreate here and
					// MyAccountActivity read as the user id.
					editor.putString("uid", info.optString("id"));
					editor.putString("user", info.optString("user"));
					editor.putString("nickname", info.optString("nickname"));
					editor.putString("phone", info.optString("phone"));
					editor.putString("email", info.optString("email"));
					editor.putString("icon", info.optString("icon"));
					editor.putString("realname", info.optString("realname"));
					editor.putString("birthday", info.optString("birthday"));
					editor.putString("sex", info.optString("sex"));
					editor.putString("bankname", info.optString("bankname"));
					editor.putString("bankcard", info.optString("bankcard"));
					editor.putString("alipay", info.optString("alipay"));
					editor.putString("ctime", info.optString("ctime"));
					editor.putString("update_time",
							info.optString("update_time"));
					editor.putString("status", info.optString("status"));
					editor.putString("last_login_time",
							info.optString("last_login_time"));
					editor.putString("last_login_ip",
							info.optString("last_login_ip"));
					editor.putString("login_count",
							info.optString("login_count"));
					editor.putString("remark", info.optString("remark"));
					editor.putString("tags", info.optString("tags"));
					editor.putString("beans", info.optString("beans"));
					editor.putString("frozenbeans",
							info.optString("frozenbeans"));
					editor.putString("surplusbeans",
							info.optString("surplusbeans"));
					editor.putString("token", info.optString("token"));
					editor.putString("type", info.optString("type"));
					editor.putString("de_address",
							info.optString("de_address"));
					editor.putString("check", info.optString("check"));
					editor.putString("province", info.optString("province"));
					editor.putString("city", info.optString("city"));
					editor.putString("district", info.optString("district"));
					editor.putString("address", info.optString("address"));
					// commit writes synchronously before the fields are updated, so later onResume
					// calls see these values.
					editor.commit();

					et_account.setText(info.optString("user"));
					et_balance.setText(info.optString("surplusbeans") + "金豆");
					et_freeze.setText(info.optString("frozenbeans") + "金豆");
				} catch (Exception e) {
				}
			}
			super.onSuccess(content);
		};

		public void onStart() {
			Log.d("onStart", "开始请求");
			super.onStart();
			dialog.show();
		};

		public void onFinish() {
			super.onFinish();
			// Hides the dialog rather than dismissing it. onDestroy dismisses it when the activity
			// is destroyed.
			if (dialog.isShowing()) {
				dialog.hide();
			}
		}

		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);
		};
	}

	/**
	 * Sends the uid read from preferences; if none is stored it goes out as "".
	 */
	private void initData() {
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		asyncHttpClient.get(this,
				Constants.API_URL + "/UserDetail/detail?", params,
				new MAsyncHttpResponseHandler(
						Constants.API_URL + "/UserDetail/detail?"));
	}

	public void onBuy(View v) {
		Intent intent = new Intent(this, BuyBeansActivity.class);
		startActivity(intent);
	}

	public void onCash(View v) {
		Intent intent = new Intent(this, CashBeansActivity.class);
		startActivity(intent);
	}

	public void onExchange(View v) {
		// Shows a notice only; no exchange request is made.
		Toast.makeText(this, "兑换功能暂未开放", 2000).show();
	}

	protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
	}
}
