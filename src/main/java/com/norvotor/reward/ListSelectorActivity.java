/*
 * Shows a fixed list of choices selected by the "flag" extra: reward amounts, durations in days,
 * or degrees. Tapping an entry returns it as the "value" result extra and closes the screen at
 * once. Analytics page tracking runs in onResume and onPause.
 */
package com.norvotor.reward;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norvotor.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

public class ListSelectorActivity extends BaseActivity{
	private ListView lv_list;
	private String[] data;
	private String flag = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppInstance.getInstance().addActivity(this);
		setContentView(R.layout.activity_reward_selector);
		lv_list = (ListView) findViewById(R.id.lv_list);

		flag = getIntent().getStringExtra("flag");
		// The options are plain display strings, and callers get exactly the tapped text, units
		// included, e.g. "20天".
		if(flag.equals("reward")){
			data = new String[]{"10","20","50","100","200","300"};
		}else if(flag.equals("time")){
			data = new String[]{"10天","20天","30天"};
		}else if(flag.equals("deep")){
			data = new String[]{"1度","2度","3度","4度","5度","6度"};
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, data);
		lv_list.setAdapter(adapter);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				try {
					Intent intent = new Intent();
					// position indexes data directly because the adapter shows the same array in
					// the same order.
					intent.putExtra("value", data[position]);
					setResult(RESULT_OK, intent);
					ListSelectorActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Page start and page end are paired across onResume and onPause, so the analytics agent
		// records each span the screen is visible.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
