/*
 * Sells packs of beans through Alipay and, after a successful payment, adds the amount bought to
 * the bean balance kept in the "login" preferences. onBuy reads the checked radio button to fill
 * subject, content, price and orderId, then hands them to the AlipayUtil instance. Its listener
 * reports success, give-up or error.
 */
package com.norvotor.reward;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.alipay.android.app.lib.alipay.AlipayUtil;
import com.alipay.android.app.lib.alipay.PaySuccessListener;
import com.norvotor.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

public class BuyBeansActivity extends BaseActivity {

    private RadioButton rb_ten;
    private RadioButton rb_twenty;
    private RadioButton rb_fifty;
    private RadioButton rb_hundred;
    private SharedPreferences spf;
    private String uid = "";
    String subject = "";
    String content = "";
    String price = "";
    String orderId = "";
    /**
     * The listener reads the price field, so the amount credited is the pack chosen by the latest
     * onBuy call.
     */
    AlipayUtil alipay = new AlipayUtil(this, new PaySuccessListener() {
	@Override
	public void paySuccess() {
	    Toast.makeText(BuyBeansActivity.this, "支付成功", 2000).show();
	    SharedPreferences.Editor e = spf.edit();
	    // Balance and price are stored as strings: a balance of "30" and a price of "20" store
	    // "50".
	    String temp = String.valueOf((Integer.parseInt(spf.getString("surplusbeans", "")) + Integer
		    .parseInt(price)));
	    e.putString("surplusbeans", temp);
	    e.commit();
	}

	@Override
	public void payGiveUp() {
	    Toast.makeText(BuyBeansActivity.this, "放弃支付", 2000).show();
	}

	@Override
	public void payError(Object error) {
	    Log.e("error", error.toString());
	    Toast.makeText(BuyBeansActivity.this, "支付失败", 2000).show();
	}
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_buy_beans);
	AppInstance.getInstance().addActivity(this);
	rb_ten = (RadioButton) findViewById(R.id.rb_ten);
	rb_twenty = (RadioButton) findViewById(R.id.rb_twenty);
	rb_fifty = (RadioButton) findViewById(R.id.rb_fifty);
	rb_hundred = (RadioButton) findViewById(R.id.rb_hundred);
	// The same preferences hold the uid used in the subject and the balance updated on success.
	spf = getSharedPreferences("login", MODE_PRIVATE);
	uid = spf.getString("uid", "");
    }

    public void onBuy(View v) {
	if (rb_ten.isChecked()) {
	    subject = "10_" + uid;
	    price = "10";
	    content = "悬赏令10金豆";
	    // The order id is the current time in milliseconds.
	    orderId = System.currentTimeMillis() + "";
	} else if (rb_twenty.isChecked()) {
	    subject = "20_" + uid;
	    price = "20";
	    content = "悬赏令20金豆";
	    orderId = System.currentTimeMillis() + "";
	} else if (rb_fifty.isChecked()) {
	    subject = "50_" + uid;
	    price = "50";
	    content = "悬赏令50金豆";
	    orderId = System.currentTimeMillis() + "";
	} else if (rb_hundred.isChecked()) {
	    subject = "100_" + uid;
	    price = "100";
	    content = "悬赏令100金豆";
	    orderId = System.currentTimeMillis() + "";
	}
	// If no button is checked, the fields keep their previous values, empty strings before the
	// first purchase, and pay is still called.
	alipay.pay(subject, content, price, orderId);
    }

    public void onResume() {
	super.onResume();
	// 统计页面，"SplashScreen"为页面名称，可自定义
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
