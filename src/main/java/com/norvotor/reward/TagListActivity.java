/*
 * Lets the user pick tags from a server list and hands them back to the caller. onCreate reads the
 * type extra and fetches that type's tags. The response handler fills tags, sizes checks to match
 * and binds GridAdapter. Each checkbox updates checks and selectCount, which caps the choice at
 * one tag for type "3" and two otherwise. onSubmit joins the checked names with the custom text
 * into the "tag" result extra.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvotor.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class TagListActivity extends BaseActivity {
	private GridView gv_tag;
	private EditText et_custom;
	private TextView textView;
	
	private GridAdapter adapter;
	/**
	 * Checked state for each tag, indexed like tags and the grid positions; it stays empty until
	 * the list loads.
	 */
	private boolean[]checks = new boolean[0];
	
	/**
	 * Count of checked tags, kept in step with checks so that the cap can be enforced.
	 */
	private int selectCount=0;
		
	private List<JSONObject> tags = new ArrayList<JSONObject>();
	private String selectTag = "";
	
	private String type = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_list);
		
		AppInstance.getInstance().addActivity(this);
		
		// Pans the window for the keyboard and keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN|
										 WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		gv_tag = (GridView) findViewById(R.id.gv_tag);
		et_custom = (EditText) findViewById(R.id.et_custom);
		textView = (TextView) findViewById(R.id.textView);
		
		type = getIntent().getStringExtra("type");
		
		// Type "3" gets its own heading. Further down it also gets a one-tag limit, and its custom
		// text replaces the checked tags rather than adding to them.
		if(type.equals("3")){
			//关系
			textView.setText("选择关系标签");
		}else{
			textView.setText(R.string.tag_choice_intro);
		}
		
		RequestParams params = new RequestParams();
		params.put("type", type);
		Log.e("tagList", Constants.API_URL + "/Tags/listTags?"+params.toString());
		asyncHttpClient.get(this,Constants.API_URL + "/Tags/listTags?",params, new MAsyncHttpResponseHandler(Constants.API_URL + "/Tags/listTags?"));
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
	
	public void onSubmit(View v){
		
		 // Builds a list of checked names, each with a space in front: "A" and "B" checked give "
		 // A B".
		 for(int i=0;i<checks.length;i++){
			 if(checks[i]){
				 selectTag+=" "+tags.get(i).optString("name");
			 }
		 }
		
		//传值到上一个界面
		 Intent intent = new Intent();
		 
		 System.out.println(selectTag+" "+et_custom.getText().toString().trim());
		 
		 //如果是关系的，只能选择一个
		 if(type.equals("3")){
			 //如果选择了自定义，直接返回自定的就可以
			 if(et_custom.getText().toString().trim().length()==0){
				 // For type "3", non-empty custom text replaces the checked tag. For other types,
				 // the checked names and the custom text are joined, so " A B" and "C" give " A B
				 // C".
				 intent.putExtra("tag",selectTag);
			 }else{
				 intent.putExtra("tag",et_custom.getText().toString().trim());
			 }
		 }else{
			 intent.putExtra("tag",selectTag+" "+et_custom.getText().toString().trim());
		 }
		 
		 setResult(RESULT_OK, intent);
		 finish();
	}
	
	
	class GridAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		/**
		 * The same list object the handler filled, so adapter positions line up with checks.
		 */
		private List<JSONObject> tags;
		
		public GridAdapter(List<JSONObject> tags){
			this.tags = tags;
			this.inflater = LayoutInflater.from(TagListActivity.this);
		}
		
		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int position) {
			return tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if(convertView == null){
				convertView = inflater.inflate(R.layout.layout_tag_list_item, null);
				holder = new ViewHolder();
				
				holder.cb_tag = (CheckBox) convertView.findViewById(R.id.cb_tag);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			JSONObject tag = tags.get(position);
			
			holder.cb_tag.setText(tag.optString("name"));
			
			final int pos = position;
			// The listener is attached before setChecked below, so restoring a recycled row fires
			// it. The guard at the top then returns, because the new state already equals
			// checks[pos].
			holder.cb_tag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					//复用的行显示本位置的状态时不计数
					if(isChecked == checks[pos]){
						return;
					}
					// The count goes up first and the cap is tested after. Outside type "3", with
					// two tags checked, a third makes selectCount 3. That step is undone, and
					// notifyDataSetChanged rebinds the rows so the box goes back to checks[pos],
					// which is still false.
					if(isChecked){
						selectCount++;
						
						if(type.equals("3")){
							if(selectCount>1){
								System.out.println("selectCount:"+selectCount);
								Toast.makeText(TagListActivity.this, "最多只能选择1个标签", Toast.LENGTH_SHORT).show();
								selectCount--;
								adapter.notifyDataSetChanged();
								return;
							}
							
						}else{
							if(selectCount>2){
								System.out.println("selectCount:"+selectCount);
								Toast.makeText(TagListActivity.this, "最多只能选择2个标签,请先取消一个标签选择", Toast.LENGTH_SHORT).show();
								selectCount--;
								adapter.notifyDataSetChanged();
								return;
							}
						}
						
					}else{
						
						// Clamped so the count never drops below zero.
						selectCount--;
						if(selectCount <= 0){
							selectCount = 0;
						}
						
					}
					
					// Reached only for changes that were accepted, so a rejected check never
					// records true.
					checks[pos] = isChecked;
				}
			});
			holder.cb_tag.setChecked(checks[pos]);
			return convertView;
		}
		
	}
	
	/**
	 * Caches the row's checkbox so recycled rows skip findViewById.
	 */
	static class ViewHolder{
		CheckBox cb_tag;
	}
	
	 class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler{

			String url = "";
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
						// Decodes escaped quotes and ampersands so that the body parses as JSON.
						content = content.replaceAll("&quot;", "\"");
						content = content.replaceAll("&amp;", "&");
						
						JSONObject jsonObj = new JSONObject(content);
						
						Log.d("onSuccess:", content);
						int succeed = jsonObj.optJSONObject("status").optInt("succeed");
						if(succeed != 1){
							//如果错误提示，直接提示，终止流程
							Toast.makeText(TagListActivity.this, jsonObj.optJSONObject("status").optString("error_desc"), Toast.LENGTH_SHORT).show();
							return;
						}
						
						//添加对象到集合
						JSONArray tagArray = jsonObj.optJSONArray("data");
						
						// data must be an array of tag objects that each have a name. A missing
						// array throws, and the empty catch then leaves the grid with no adapter.
						for(int i=0;i<tagArray.length();i++){
							tags.add(tagArray.getJSONObject(i));
						}
						
						 //初始化所有标签为false未选中状态
						 checks = new boolean[tags.size()];
						
						 //适配数据
						 adapter = new GridAdapter(tags);
								
						 gv_tag.setAdapter(adapter);
						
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
				// The base dialog shows for the whole fetch, and this hides it after either
				// success or failure.
				super.onFinish();
				
				dialog.dismiss();
			}

			

			@Override
			public void onFailure(int statusCode, Throwable error, String content) {
				super.onFailure(statusCode, error, content);
			}
		}
}
