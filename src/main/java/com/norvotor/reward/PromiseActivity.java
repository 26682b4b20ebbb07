/*
 * Collects a reward promise for a task (a date, a place and the promise text) and posts it to the
 * TaskRepay/repay endpoint. The task id, release id and receiver ids and nicknames come from
 * intent extras, and the uid comes from the "login" preferences. onSubmit checks the three inputs
 * and then posts. The shared response handler either returns to MainActivity or sends a GET to
 * TaskValidation/validation with reward_type 2, whose reply goes back through the same handler.
 * Each request shows dialog when it starts and hides it when it finishes.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvotor.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONObject;

public class PromiseActivity extends BaseActivity {
	private EditText et_time, et_place, et_promise, et_receiver;
	private SharedPreferences spf;
	/**
	 * The id and nick values come from the intent once in onCreate; the reward_* values are read
	 * from the input fields on every submit.
	 */
	private String uid = "", task_id = "", receive_ids = "", receive_nicks = "",
			reward_time = "", reward_address = "", reward_content = "",
			release_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppInstance.getInstance().addActivity(this);
		setContentView(R.layout.activity_reward_promise);
		et_time = (EditText) findViewById(R.id.et_time);
		et_place = (EditText) findViewById(R.id.et_place);
		et_receiver = (EditText) findViewById(R.id.et_receiver);
		et_promise = (EditText) findViewById(R.id.et_promise);
		spf = getSharedPreferences("login", MODE_PRIVATE);
		uid = spf.getString("uid", "");
		task_id = getIntent().getStringExtra("task_id");
		release_id = getIntent().getStringExtra("release_id");
		receive_ids = getIntent().getStringExtra("receive_ids");
		receive_nicks = getIntent().getStringExtra("receive_nicks");
		// Receiver nicknames are only displayed here; the request sends the nick and id extras,
		// not this field's text.
		et_receiver.setText(receive_nicks);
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

	public void onSubmit(View v) {
		reward_time = et_time.getText().toString();
		reward_address = et_place.getText().toString();
		reward_content = et_promise.getText().toString();
		// The checks stop at the first empty field, in the order time, place, content, each with
		// its own toast; the request is sent only when all three have text.
		if (reward_time.equals("") || reward_time.length() == 0) {
			Toast.makeText(this, "请选择时间", 500).show();
		} else if (reward_address.equals("") || reward_address.length() == 0) {
			Toast.makeText(this, "请填写地点", 500).show();
		} else if (reward_content.equals("") || reward_content.length() == 0) {
			Toast.makeText(this, "请填写承诺内容", 500).show();
		} else {
			RequestParams params = new RequestParams();
			// release_id is sent as the signed-in uid here, while the release_id extra is used
			// only by the validation request.
			params.put("release_id", uid);
			params.put("task_id", task_id);
			params.put("receive_ids", receive_ids);
			params.put("receive_nicks", receive_nicks);
			params.put("reward_time", reward_time);
			params.put("reward_address", reward_address);
			params.put("reward_content", reward_content);
			Log.d("onSubmit", Constants.API_URL + "/TaskRepay/repay?"
					+ params.toString());
			asyncHttpClient.post(this,
					Constants.API_URL + "/TaskRepay/repay?", params,
					new MAsyncHttpResponseHandler(
							Constants.API_URL + "/TaskRepay/repay?"));
		}
	}

	/**
	 * Opens a date picker that starts on the current day.
	 */
	public void onTime(View v) {
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker dp, int year,
							int monthOfYear, int dayOfMonth) {
						// monthOfYear starts at 0, so 1 is added. The parts are joined with "-"
						// and not zero-padded, so monthOfYear 2 and day 5 are written as 3-5 after
						// the year.
						et_time.setText(new StringBuilder().append(year)
								.append("-").append((monthOfYear + 1))
								.append("-").append(dayOfMonth));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * Handles both the repay reply and the validation reply; url is used only in the success log.
	 */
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
					// the response comes HTML-escaped
					content = content.replaceAll("&amp;", "&");
					content = content.replaceAll("&quot;", "\"");
					JSONObject jsonObj = new JSONObject(content);
					// A succeed value other than 1 shows error_desc and stops; a missing status
					// object throws and is silently caught.
					if (jsonObj.optJSONObject("status").optInt("succeed") != 1) {
						Toast.makeText(
								PromiseActivity.this,
								jsonObj.optJSONObject("status").optString(
										"error_desc"), 2000).show();
						return;
					} else {
						JSONObject data = jsonObj.optJSONObject("data");
						// Only a data.desc equal to this fixed text ends the flow: the text is
						// shown, MainActivity starts and this activity finishes. Any other
						// successful reply sends a validation request, whose own success runs
						// through this check again.
						if (data.optString("desc").equals("确定任务领取")) {
							Toast.makeText(PromiseActivity.this,
									data.optString("desc"), 2000).show();
							Intent intent = new Intent(PromiseActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						} else {
							RequestParams params = new RequestParams();
							params.put("task_id",
									PromiseActivity.this.task_id);
							params.put("release_id", PromiseActivity.this.release_id);
							params.put("reward_type", "2");
							Log.d("onSure",
									Constants.API_URL + "/TaskValidation/validation?"
											+ params.toString());
							asyncHttpClient.get(
									PromiseActivity.this,
									Constants.API_URL + "/TaskValidation/validation?",
									params, new MAsyncHttpResponseHandler(
											Constants.API_URL + "/TaskValidation/validation?"));
						}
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
			// The isShowing check hides the dialog only when it is actually on screen.
			if (dialog.isShowing()) {
				dialog.hide();
			}
		}

		@Override
		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);
			// A failure shows the status code and the error text, and nothing is retried.
			Toast.makeText(PromiseActivity.this,
					"错误代码:" + statusCode + ":" + error.toString(), 2000)
					.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed so the dialog's window does not outlive the activity.
		dialog.dismiss();
	}
}
