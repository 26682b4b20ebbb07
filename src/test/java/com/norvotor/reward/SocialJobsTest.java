/*
 * Robolectric tests that drive the social screens: the friends and finds tabs of MainActivity,
 * friend detail, chat, the message inbox and help. Each test signs users up through the register
 * and login screens and seeds data by posting forms straight to the server with api(). It then
 * starts a screen and uses waitFor to run the main looper until a list or view reaches the
 * expected state. Order of signUp and logIn calls matters, because the last login leaves its uid
 * in the login preferences.
 */
package com.norvotor.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends, finds, chat, messages, help. */
public class SocialJobsTest extends AppTestCase {

	@Test
	public void friendsTabPagesRefreshesSearchesAndOpensFriendDetail() throws Exception {
		// signUp ends in a login, so this user is the one whose friends the tab lists.
		String me = signUp("13600000001", "阿强");
		// Phones run from "136000001" + 11 to "136000001" + 21, so friend 11 gets 13600000121, the
		// number looked up at the end.
		for (int i = 1; i <= 11; i++) {
			// Each new user sends one message to me, which is what makes them show up in my friend
			// list.
			api("Message/out_message", "uid", register("136000001" + (10 + i), "朋友" + i), "fid", me, "cont", "你好" + i);
		}
		MainActivity main = start(MainActivity.class);
		click(main, R.id.layout_friend);
		assertEquals("搜索好友", ((EditText) main.findViewById(R.id.et_search)).getHint().toString());
		ListView list = (ListView) main.findViewById(R.id.lv_friend);
		// The first page holds ten rows, so eleven friends leave exactly one for page two.
		waitFor("friends page 1", () -> list.getCount() == 10);
		// A negative distance drags upward at the list's end, which loads the next page: 10 + 1
		// gives 11.
		pull(list, -450);
		waitFor("friends page 2", () -> list.getCount() == 11);
		// Dragging down refreshes, so the list is expected to drop back to the first ten rows, not
		// keep eleven.
		pull(list, 450);
		waitFor("friends page 1 again", () -> list.getCount() == 10);
		// "朋友11" matches only friend 11, while "朋友1" would also match friends 1 and 10.
		type(main, R.id.et_search, "朋友11");
		click(main, R.id.iv_search);
		waitFor("search", () -> list.getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("朋友11", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		// The screen reacts to the click by starting the detail screen, which nextStarted then
		// reads back.
		list.performItemClick(row, 0, 0);
		Intent detail = nextStarted(main);
		assertEquals(FriendDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Users made by register() have the password "p", so logging in as friend 11 at the server
		// yields the id the fid extra must carry.
		assertEquals(new JSONObject(api("Login/index", "user", "13600000121", "password", "p")).getJSONObject("data")
				.getJSONObject("info").getString("id"), detail.getStringExtra("fid"));
	}

	@Test
	public void friendDetailKeepsPrivilegesRelationAndRemarkName() throws Exception {
		// The friend signs up first so that the later signUp leaves me logged in.
		String friend = signUp("13600000002", "阿华");
		String me = signUp("13600000003", "阿美");
		// The uid/fid order makes me the sender here, which links the two users.
		api("Message/out_message", "uid", me, "fid", friend, "cont", "嗨");
		Intent open = new Intent(context(), FriendDetailActivity.class).putExtra("fid", friend);
		FriendDetailActivity detail = start(FriendDetailActivity.class, open);
		// Before any remark is set, the name is expected as the default remark label with the
		// nickname in parentheses.
		waitFor("friend", () -> text(detail, R.id.tv_name).equals("备注名(阿华)"));
		assertEquals("13600000002", text(detail, R.id.tv_mobile));
		// Every privilege toggle starts checked; clicking each one turns it off.
		int[] toggles = { R.id.tb01, R.id.tb02, R.id.tb03, R.id.tb04, R.id.tb05 };
		for (int tb : toggles) {
			assertTrue(((ToggleButton) detail.findViewById(tb)).isChecked());
			click(detail, tb);
			waitForToast("设置成功");
			// Clearing the toast keeps the next waitForToast from matching this toggle's toast at
			// once.
			ShadowToast.reset();
		}
		// The relation field starts TagListActivity for a result; the test starts that screen
		// itself from the captured intent.
		click(detail, R.id.et_relative);
		Intent tagRequest = nextStarted(detail);
		TagListActivity tags = start(TagListActivity.class, tagRequest);
		GridView grid = (GridView) tags.findViewById(R.id.gv_tag);
		waitFor("relations", () -> grid.getCount() == 5);
		// With a limit of one tag, the second click is refused with a toast and only the first tag
		// stays selected.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.cb_tag).performClick();
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.cb_tag).performClick();
		assertEquals("最多只能选择1个标签", ShadowToast.getTextOfLatestToast());
		click(tags, R.id.btn_submit);
		// The tag screen's result intent is handed to the detail screen as if it had returned,
		// which makes the screen send the relation.
		shadowOf(detail).receiveResult(tagRequest, android.app.Activity.RESULT_OK, shadowOf(tags).getResultIntent());
		waitForToast("关系已设置");

		// The left button opens an AlertDialog whose view is an EditText for the remark name.
		click(detail, R.id.btn_left);
		AlertDialog remark = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(remark).getView()).setText("老同学");
		clickButton(remark, DialogInterface.BUTTON_POSITIVE);
		waitFor("remark", () -> text(detail, R.id.tv_name).equals("老同学(阿华)"));

		// Reopening with the same intent reloads from the server, so the remark, the relation
		// chosen at index 0 and the unchecked toggles must all have been stored.
		FriendDetailActivity again = start(FriendDetailActivity.class, open);
		waitFor("kept", () -> text(again, R.id.tv_name).equals("老同学(阿华)"));
		assertEquals("同学", text(again, R.id.et_relative));
		for (int tb : toggles) {
			assertFalse(((ToggleButton) again.findViewById(tb)).isChecked());
		}
	}

	@Test
	public void findsTabListsTasksThatFitMePagesSearchesAndOpensDetail() throws Exception {
		String publisher = signUp("13600000004", "阿亮");
		// These eleven tasks ask for a woman named 小雪 tagged 靠谱, which the profile set up next
		// matches.
		for (int i = 1; i <= 11; i++) {
			api("TaskAdd/addTask", "release_id", publisher, "task_theme", "寻人" + i, "task_content", "找一位女生", "reward_type", "2",
					"ask_name", "小雪", "ask_sex", "女", "ask_tags", "靠谱");
		}
		// This task asks for no one, so the finds list must leave it out: counts stay at 10 and
		// 11, not 12.
		publish(publisher, "别的任务", "1");
		String me = signUp("13600000005", "小雪");
		// The profile's sex and tag are what make the asking tasks fit this user.
		api("UserInfo/addinfo", "uid", me, "sex", "女", "tags", "靠谱");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.layout_find);
		ListView list = (ListView) main.findViewById(R.id.lv_find);
		waitFor("finds page 1", () -> list.getCount() == 10);
		pull(list, -450);
		waitFor("finds page 2", () -> list.getCount() == 11);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("★★", ((TextView) row.findViewById(R.id.tv_count)).getText().toString());
		type(main, R.id.et_search, "寻人1");
		synchronized (server) { // the user pulls down while the search is still on its way
			click(main, R.id.iv_search);
			pull(list, 450);
		}
		// "寻人1" matches 寻人1, 寻人10 and 寻人11, so three rows prove the search result outlasted the
		// refresh pulled during it.
		waitFor("search", () -> list.getCount() == 3);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = nextStarted(main);
		assertEquals(FindDetailActivity.class.getName(), open.getComponent().getClassName());
		FindDetailActivity detail = start(FindDetailActivity.class, open);
		waitFor("find detail", () -> text(detail, R.id.et_name).equals("小雪"));
		assertEquals("女", text(detail, R.id.et_gender));
		assertEquals("阿亮", text(detail, R.id.tv_release_name));
		// The find detail is expected to show two rows in its relation list.
		assertEquals(2, ((ListView) detail.findViewById(R.id.lv_task_draw)).getCount());
		// Pulling up while search results are shown gives the plain first page of ten, not a
		// second page of results.
		pull(list, -450);
		waitFor("the first list page in place of the results", () -> list.getCount() == 10);
	}

	@Test
	public void chatWithAUserAndWithCustomerService() throws Exception {
		// The friend signs up first, leaving me logged in as the sender.
		String friend = signUp("13600000006", "阿珍");
		String me = signUp("13600000007", "阿飞");
		DialogueActivity chat = start(DialogueActivity.class, new Intent(context(), DialogueActivity.class).putExtra("fid", friend));
		ListView lines = (ListView) chat.findViewById(R.id.lv_dialog);
		// A set adapter shows that the empty history has loaded.
		waitFor("history", () -> lines.getAdapter() != null);
		click(chat, R.id.btn_send);
		// An empty message is refused locally with a toast and nothing is sent.
		assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
		type(chat, R.id.et_content, "周末有空吗");
		click(chat, R.id.btn_send);
		waitFor("sent", () -> lines.getCount() == 1);
		click(chat, R.id.iv_friend);
		assertEquals(friend, nextStarted(chat).getStringExtra("fid"));

		// Logging in as the friend switches the stored uid, so the next screen shows the friend's
		// side of the chat.
		logIn("13600000006", "secret1");
		DialogueActivity reply = start(DialogueActivity.class, new Intent(context(), DialogueActivity.class).putExtra("fid", me));
		// The list view is looked up each time, so the check copes with the screen not holding it
		// yet.
		waitFor("received", () -> reply.findViewById(R.id.lv_dialog) != null && ((ListView) reply.findViewById(R.id.lv_dialog)).getCount() == 1);
		ListView got = (ListView) reply.findViewById(R.id.lv_dialog);
		assertEquals("周末有空吗", ((TextView) got.getAdapter().getView(0, null, got).findViewById(R.id.tv_from)).getText().toString());

		// An empty fid opens the customer-service chat, which starts with a greeting line, so the
		// count is above zero before sending.
		DialogueActivity service = start(DialogueActivity.class, new Intent(context(), DialogueActivity.class).putExtra("fid", ""));
		waitFor("service lines", () -> ((ListView) service.findViewById(R.id.lv_dialog)).getCount() > 0);
		type(service, R.id.et_content, "怎么提现？");
		click(service, R.id.btn_send);
		// Two lines: the greeting and the question just sent.
		waitFor("sent to service", () -> ((ListView) service.findViewById(R.id.lv_dialog)).getCount() == 2);
		DialogueActivity again;
		synchronized (server) { // the service id comes later than the half second the screen first waits
			again = start(DialogueActivity.class, new Intent(context(), DialogueActivity.class).putExtra("fid", ""));
			// Idling 800 ms inside the block moves the clock past the screen's first half-second
			// wait.
			org.robolectric.shadows.ShadowLooper.idleMainLooper(800, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		ListView history = (ListView) again.findViewById(R.id.lv_dialog);
		waitFor("history", () -> history.getCount() == 2);
		// History keeps the order greeting first, then the question.
		assertEquals("您好,请问您有什么需要帮助?", ((JSONObject) history.getAdapter().getItem(0)).optString("cont"));
		assertEquals("怎么提现？", ((JSONObject) history.getAdapter().getItem(1)).optString("cont"));
	}

	@Test
	public void myMessagesPageAndOpenTheirScreens() throws Exception {
		String friend = signUp("13600000008", "阿德");
		String me = signUp("13600000009", "阿娇");
		// Eleven messages from the friend to me fill the inbox past one page.
		for (int i = 1; i <= 11; i++) {
			api("Message/out_message", "uid", friend, "fid", me, "cont", "消息" + i);
		}
		MyMsgActivity inbox = start(MyMsgActivity.class);
		ListView list = (ListView) inbox.findViewById(R.id.lv_msg);
		waitFor("messages page 1", () -> list.getCount() == 10);
		pull(list, -450);
		// The second page brings the inbox to twelve rows; row 11 opens a notice screen rather
		// than a chat, as the click below shows.
		waitFor("messages page 2", () -> list.getCount() == 12);
		// One more idle lets anything posted after the data change run before the scroll position
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue("the list stays where the user pulled", list.getFirstVisiblePosition() > 0);
		// A message row opens the chat with its sender's id as fid.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent chat = nextStarted(inbox);
		assertEquals(DialogueActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(friend, chat.getStringExtra("fid"));
		list.performItemClick(list.getAdapter().getView(11, null, list), 11, 11);
		Intent notice = nextStarted(inbox);
		assertEquals(MsgDetailActivity.class.getName(), notice.getComponent().getClassName());
		MsgDetailActivity detail = start(MsgDetailActivity.class, notice);
		WebView web = (WebView) detail.findViewById(R.id.webView);
		// The notice reaches the WebView through loadDataWithBaseURL; the check waits until that
		// call has been made.
		waitFor("notice", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("欢迎加入悬赏令"));
	}

	@Test
	public void helpListsQuestionsOpensAnswersCallsAndChats() {
		signUp("13600000010", "阿成");
		HelpActivity help = start(HelpActivity.class);
		ListView list = (ListView) help.findViewById(R.id.lv_help);
		// The help list is expected to hold four questions.
		waitFor("questions", () -> list.getCount() == 4);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent open = nextStarted(help);
		HelpDetailActivity answer = start(HelpDetailActivity.class, open);
		WebView web = (WebView) answer.findViewById(R.id.webView);
		waitFor("answer", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("金豆是悬赏令里的赏金"));

		// The left button shows a dialog with the phone number; its positive button starts an
		// ACTION_CALL with a tel: URI.
		click(help, R.id.btn_left);
		Dialog phone = ShadowDialog.getLatestDialog();
		assertEquals("电话咨询：13000000000", ((TextView) phone.findViewById(R.id.dialog_message)).getText().toString());
		phone.findViewById(R.id.btn_pos).performClick();
		Intent call = nextStarted(help);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13000000000", call.getDataString());
		// The right button opens the customer-service chat, which uses an empty fid, just as in
		// the chat test.
		click(help, R.id.btn_right);
		Intent online = nextStarted(help);
		assertEquals(DialogueActivity.class.getName(), online.getComponent().getClassName());
		assertEquals("", online.getStringExtra("fid"));
	}
}
