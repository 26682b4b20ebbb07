/*
 * Shows the static about layout and registers the activity with AppInstance, as HelpDetailActivity
 * also does.
 */
package com.norvotor.reward;

import android.os.Bundle;

import com.norvotor.base.BaseActivity;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		AppInstance.getInstance().addActivity(this);
	}
}
