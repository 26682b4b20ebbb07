/*
 * Walks the current user through tasks to rate, one task per server page, and posts a star rating
 * and comment for the task shown. onCreate loads page 1, onLast and onNext move pageIndex within
 * 1..totalPage and reload, and onJudge submits. Every request uses the same response handler
 * class. The shared type field tells the handler whether a reply carries task data to display or
 * the result of a submission, so it must be set before each request is sent. Tapping the task
 * content opens InputActivity read-only.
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
import android.widget.RatingBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvotor.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class JudgeTaskActivity extends BaseActivity{
	private EditText et_theme;
	private EditText et_content;
	private EditText et_input;
	private RatingBar rating_judge;
	private SharedPreferences spf;
	private String uid = "";
	/**
	 * Id of the task shown, taken from the last task reply and sent by onJudge.
	 */
	private String task_id = ""; 
	/**
	 * 1-based page number; each page reply holds a single task object.
	 */
	private int pageIndex = 1;	//当前页
	/**
	 * Set from pageTotal on each task reply. It stays 1 until the first reply arrives, so onNext
	 * cannot move forward before then.
	 */
	private int totalPage = 1;	//总页数
	private String judge_content = "";
	/**
	 * Either "data" or "submit"; the handler reads it to decide how to use the reply's data
	 * object.
	 */
	private String type = "data";  //获取数据，提交数据
	private int star = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppInstance.getInstance().addActivity(this);
		setContentView(R.layout.activity_judge_task);
		et_theme = (EditText) findViewById(R.id.et_theme);
		et_content = (EditText) findViewById(R.id.et_content);
		et_input = (EditText) findViewById(R.id.et_input);
		rating_judge = (RatingBar) findViewById(R.id.rating_judge);
		
		spf = getSharedPreferences("login", Context.MODE_PRIVATE);
		// uid comes from the "login" preferences that LoginActivity fills, and it is sent as
		// release_id on every request.
		uid = spf.getString("uid", "");
		
		et_content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(JudgeTaskActivity.this, InputActivity.class);
				// Tag "0" opens InputActivity read-only; it is started without asking for a result
				// because nothing is returned.
				intent.putExtra("tag", "0");
				intent.putExtra("content", et_content.getText().toString());
				startActivity(intent);
			}
		});
		// Initial load of page 1. type still holds its default "data", so the reply fills the
		// form.
		RequestParams params = new RequestParams();
		params.put("release_id", uid);	//当前用户id
		params.put("page", "1");
		
		String url = Constants.API_URL + "/TaskComment/listTask?";
		Log.d("onLast", url + params.toString());
		asyncHttpClient.get(JudgeTaskActivity.this, url, params, new MAsyncHttpResponseHandler(url));
	}
	
	/**
	 * 对任务进行评价
	 * @param v
	 */
	public void onJudge(View v){
		type = "submit";
		// The rating is truncated to an int, so a fractional rating such as 3.5 is sent as 3.
		star = (int) rating_judge.getRating();
		judge_content = et_input.getText().toString();
		RequestParams params = new RequestParams();
		params.put("release_id", uid);
		params.put("task_id", task_id);
		params.put("star", String.valueOf(star));
		params.put("content", judge_content);
		String url = Constants.API_URL + "/TaskComment/comment?";

		asyncHttpClient.post(JudgeTaskActivity.this, url, params, new MAsyncHttpResponseHandler(url));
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
			Log.d("onSuccess", "请求成功" + content + ",url:" + url);
			if(content != null){
				
				try {
					// Escaped entities are turned back into plain characters before parsing.
					// Because &amp; goes first, a doubly escaped &amp;quot; ends up as a plain
					// quote.
					content = content.replaceAll("&amp;", "&");
					content = content.replaceAll("&quot;", "\"");
					
					JSONObject jsonObj = new JSONObject(content);
					
					// Only a succeed value of 1 goes on. Any other value shows status.error_desc
					// and returns, and the not-found message also closes the screen.
					int ssucceed=jsonObj.optJSONObject("status").optInt("succeed");
					
					if(ssucceed==1){
	
					}
					else{
						Toast.makeText(JudgeTaskActivity.this, jsonObj.optJSONObject("status").optString("error_desc"), Toast.LENGTH_SHORT).show();	
						if(jsonObj.optJSONObject("status").optString("error_desc").equals("未找到相关信息")){
							finish();
						}
						return;
					}
					
					JSONObject dataObj = jsonObj.optJSONObject("data");
					if(type.equals("data")){
						JSONObject info = dataObj.optJSONObject("task");	//任务信息
						JSONObject pageObj = dataObj.optJSONObject("page");
						
						task_id = info.optString("task_id");
						et_theme.setText(info.optString("task_theme"));
						et_content.setText(info.optString("task_content"));
						
						// Upper bound for onNext.
						totalPage = pageObj.optInt("pageTotal");
					}else if(type.equals("submit")){
						// A submission reply shows data.desc and closes the screen.
						Toast.makeText(JudgeTaskActivity.this, dataObj.optString("desc"), 2000).show();
						finish();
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
			// dialog is inherited from BaseActivity; it is shown when a request starts and hidden
			// in onFinish.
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
	
	/**
	 * 上一个
	 * @param v
	 */
	public void onLast(View v){
		type = "data";
		// The index moves first and is pulled back if out of range. From page 1 it drops to 0, is
		// reset to 1, and only a toast is shown.
		pageIndex--;
		if(pageIndex < 1){
			pageIndex = 1;
			Toast.makeText(JudgeTaskActivity.this, "没有上一个任务了", 2000).show();
		}else{
			// Fields are cleared before the request so the previous task's text is not left
			// showing while the next page loads.
			clearText();
			RequestParams params = new RequestParams();
			params.put("release_id", uid);
			params.put("page", String.valueOf(pageIndex));
			
			String url = Constants.API_URL + "/TaskComment/listTask?";
			asyncHttpClient.get(JudgeTaskActivity.this, url, params, new MAsyncHttpResponseHandler(url));
		}
	}
	
	/**
	 * 下一个
	 * @param v
	 */
	public void onNext(View v){
		type = "data";
		pageIndex++;
		// Same pattern upward: on page 3 of 3 the index becomes 4, is pulled back to 3, and no
		// request is sent.
		if(pageIndex > totalPage){
			pageIndex = totalPage;
			Toast.makeText(JudgeTaskActivity.this, "没有下一个任务了", 2000).show();
		}else{
			Log.d("pageIndex", pageIndex + "");
			clearText();
			RequestParams params = new RequestParams();
			params.put("release_id", uid);
			params.put("page", String.valueOf(pageIndex));
			
			String url = Constants.API_URL + "/TaskComment/listTask?";
			asyncHttpClient.get(JudgeTaskActivity.this, url, params, new MAsyncHttpResponseHandler(url));
		}
	}
	
	private void clearText(){

		et_theme.setText("");
		et_content.setText("");
		et_input.setText("");
		
		judge_content = "";
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the shared progress dialog as the activity is destroyed.
		dialog.dismiss();
	}
}
