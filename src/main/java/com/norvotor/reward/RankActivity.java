/*
 * Shows a ranking screen in which a ViewPager holds three rank fragments. One row of tabs picks
 * the page, and a second row picks the week, month or year period or shows a rules web page. The
 * chosen period is kept in stat_time_type. Every page tab, period tab and page change passes it to
 * the visible fragment through setValue, along with a page code of "1", "2" or "3". Each period
 * change also asks the Statistic/myRank endpoint for the user's own ranks, and
 * MAsyncHttpResponseHandler writes the three results into the matching EditTexts. onCreate must
 * run initWidget and fill the view arrays before initFragment, because initFragment reads
 * textViews.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.ixmerel.fragment.RPFragment;
import com.ixmerel.fragment.RQFragment;
import com.ixmerel.fragment.RYFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class RankActivity extends FragmentActivity {
	private ViewPager vp_rank;
	private TextView tv_rq;
	private TextView tv_ry;
	private TextView tv_rp;
	private TextView tv_week;
	private TextView tv_month;
	private TextView tv_year;
	private TextView tv_rule;
	private View view_rq;
	private View view_ry;
	private View view_rp;
	private EditText et_rq;
	private EditText et_ry;
	private EditText et_rp;
	private LinearLayout ll_rank;
	private LinearLayout ll_rank_top;
	private LinearLayout ll_top;
	private WebView wv_rank;
	/**
	 * These arrays are parallel and indexed by pager position: views[i] is the underline of page i
	 * and textViews[i] is its label.
	 */
	private View views[] = null;
	private TextView textViews[] = null;
	/**
	 * Period tabs in the order week, month, year, rule, so index 3 is the rules tab and has no
	 * period value of its own.
	 */
	private TextView tv_type[] = null;
	private List<Fragment> fragments;
	private SharedPreferences spf;
	/**
	 * Period sent to the server and to the fragments, as the period tabs set it: "1" for week, "2"
	 * for month, "3" for year; it starts on week.
	 */
	private String stat_time_type="1";
	private String stat_type="1";
	private String uid="";
	/**
	 * These are created once per activity, and initFragment puts the same three instances into
	 * each new list, so a rebuilt adapter still hands out these objects.
	 */
	private RQFragment rq = new RQFragment();
	private RYFragment ry = new RYFragment();
	private RPFragment rp = new RPFragment();
	private AsyncHttpClient asyncHttpClient;
	private PersistentCookieStore persistentCookieStore;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rank);
		AppInstance.getInstance().addActivity(this);
		asyncHttpClient=new AsyncHttpClient();
		// The persistent store keeps the client's cookies across launches, and every request below
		// goes through this one client.
		persistentCookieStore= new PersistentCookieStore(this);
		asyncHttpClient.setCookieStore(persistentCookieStore);
		// uid is read from this "login" preferences file; if no uid is stored it stays "", and
		// that empty string is what gets sent.
		spf = RankActivity.this.getSharedPreferences("login", Context.MODE_PRIVATE);

		initWidget();

		// The arrays can only be built after initWidget, since before that the fields are still
		// null; initFragment then reads textViews, so it must come after this step.
		views = new View[] { view_rq, view_ry, view_rp };
		textViews = new TextView[] { tv_rq, tv_ry, tv_rp };
		tv_type = new TextView[] { tv_week, tv_month, tv_year,tv_rule };
		Listener listener = new Listener();
		for (int i = 0; i < tv_type.length; i++) {
			tv_type[i].setOnClickListener(listener);
		}
		uid=spf.getString("uid", "");
		initFragment();
		RequestParams requestParams=new RequestParams();
		requestParams.put("uid", uid);
		requestParams.put("stat_time_type",stat_time_type);
		// The first rank request uses the default week period, so the three rank fields fill in
		// before any tab is touched.
		asyncHttpClient.get(RankActivity.this, Constants.API_URL + "/Statistic/myRank? ", requestParams, new MAsyncHttpResponseHandler(Constants.API_URL + "/Statistic/myRank? "));
		FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());
		vp_rank.setAdapter(adapter);
		//  20.	页面滚动监听
		vp_rank.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Every underline and label goes back to the plain style before the selected page
				// is highlighted, so only one page looks active.
				for(int i=0;i<views.length;i++){
					views[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.temp_line));
					textViews[i].setTextColor(getResources().getColor(R.color.Gray));
				}
				views[position].setBackgroundDrawable(getResources().getDrawable(R.drawable.choice_line));
				textViews[position].setTextColor(getResources().getColor(R.color.SkyBlue));
				// Each page gets its own code for the fragment: page 0 gets "1", page 1 gets "2"
				// and page 2 gets "3", sent with the current period. For example, swiping to page
				// 1 while month is chosen calls setValue("2", "2").
				if(vp_rank.getCurrentItem()==0){
					RQFragment rq=(RQFragment) fragments.get(0);
					rq.setValue(stat_time_type, "1");
				}else if(vp_rank.getCurrentItem()==1){
					RYFragment ry=(RYFragment) fragments.get(1);
					ry.setValue(stat_time_type, "2");
				}
				if(vp_rank.getCurrentItem()==2){
					RPFragment rp=(RPFragment) fragments.get(2);
					rp.setValue(stat_time_type, "3");
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 *@param v 返回
	 */
	public void onBack(View v){
		// Closes the screen. The public method with one View parameter is the form that a layout's
		// android:onClick attribute can call.
		finish();
	}
	@Override
	public void onResume() {
		super.onResume();
		// This call and the onPause call below must stay paired so that Umeng analytics can track
		// the screen's sessions.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with code 100 rebuilds the list and sets a new adapter before the period is
		// read, so the pager starts again from the same three fragments.
		if (requestCode == 100) {
			stat_time_type=data.getStringExtra("aid");
			initFragment();
			FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());
			vp_rank.setAdapter(adapter);
			try {
				// The period from the "stat_time_type" extra replaces the "aid" value taken above.
				// If the extra is absent, the equals call throws, the empty catch swallows it, and
				// the tabs and page stay as the new adapter left them.
				stat_time_type = data.getStringExtra("stat_time_type");
				Log.d("stat", stat_time_type);
				// The period also picks the page: "1" shows page 0 and highlights the week tab,
				// "2" page 1 and month, and "3" page 2 and year.
				if(stat_time_type.equals("1")){
					vp_rank.setCurrentItem(0);
					for(int i=0;i<tv_type.length;i++){
						tv_type[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_left_back));
						tv_type[i].setTextColor(getResources().getColor(R.color.White));
					}
					tv_type[0].setBackgroundColor(getResources().getColor(R.color.White));
					tv_type[0].setTextColor(getResources().getColor(R.color.SkyBlue));
					stat_time_type="1";
				} else if(stat_time_type.equals("2")){
					vp_rank.setCurrentItem(1);
					for(int i=0;i<tv_type.length;i++){
						tv_type[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_left_back));
						tv_type[i].setTextColor(getResources().getColor(R.color.White));
					}
					tv_type[1].setBackgroundColor(getResources().getColor(R.color.White));
					tv_type[1].setTextColor(getResources().getColor(R.color.SkyBlue));
					stat_time_type="2";
				}else if(stat_time_type.equals("3")){
					vp_rank.setCurrentItem(2);
					for(int i=0;i<tv_type.length;i++){
						tv_type[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_left_back));
						tv_type[i].setTextColor(getResources().getColor(R.color.White));
					}
					tv_type[2].setBackgroundColor(getResources().getColor(R.color.White));
					tv_type[2].setTextColor(getResources().getColor(R.color.SkyBlue));
					stat_time_type="3";
				}
			} catch (Exception e) {
			}
		}
	}
	/*
	 * 6.初始化控件
	 */
	private void initWidget() {
		// These lookups fill every view field the rest of the class uses, so this method must run
		// right after setContentView.
		view_rq = findViewById(R.id.view_rq);
		view_ry = findViewById(R.id.view_ry);
		view_rp = findViewById(R.id.view_rp);
		vp_rank = (ViewPager) findViewById(R.id.vp_rank); // 滚动屏
		tv_rq = (TextView) findViewById(R.id.tv_rq);
		tv_ry = (TextView) findViewById(R.id.tv_ry);
		tv_rp = (TextView) findViewById(R.id.tv_rp);
		tv_week=(TextView) findViewById(R.id.tv_week);
		tv_month=(TextView) findViewById(R.id.tv_month);
		tv_year=(TextView) findViewById(R.id.tv_year);
		tv_rule=(TextView) findViewById(R.id.tv_rule);
		ll_rank=(LinearLayout) findViewById(R.id.ll_rank);
		ll_rank_top=(LinearLayout) findViewById(R.id.ll_rank_top);
		ll_top=(LinearLayout) findViewById(R.id.ll_top);
		wv_rank=(WebView) findViewById(R.id.wv_rank);
		et_rq=(EditText) findViewById(R.id.et_rq);
		et_rp=(EditText) findViewById(R.id.et_rp);
		et_ry=(EditText) findViewById(R.id.et_ry);
		
		
	}
	/*
	 * 7.设置点击标签时跳转的页面
	 */
	public void initFragment() {
		// The list is rebuilt with the same three fragment instances in a fixed order, so the
		// index casts used elsewhere (0 is RQ, 1 is RY, 2 is RP) stay valid.
		fragments = new ArrayList<Fragment>();
		fragments.add(rq);
		fragments.add(ry);
		fragments.add(rp);
		for (int i = 0; i < textViews.length; i++) {
			// The tag stores each label's pager index, so one listener shape can move to the right
			// page.
			textViews[i].setTag(i);
			textViews[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Moving to the page first means getCurrentItem below returns the tapped
					// index, and that picks which fragment gets the current period.
					int index = (Integer) v.getTag();
					vp_rank.setCurrentItem(index);
					if(vp_rank.getCurrentItem()==0){
					RQFragment rq=(RQFragment) fragments.get(0);
					rq.setValue(stat_time_type, "1");
					}else if(vp_rank.getCurrentItem()==1){
					RYFragment ry=(RYFragment) fragments.get(1);
					ry.setValue(stat_time_type, "2");
					}
					if(vp_rank.getCurrentItem()==2){
					RPFragment rp=(RPFragment) fragments.get(2);
					rp.setValue(stat_time_type, "3");
					}

				}

			});
		}
	}
	/*
	 * 1、适配Fragment结果
	 */
	class FragmentAdapter extends FragmentPagerAdapter {
		/*
		 * 1.1、构造方法
		 */
		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		/*
		 * 1.2、跳转Fragment
		 */
		@Override
		public Fragment getItem(int position) {
			// The adapter reads the activity's shared list, so the page order follows that list.
			return fragments.get(position);
		}

		/*
		 * 1.3、集合大小
		 */
		@Override
		public int getCount() {
			return fragments.size();
		}
	}
	/*
	 * 3.创建监听器
	 */
	class Listener implements View.OnClickListener{

		@Override
		public void onClick(View v) {	
			Intent intent=new Intent(RankActivity.this, RankActivity.class);
			// The three period cases follow the same steps: store the period, request the ranks,
			// restyle the tabs, refresh the visible fragment, then bring back the rank views in
			// place of the web page.
			switch(v.getId()){
			case R.id.tv_week:
				// The period is stored first because the request and the setValue calls below both
				// read the field.
				stat_time_type="1";
				RequestParams requestParams=new RequestParams();
				requestParams.put("uid", uid);
				requestParams.put("stat_time_type",stat_time_type);
				asyncHttpClient.get(RankActivity.this, Constants.API_URL + "/Statistic/myRank? ", requestParams, new MAsyncHttpResponseHandler(Constants.API_URL + "/Statistic/myRank? "));
				for(int i=0;i<tv_type.length;i++){
					tv_type[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_left_back));
					tv_type[i].setTextColor(getResources().getColor(R.color.White));
				}
				tv_type[0].setBackgroundColor(getResources().getColor(R.color.White));
				tv_type[0].setTextColor(getResources().getColor(R.color.SkyBlue));
				// Only the fragment on the visible page is refreshed. The others get the new
				// period when they are next selected, through the page or tab listeners.
				if(vp_rank.getCurrentItem()==0){
					RQFragment rq=(RQFragment) fragments.get(0);
					stat_type="1";
					rq.setValue(stat_time_type, "1");
					vp_rank.setCurrentItem(0);
					}else if(vp_rank.getCurrentItem()==1){
						stat_type="2";
					RYFragment ry=(RYFragment) fragments.get(1);
					ry.setValue(stat_time_type, "2");
					vp_rank.setCurrentItem(1);
					}
					if(vp_rank.getCurrentItem()==2){
						stat_type="3";
					RPFragment rp=(RPFragment) fragments.get(2);
					rp.setValue(stat_time_type, "3");
					vp_rank.setCurrentItem(2);
					}
				// This undoes the rules tab, which hides ll_rank_top and shows the web view.
				ll_rank.setVisibility(View.VISIBLE);
				ll_rank_top.setVisibility(View.VISIBLE);
				wv_rank.setVisibility(View.GONE);
				
				break;
			case R.id.tv_month:
				stat_time_type="2";
				RequestParams requestParams1=new RequestParams();
				requestParams1.put("uid", uid);
				requestParams1.put("stat_time_type",stat_time_type);
				asyncHttpClient.get(RankActivity.this, Constants.API_URL + "/Statistic/myRank? ", requestParams1, new MAsyncHttpResponseHandler(Constants.API_URL + "/Statistic/myRank? "));
				for(int i=0;i<tv_type.length;i++){
					tv_type[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_left_back));
					tv_type[i].setTextColor(getResources().getColor(R.color.White));
				}
				tv_type[1].setBackgroundColor(getResources().getColor(R.color.White));
				tv_type[1].setTextColor(getResources().getColor(R.color.SkyBlue));
				if(vp_rank.getCurrentItem()==0){
					stat_type="1";
					RQFragment rq=(RQFragment) fragments.get(0);
					rq.setValue(stat_time_type, "1");
					vp_rank.setCurrentItem(0);
				}else if(vp_rank.getCurrentItem()==1){
					stat_type="2";
					RYFragment ry=(RYFragment) fragments.get(1);
					ry.setValue(stat_time_type, "2");
					vp_rank.setCurrentItem(1);
				}
				if(vp_rank.getCurrentItem()==2){
					stat_type="3";
					RPFragment rp=(RPFragment) fragments.get(2);
					rp.setValue(stat_time_type, "3");
					vp_rank.setCurrentItem(2);
				}
				ll_rank.setVisibility(View.VISIBLE);
				ll_rank_top.setVisibility(View.VISIBLE);
				wv_rank.setVisibility(View.GONE);
				break;
			case R.id.tv_year:
				stat_time_type="3";
				RequestParams requestParams2=new RequestParams();
				requestParams2.put("uid", uid);
				requestParams2.put("stat_time_type",stat_time_type);
				asyncHttpClient.get(RankActivity.this, Constants.API_URL + "/Statistic/myRank? ", requestParams2, new MAsyncHttpResponseHandler(Constants.API_URL + "/Statistic/myRank? "));
				for(int i=0;i<tv_type.length;i++){
					tv_type[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_left_back));
					tv_type[i].setTextColor(getResources().getColor(R.color.White));
				}
				tv_type[2].setBackgroundColor(getResources().getColor(R.color.White));
				tv_type[2].setTextColor(getResources().getColor(R.color.SkyBlue));
				if(vp_rank.getCurrentItem()==0){
					stat_type="1";
					RQFragment rq=(RQFragment) fragments.get(0);
					rq.setValue(stat_time_type, "1");
					vp_rank.setCurrentItem(0);
				}else if(vp_rank.getCurrentItem()==1){
					stat_type="2";
					RYFragment ry=(RYFragment) fragments.get(1);
					ry.setValue(stat_time_type, "2");
					vp_rank.setCurrentItem(1);
				}
				if(vp_rank.getCurrentItem()==2){
					stat_type="3";
					RPFragment rp=(RPFragment) fragments.get(2);
					rp.setValue(stat_time_type, "3");
					vp_rank.setCurrentItem(2);
				}
				ll_rank.setVisibility(View.VISIBLE);
				ll_rank_top.setVisibility(View.VISIBLE);
				wv_rank.setVisibility(View.GONE);
				
				break;
			// The rules tab sends no rank request and leaves stat_time_type as it was, so
			// returning to a period tab picks the period up again.
			case R.id.tv_rule:
				for(int i=0;i<tv_type.length;i++){
					tv_type[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_left_back));
					tv_type[i].setTextColor(getResources().getColor(R.color.White));
				}
				tv_type[3].setBackgroundColor(getResources().getColor(R.color.White));
				tv_type[3].setTextColor(getResources().getColor(R.color.SkyBlue));
				// ll_rank is left visible here, and only the top rank row gives way to the web
				// view.
				ll_rank_top.setVisibility(View.GONE);
				wv_rank.setVisibility(View.VISIBLE);
			/*  设置WebView属性，能够执行Javascript脚本  */
				wv_rank.setWebChromeClient(new WebChromeClient());
				wv_rank.setWebViewClient( new WebViewClient());
				WebSettings webSettings=wv_rank.getSettings();
				 webSettings.setJavaScriptEnabled(true);
				 webSettings.setBuiltInZoomControls(true);
				 webSettings.setSupportZoom(true);
				 webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				 // The rules page is set up and reloaded on every click on this tab.
				 wv_rank.loadUrl(Constants.API_URL + "/RankRules/rank");
			}
		}
		
	}
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

		String url;

		public MAsyncHttpResponseHandler(String url) {
			this.url = url;

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// Calling super keeps the base class's handling of the raw bytes; the parsing is done
			// in the String overload below.
			super.onSuccess(statusCode, headers, responseBody);
		}

		@Override
		public void onSuccess(String content) {
			Log.d("onSuccess", "请求成功");
			// A null body skips all parsing and leaves the three rank fields as they were.
			if (null != content) {
				try {
					// The body may come back HTML-escaped, so it is unescaped before parsing.
					// "&amp;" is replaced last, so "&amp;quot;" becomes the literal text "&quot;"
					// and not a quote mark.
					content = content.replaceAll("&quot;", "\"");
					content = content.replaceAll("&amp;", "&");
					JSONObject jsonObj = new JSONObject(content);
					Log.d("onSuccess:", content);
					// If the response has no "status" object, optJSONObject returns null, this
					// line throws, and the empty catch leaves every field unchanged.
					int succeed = jsonObj.optJSONObject("status").optInt("succeed");
					switch (succeed) {
					case 1:
						// The data array is read by position: index 0 fills et_rq, 1 fills et_ry
						// and 2 fills et_rp, the same order as the pager pages. For example, ranks
						// "5", "12" and "3" show as 第5名, 第12名 and 第3名. If an entry is missing,
						// optJSONObject returns null and the next optString throws, so fields
						// after that point keep their old text.
						JSONArray data=jsonObj.optJSONArray("data");
						JSONObject rq=data.optJSONObject(0);
						JSONObject rp=data.optJSONObject(2);
						JSONObject ry=data.optJSONObject(1);
						et_rq.setText("第"+rq.optString("rank")+"名");
						et_rp.setText("第"+rp.optString("rank")+"名");
						et_ry.setText("第"+ry.optString("rank")+"名");
						break;
					default:
						// Any succeed value other than 1, including a missing one that optInt
						// reads as 0, shows all three ranks as 0.
						et_rq.setText("第0名");
						et_rp.setText("第0名");
						et_ry.setText("第0名");
						break;
					}
					

				} catch (Exception e) {
				}

			}
			// The base String handler is still called after parsing, even when parsing threw.
			super.onSuccess(content);
		}

		@Override
		public void onStart() {
			Log.d("onStart", "开始请求");
			super.onStart();
		}

		@Override
		public void onFailure(int statusCode, Throwable error, String content) {
			// Failures only reach the base class, so the rank fields keep whatever they showed
			// before the request.
			super.onFailure(statusCode, error, content);
		}

	}
	
}
