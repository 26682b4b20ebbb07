/*
 * Shows one message in full. The msg_id from the launching intent is sent to the message-info
 * endpoint, and on success the data.cont HTML is drawn in a WebView with JavaScript and zoom
 * turned on. The progress dialog from BaseActivity is shown while the request runs and hidden when
 * it finishes, and a failed status toasts the server's error text.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvotor.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class MsgDetailActivity extends BaseActivity {
	private TextView textView;
	private WebView webView;
	private String msg_id = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_detail);
		AppInstance.getInstance().addActivity(this);
		// getStringExtra returns null when the intent has no msg_id, replacing the "" default, and
		// that value is still put into the request.
		msg_id = getIntent().getStringExtra("msg_id");
		textView = (TextView) findViewById(R.id.textView);
		webView = (WebView) findViewById(R.id.webView);
		textView.setText("消息详情");
		RequestParams params = new RequestParams();
		params.put("id", msg_id);
		asyncHttpClient.get(MsgDetailActivity.this,
				Constants.API_URL + "/Message/MessageInfo?",
				params, new MAsyncHttpResponseHandler(
						Constants.API_URL + "/Message/MessageInfo?"));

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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here covers a request still running when the screen closes, since onFinish
		// only hides the dialog.
		dialog.dismiss();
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
			Log.d("onSuccess", "请求成功" + content + ",url:" + url);
			if (content != null) {
				try {
					content = content.replaceAll("&amp;", "&")
							.replaceAll("&quot;", "\"");
					JSONObject jsonObj = new JSONObject(content);
					// Only succeed equal to 1 renders the page; any other value toasts error_desc
					// and returns before super.
					if (jsonObj.optJSONObject("status").optInt("succeed") == 1) {
						JSONObject data = jsonObj.optJSONObject("data");
						// The clients and settings are applied again on each successful reply,
						// before loading; a WebViewClient keeps link navigation inside this view.
						webView.setWebChromeClient(new WebChromeClient());
						webView.setWebViewClient(new WebViewClient());
						WebSettings webSettings = webView.getSettings();
						webSettings.setJavaScriptEnabled(true);
						webSettings.setBuiltInZoomControls(true);
						webSettings.setSupportZoom(true);
						// If data has no cont key, an empty string is loaded and the page stays
						// blank.
						String str = "";
						if (data.has("cont")) {
							str = data.optString("cont");
						}
						Log.e("str", str);
						webView.loadDataWithBaseURL(null, str, "text/html",
								"utf-8", null);
					} else {
						Toast.makeText(
								MsgDetailActivity.this,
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
			dialog.show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// hide keeps the dialog for later requests, while onDestroy dismisses it for good.
			if (dialog.isShowing()) {
				dialog.hide();
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);
		}

	}
}
