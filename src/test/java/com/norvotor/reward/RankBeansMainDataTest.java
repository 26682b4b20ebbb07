/*
 * Drives the rank, bean and main screens and the server and local data-access classes against the
 * local API server. Users are created through the register and login screens, and tasks are posted
 * straight to the API. Each test builds its data first, then opens screens, running the main
 * looper until replies arrive. It then asserts shown text, toasts, started screens and stored
 * preferences. The login preferences hold the uid and the bean balance that the bean screens read
 * and change.
 */
package com.norvotor.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norvotor.dao.LocalDao;
import com.norvotor.dao.ServerDao;
import com.norvotor.dao.ServerDaoImpl;
import com.norvotor.model.Task;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Ranks, beans, the main screen's own work and the data layer's public calls. */
public class RankBeansMainDataTest extends AppTestCase {

	@Test
	public void ranksShowMyPlacesAndTheFirstPageListsThenPeriodsPagesAndRules() throws Exception {
		// busy publishes two tasks and me publishes one, then me receives task 1, which sets up
		// the places expected below: me is second in et_rq and first in et_ry.
		String busy = signUp("13500000001", "大忙人");
		publish(busy, "任务甲", "1");
		publish(busy, "任务乙", "1");
		String me = signUp("13500000002", "小透明");
		publish(me, "任务丙", "1");
		api("TaskReceive/receive", "receive_id", me, "task_id", "1");
		// Two rounds open fresh screens, so the ranks and list load again after the first round's
		// month and tv_ry clicks; the toast is cleared between rounds.
		for (int open = 0; open < 2; open++) {
			RankActivity rank = start(RankActivity.class);
			waitFor("my ranks", () -> text(rank, R.id.et_rq).equals("第2名"));
			assertEquals("第1名", text(rank, R.id.et_ry));
			// The pager's child 0 is the first page; its list has two entries, topped by busy with
			// a count of 2 for the two published tasks.
			ListView popular = (ListView) ((ViewPager) rank.findViewById(R.id.vp_rank)).getChildAt(0).findViewById(R.id.lv_list);
			waitFor("first page list", () -> popular.getCount() == 2);
			View top = popular.getAdapter().getView(0, null, popular);
			assertEquals("大忙人", ((TextView) top.findViewById(R.id.tv_name)).getText().toString());
			assertEquals("人气2", ((TextView) top.findViewById(R.id.tv_count)).getText().toString());
			click(rank, R.id.tv_month);
			click(rank, R.id.tv_ry);
			ShadowToast.reset();
		}
		// A third screen pages to index 1, whose list has one entry, counted 人缘1 from me's one
		// received task.
		RankActivity rank = start(RankActivity.class);
		((ViewPager) rank.findViewById(R.id.vp_rank)).setCurrentItem(1);
		ListView taken = (ListView) ((ViewPager) rank.findViewById(R.id.vp_rank)).getChildAt(1).findViewById(R.id.lv_list);
		waitFor("taken page", () -> taken.getCount() == 1);
		assertEquals("人缘1", ((TextView) taken.getAdapter().getView(0, null, taken).findViewById(R.id.tv_count)).getText().toString());
		// The rules tab shows the web view loaded with the server's RankRules/rank page; picking
		// the week tab hides it again.
		click(rank, R.id.tv_rule);
		WebView rules = (WebView) rank.findViewById(R.id.wv_rank);
		assertEquals(View.VISIBLE, rules.getVisibility());
		assertEquals(System.getProperty("reward.api") + "/RankRules/rank", shadowOf(rules).getLastLoadedUrl());
		click(rank, R.id.tv_week);
		assertEquals(View.GONE, rules.getVisibility());
	}

	@Test
	public void beansShowBuyStaysUnpaidUntilPaidAndCashOutChecksTheBalance() throws Exception {
		// A fresh sign-up shows a balance of 100 beans, none frozen, and the phone number as the
		// account.
		signUp("13500000003", "小富");
		MyBeansActivity beans = start(MyBeansActivity.class);
		waitFor("beans", () -> text(beans, R.id.et_balance).equals("100金豆"));
		assertEquals("13500000003", text(beans, R.id.et_account));
		assertEquals("0金豆", text(beans, R.id.et_freeze));
		click(beans, R.id.btn_exchange);
		assertEquals("兑换功能暂未开放", ShadowToast.getTextOfLatestToast());

		BuyBeansActivity buy = start(BuyBeansActivity.class);
		// Buying fifty first ends in the abandon-payment toast with the stored balance unchanged.
		// confirmPaid on the screen's alipay field then completes the purchase and raises the
		// balance from 100 to 150.
		click(buy, R.id.rb_fifty);
		click(buy, R.id.btn_buy);
		assertEquals("放弃支付", ShadowToast.getTextOfLatestToast());
		assertEquals("100", login().getString("surplusbeans", ""));
		assertTrue(buy.alipay.confirmPaid());
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals("150", login().getString("surplusbeans", ""));
		// The stored balance goes back to 100, so the cash-out checks below compare against 100.
		login().edit().putString("surplusbeans", "100").commit();

		CashBeansActivity cash = start(CashBeansActivity.class);
		// The cash-out checks come in this order: an empty amount, then an amount over the balance
		// (101 > 100), then a missing account for the chosen method, Alipay first and the bank
		// second.
		click(cash, R.id.btn_apply);
		assertEquals("提现数额不能为空", ShadowToast.getTextOfLatestToast());
		type(cash, R.id.et_cash_count, "101");
		click(cash, R.id.btn_apply);
		assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
		type(cash, R.id.et_cash_count, "30");
		click(cash, R.id.btn_apply);
		assertEquals("您当前没有支付宝账号", ShadowToast.getTextOfLatestToast());
		click(cash, R.id.rb_bank);
		click(cash, R.id.btn_apply);
		assertEquals("您当前没有银行账号", ShadowToast.getTextOfLatestToast());
		// The account is stored both at the server and in the local preferences before applying
		// again.
		api("UserInfo/addinfo", "uid", login().getString("uid", ""), "alipay", "xiaofu@example.com");
		login().edit().putString("alipay", "xiaofu@example.com").commit();
		click(cash, R.id.rb_alipay);
		click(cash, R.id.btn_apply);
		// Cashing out 30 of 100 leaves 70, shown as 70 beans at 70 yuan, and the server's user
		// detail also holds 70.
		waitForToast("提现申请已提交");
		assertEquals("70金豆(70元)", text(cash, R.id.et_balance));
		assertTrue(api("UserDetail/detail", "uid", login().getString("uid", "")).contains("\"surplusbeans\":\"70\""));
	}

	@Test
	public void mainScreenSwitchesTabsOpensScreensAndDoesItsBackgroundWork() {
		signUp("13500000004", "小新");
		MainActivity main = start(MainActivity.class);
		// Opening the main screen sends a push-user request and stores an unread count under
		// msg/num; the wait needs both, and a new user's count is 0.
		waitFor("push and message count", () -> server.requests().stream().anyMatch(r -> r.startsWith("GET Push/pushUser"))
				&& context().getSharedPreferences("msg", Context.MODE_PRIVATE).contains("num"));
		assertEquals(0, context().getSharedPreferences("msg", Context.MODE_PRIVATE).getInt("num", -1));
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET SmsDesc/listSms")));

		// One tab is chosen by a click and another by paging to index 2; assertTab checks each,
		// and the friend underline returns to temp_line once that tab is left.
		click(main, R.id.layout_friend);
		assertTab(main, R.id.iv_friend, R.id.tv_friend, R.id.view_friend, "搜索好友");
		((ViewPager) main.findViewById(R.id.vp_main)).setCurrentItem(2);
		assertTab(main, R.id.iv_find, R.id.tv_find, R.id.view_find, "搜索任务名称");
		assertEquals(R.drawable.temp_line, shadowOf(main.findViewById(R.id.view_friend).getBackground()).getCreatedFromResId());
		assertTrue(!((CheckBox) main.findViewById(R.id.iv_friend)).isChecked());

		// Each button must start the screen at the same index in screens; nextStarted takes starts
		// in order, so each click is checked before the next one.
		int[] buttons = { R.id.btn_left, R.id.btn_release, R.id.btn_confirm, R.id.btn_draw, R.id.btn_judge, R.id.btn_help, R.id.iv_mine };
		List<Class<?>> screens = Arrays.asList(RankActivity.class, AddTaskActivity.class, ConfirmTaskActivity.class,
				DrawTaskActivity.class, JudgeTaskActivity.class, HelpActivity.class, MyAccountActivity.class);
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			assertEquals(screens.get(i).getName(), nextStarted(main).getComponent().getClassName());
		}
		// A single back press only shows the press-again toast and leaves the screen running.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
	}

	@Test
	public void dataLayerCallsReachTheServerAndHandBackItsText() throws Exception {
		// The login screen serves as the context for both data-access objects.
		LoginActivity screen = start(LoginActivity.class);
		ServerDao dao = new ServerDaoImpl(screen);
		// call blocks until each reply arrives, so the steps run in sequence: captcha, register
		// with a wrong code, register with the code from the server log, bad and good login,
		// upload, type 2 captcha, reset and login with the new password.
		assertEquals("验证码已发送", this.<String>call(cb -> dao.getCaptcha("13500000005", "1", cb)));
		assertEquals("验证码错误", this.<String>call(cb -> dao.doRegister("13500000005", "0", "小东", "pw", "pw", cb)));
		String code = server.codeFor("13500000005");
		assertEquals("注册成功", this.<String>call(cb -> dao.doRegister("13500000005", code, "小东", "pw", "pw", cb)));
		assertEquals("用户名或密码错误", this.<String>call(cb -> dao.doLogin("13500000005", "nope", cb)));
		assertEquals("登录成功", this.<String>call(cb -> dao.doLogin("13500000005", "pw", cb)));
		// A 50x50 PNG is written to the cache directory as a real file to upload.
		java.io.File photo = new java.io.File(context().getCacheDir(), "icon.png");
		java.io.FileOutputStream out = new java.io.FileOutputStream(photo);
		android.graphics.Bitmap.createBitmap(50, 50, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertEquals("头像设置成功", this.<String>call(cb -> dao.doUploadImage(photo.getAbsolutePath(), cb)));
		assertEquals("验证码已发送", this.<String>call(cb -> dao.getCaptcha("13500000005", "2", cb)));
		String reset = server.codeFor("13500000005");
		assertEquals("密码重置成功", this.<String>call(cb -> dao.resetPwd("13500000005", reset, "pw2", "pw2", cb)));
		assertEquals("登录成功", this.<String>call(cb -> dao.doLogin("13500000005", "pw2", cb)));

		LocalDao local = new LocalDao(screen);
		Task task = new Task();
		task.setId("7");
		task.setTask_theme("找伞");
		// LocalDao keeps task JSON under a key and city JSON under a number; keys never saved give
		// null.
		local.saveTaskData("7", new Gson().toJson(Arrays.asList(task)));
		assertEquals("找伞", local.getTasks("7").get(0).getTask_theme());
		assertNull(local.getTasks("8"));
		local.saveCityData(2, "[{\"areaid\":\"201\"}]");
		assertEquals("[{\"areaid\":\"201\"}]", local.getCitysStr(2));
		assertNull(local.getCitysStr(3));
	}

	/**
	 * Checks that a tab shows as chosen: its box is checked, its underline is drawn from
	 * choice_line, its label is SkyBlue and the search hint is the tab's own.
	 */
	private void assertTab(MainActivity main, int check, int label, int underline, String hint) {
		assertTrue(((CheckBox) main.findViewById(check)).isChecked());
		assertEquals(R.drawable.choice_line, shadowOf(main.findViewById(underline).getBackground()).getCreatedFromResId());
		assertEquals(main.getResources().getColor(R.color.SkyBlue), ((TextView) main.findViewById(label)).getCurrentTextColor());
		assertEquals(hint, ((EditText) main.findViewById(R.id.et_search)).getHint().toString());
	}
}
