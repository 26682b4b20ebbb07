/*
 * Shows one help answer. onCreate requests ask_info with the id passed in the starting intent, and
 * the handler loads the returned data.cont HTML into the WebView. The client and loading dialog
 * come from the base class; the dialog is shown while the request runs and dismissed when the
 * activity is destroyed. A reply whose status is not succeed 1 shows the server's error_desc as a
 * toast instead.
 */
package com.norvotor.reward;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvotor.base.BaseActivity;
import com.norvotor.cons.Constants;

import org.json.JSONObject;

/**
 * 帮助详情：显示一个问题的解答
 */
public class HelpDetailActivity extends BaseActivity {
	private WebView webView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_detail);
		AppInstance.getInstance().addActivity(this);
		TextView textView = (TextView) findViewById(R.id.textView);
		webView = (WebView) findViewById(R.id.webView);
		textView.setText("帮助详情");
		RequestParams params = new RequestParams();
		// id is read with getStringExtra, so the caller must put it in the intent as a String.
		params.put("id", getIntent().getStringExtra("id"));
		asyncHttpClient.get(this, Constants.API_URL + "/HelpAsk/ask_info?", params,
				new MAsyncHttpResponseHandler());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
	}

	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(String content) {
			if (content != null) {
				try {
					// &amp; is decoded first, so "&amp;quot;" ends up as a plain double quote.
					content = content.replaceAll("&amp;", "&").replaceAll("&quot;", "\"");
					JSONObject jsonObj = new JSONObject(content);
					if (jsonObj.optJSONObject("status").optInt("succeed") == 1) {
						String cont = jsonObj.optJSONObject("data").optString("cont");
						// With a null base URL, cont is rendered directly as UTF-8 HTML.
						webView.loadDataWithBaseURL(null, cont, "text/html", "utf-8", null);
					} else {
						Toast.makeText(HelpDetailActivity.this,
								jsonObj.optJSONObject("status").optString("error_desc"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
			super.onSuccess(content);
		}

		@Override
		public void onStart() {
			super.onStart();
			dialog.show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Hidden rather than dismissed, so the same dialog can be reused; onDestroy dismisses
			// it for good.
			if (dialog.isShowing()) {
				dialog.hide();
			}
		}
	}
}
