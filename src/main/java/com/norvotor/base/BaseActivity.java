/*
 * Sets up, in onCreate, the three fields subclasses rely on: an async HTTP client that reuses
 * persisted cookies, a loading dialog in the LoadingDialog style, and a ServerDao bound to this
 * activity. Subclasses must call super.onCreate before touching any of them.
 */
package com.norvotor.base;

import android.app.Activity;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.norvotor.dao.ServerDao;
import com.norvotor.dao.ServerDaoImpl;
import com.norvotor.reward.R;
import com.norvotor.view.LoadingDialog;

/**
 * 界面基类：网络请求客户端、加载框、服务器接口
 */
public class BaseActivity extends Activity {
	protected AsyncHttpClient asyncHttpClient;
	protected LoadingDialog dialog;
	protected ServerDao serverDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.setCookieStore(new PersistentCookieStore(this));
		dialog = new LoadingDialog(this, R.style.LoadingDialog);
		serverDao = new ServerDaoImpl(this);
	}
}
