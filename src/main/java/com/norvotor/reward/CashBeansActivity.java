/*
 * Submits a withdrawal of beans to a bank card or Alipay and, on success, lowers the bean balance
 * shown on screen and stored in the "login" preferences. onCreate reads the stored balance.
 * onSubmit checks the typed amount against it, checks the account data for the chosen method, then
 * posts the request. MAsyncHttpResponseHandler shows the dialog while the request runs and applies
 * the result. It subtracts the cash set by the latest submit from balance.
 */
package com.norvotor.reward;

import com.norvotor.cons.Constants;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvotor.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class CashBeansActivity extends BaseActivity {

    private EditText et_account, et_balance, et_cash_count;
    private RadioButton rb_bank, rb_alipay;
    private Button btn_apply;
    private SharedPreferences spf;
    private String uid = "";
    private String type = "";
    /**
     * Bean balance read at start and lowered after each accepted withdrawal; for 30 the field
     * reads "30金豆(30元)", one bean per yuan.
     */
    private int balance = 0;
    private int cash = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_cash_beans);
	AppInstance.getInstance().addActivity(this);
	initWiget();
	spf = getSharedPreferences("login", MODE_PRIVATE);
	balance = Integer.parseInt(spf.getString("surplusbeans", ""));
	et_account.setText(spf.getString("user", ""));
	et_balance.setText(balance + "金豆(" + balance + "元)");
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

    private void initWiget() {
	et_account = (EditText) findViewById(R.id.et_account);
	et_balance = (EditText) findViewById(R.id.et_balance);
	et_cash_count = (EditText) findViewById(R.id.et_cash_count);
	rb_bank = (RadioButton) findViewById(R.id.rb_bank);
	rb_alipay = (RadioButton) findViewById(R.id.rb_alipay);
	btn_apply = (Button) findViewById(R.id.btn_apply);
    }

    public void onSubmit(View v) {
	String c = et_cash_count.getText().toString();
	if (c.length() == 0) {
	    Toast.makeText(CashBeansActivity.this, "提现数额不能为空", 2000).show();
	} else if (c.matches("[0-9]{1,9}") && Integer.parseInt(c) >= 0) {
	    cash = Integer.parseInt(et_cash_count.getText().toString());
	    if (cash > balance) {
		Toast.makeText(CashBeansActivity.this, "余额不足", 2000).show();
	    } else {
		if (rb_bank.isChecked() == true) {
		    // Type "2" is bank card and needs both card number and bank name stored; type "1" is
		    // Alipay and needs the Alipay account.
		    type = "2";
		    if (spf.getString("bankcard", "").equals("")) {
			Toast.makeText(CashBeansActivity.this, "您当前没有银行账号", 2000).show();
			return;
		    } else if (spf.getString("bankname", "").equals("")) {
			Toast.makeText(CashBeansActivity.this, "请去\"我的资料中\"设置您的开户行", 2000).show();
			return;
		    }
		} else if (rb_alipay.isChecked() == true) {
		    type = "1";
		    if (spf.getString("alipay", "").equals("")) {
			Toast.makeText(CashBeansActivity.this, "您当前没有支付宝账号", 2000).show();
			return;
		    }
		}
		// If neither button is checked, type keeps its previous value and the request is still
		// sent.
		RequestParams params = new RequestParams();
		uid = spf.getString("uid", "");
		params.put("uid", uid);
		params.put("beans", et_cash_count.getText().toString());
		params.put("type", type);
		String url = Constants.API_URL + "/Account/kiting?";
		// The amount is sent as typed; the local balance changes only when the server reports
		// success.
		asyncHttpClient.post(this, url, params, new MAsyncHttpResponseHandler(url));
	    }
	} else {
	    Toast.makeText(CashBeansActivity.this, "数据不合理,请检查您的填写", 2000).show();
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Dismisses the dialog that onStart shows and onFinish only hides.
	dialog.dismiss();
    }

    class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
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
	    Log.d("onSuccess", "请求成功");
	    if (content != null) {
		try {
		    // The body arrives HTML-escaped; &quot; is replaced before &amp;, so "&amp;quot;"
		    // becomes "&quot;" rather than a quote.
		    content = content.replaceAll("&quot;", "\"");
		    content = content.replaceAll("&amp;", "&");
		    // A malformed body throws here and is silently ignored, leaving the balance unchanged.
		    JSONObject jsonObj = new JSONObject(content);
		    Log.d("onSuccess:", content);
		    // A succeed other than 1 shows error_desc and leaves the balance as it was.
		    if (jsonObj.optJSONObject("status").optInt("succeed") != 1) {
			Toast.makeText(CashBeansActivity.this,
				jsonObj.optJSONObject("status").optString("error_desc"), Toast.LENGTH_SHORT).show();
			return;
		    } else {
			JSONObject data = jsonObj.optJSONObject("data");
			spf = getSharedPreferences("login", MODE_PRIVATE);
			// Subtracts the latest submitted cash: balance 30 with cash 10 leaves 20, which is
			// shown and stored as surplusbeans.
			balance = balance - cash;
			System.out.println(spf.getString("balance", ""));
			System.out.println(et_cash_count);
			et_balance.setText(balance + "金豆(" + balance + "元)");
			SharedPreferences.Editor e = spf.edit();
			e.putString("surplusbeans", String.valueOf(balance));
			e.commit();
			Toast.makeText(CashBeansActivity.this, data.optString("desc"), Toast.LENGTH_SHORT).show();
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
	    // Shows the dialog when the request starts; onFinish hides it once the request has ended,
	    // on success or failure.
	    dialog.show();
	}

	@Override
	public void onFinish() {
	    super.onFinish();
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
