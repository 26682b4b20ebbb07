/*
 * Robolectric tests over the task flows: paging, searching and failed page loads in the task tab,
 * publishing with its selectors and photo, and taking, confirming, rating or rejecting tasks. The
 * last test covers ServerDaoImpl.getTasks. Data is seeded with publish and api, and outcomes are
 * checked by asking the server again and searching the reply's JSON text. When a screen starts
 * another for a result, the test starts that screen from the captured intent and feeds the result
 * intent back with receiveResult.
 */
package com.norvotor.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixmerel.fragment.TaskListFragment;
import com.norvotor.dao.ServerDaoImpl;
import com.norvotor.model.Task;

import org.junit.Test;

import apistub.ApiServer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Task tab, publish, take, confirm, rate. */
public class TaskJobsTest extends AppTestCase {

	@Test
	public void taskTabPagesOnPullUpReloadsOnPullDownSearchesAndOpensDetail() throws Exception {
		String publisher = signUp("13700000001", "老张");
		// Twelve tasks fill one page of ten and leave two for the second.
		for (int i = 1; i <= 12; i++) {
			publish(publisher, "任务" + i, "1");
		}
		signUp("13700000002", "小刘");
		MainActivity main = start(MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.lv_task);
		waitFor("page 1", () -> list.getCount() == 10);
		pull(list, -450);
		waitFor("page 2", () -> list.getCount() == 12);
		// Collecting the titles in a set proves the two pages hold twelve different tasks, with
		// none repeated or lost.
		Set<String> titles = new HashSet<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((Task) list.getAdapter().getItem(i)).getTask_theme());
		}
		assertEquals(12, titles.size());
		pull(list, 450);
		waitFor("page 1 again", () -> list.getCount() == 10);

		// "任务1" matches 任务1, 任务10, 任务11 and 任务12, hence the four rows expected below.
		type(main, R.id.et_search, "任务1");
		// The search icon's parent group also holds the word 搜索 at child index 1; touching the
		// group tests that the word acts as the button too.
		ViewGroup searchButton = (ViewGroup) main.findViewById(R.id.iv_search).getParent();
		assertEquals("搜索", ((TextView) searchButton.getChildAt(1)).getText().toString());
		long t = SystemClock.uptimeMillis();
		synchronized (server) { // the user pulls up while the search is still on its way
			// A down and an up event on the group's centre make a tap, which the group handles as
			// a click.
			searchButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, searchButton.getWidth() / 2f, searchButton.getHeight() / 2f, 0));
			searchButton.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, searchButton.getWidth() / 2f, searchButton.getHeight() / 2f, 0));
			// The pull-up is issued while the server is held; four rows afterwards show that the
			// search result is what remains.
			pull(list, -450);
		}
		waitFor("search through the word on the button", () -> list.getCount() == 4);
		View row = list.getAdapter().getView(0, null, list);
		// 任务12 is expected first, and its reward text comes from the beans_reward of 1 that
		// publish sent.
		assertEquals("任务12", ((TextView) row.findViewById(R.id.tv_task_title)).getText().toString());
		assertEquals("赏金：1金豆", ((TextView) row.findViewById(R.id.tv_moeny)).getText().toString());
		list.performItemClick(row, 0, 0);
		Intent detail = nextStarted(main);
		assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The row hands the publisher's id to the detail screen as release_id.
		assertEquals(publisher, detail.getStringExtra("release_id"));
		TaskDetailActivity screen = start(TaskDetailActivity.class, detail);
		waitFor("detail", () -> text(screen, R.id.et_theme).equals("任务12"));
		assertEquals("老张", text(screen, R.id.tv_name));
		assertEquals(2, ((ListView) screen.findViewById(R.id.lv_task_sure)).getCount());

		// Pulling up on search results returns the plain first page of ten rather than paging the
		// results.
		pull(list, -450);
		waitFor("the first list page in place of the results", () -> list.getCount() == 10);
		// The fragment's pageIndex is read by reflection to check how paging reacts to a failure.
		TaskListFragment tab = ReflectionHelpers.getField(main, "taskListFragment");
		int port = URI.create(System.getProperty("reward.api")).getPort();
		// With the server stopped, the next pull-up fails.
		server.stop();
		pull(list, -450);
		// pageIndex going back to 1 shows that the failed page is not counted, so the next pull
		// asks for it again.
		waitFor("the page that failed to be asked again", () -> (Integer) ReflectionHelpers.getField(tab, "pageIndex") == 1);
		// A new server on the same port then serves only what is created next.
		server = new ApiServer(port);
		String next = register("13700000003", "老钱");
		for (int i = 1; i <= 11; i++) {
			publish(next, "新任务" + i, "1");
		}
		// Page two of the eleven new tasks holds one row, so the ten rows already shown grow to
		// eleven.
		pull(list, -450);
		waitFor("page 2 after the failure", () -> list.getCount() == 11);
	}

	@Test
	public void publishTaskWithItsSelectorsInputDialogsAndPhoto() throws Exception {
		signUp("13700000003", "老王");
		AddTaskActivity add = start(AddTaskActivity.class);
		// The checks run in order: theme first, then content.
		click(add, R.id.btn_release);
		assertEquals("请填写主题", ShadowToast.getTextOfLatestToast());
		type(add, R.id.et_theme, "找一只猫");
		click(add, R.id.btn_release);
		assertEquals("请填写任务内容", ShadowToast.getTextOfLatestToast());

		click(add, R.id.et_tag);
		Intent tagRequest = nextStarted(add);
		TagListActivity tags = start(TagListActivity.class, tagRequest);
		GridView grid = (GridView) tags.findViewById(R.id.gv_tag);
		// Six task tags with a limit of two: the third click is refused and the first two stay
		// selected.
		waitFor("task tags", () -> grid.getCount() == 6);
		for (int i = 0; i < 3; i++) {
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.cb_tag).performClick();
		}
		assertEquals("最多只能选择2个标签,请先取消一个标签选择", ShadowToast.getTextOfLatestToast());
		click(tags, R.id.btn_submit);
		shadowOf(add).receiveResult(tagRequest, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
		// The chosen tags come back joined by a space.
		assertEquals("找人 找物", text(add, R.id.et_tag));

		// Row 1 of the reward selector gives 20, which later appears as beans_reward.
		choose(add, R.id.et_reward, 1);
		choose(add, R.id.et_deadline, 0);
		choose(add, R.id.et_deep, 2);
		assertEquals("20", text(add, R.id.et_reward));

		click(add, R.id.et_content);
		Intent inputRequest = nextStarted(add);
		InputActivity input = start(InputActivity.class, inputRequest);
		// 251 NUL chars are turned into 251 copies of one character, one more than the 250
		// allowed.
		type(input, R.id.et_input, new String(new char[251]).replace('\0', '猫'));
		assertEquals("您输入了251个字符,已超出1个字!", text(input, R.id.tv_count));
		click(input, R.id.btn_confirm);
		// Confirming over the limit leaves the input screen open.
		assertTrue(!input.isFinishing());
		type(input, R.id.et_input, "橘色的猫，走丢三天了");
		click(input, R.id.btn_confirm);
		shadowOf(add).receiveResult(inputRequest, Activity.RESULT_OK, shadowOf(input).getResultIntent());

		type(add, R.id.et_name, "咪咪");
		click(add, R.id.et_gender);
		android.app.AlertDialog gender = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.RadioButton) gender.findViewById(R.id.rbMale)).setChecked(true);
		clickButton(gender, DialogInterface.BUTTON_POSITIVE);
		click(add, R.id.et_birthday);
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 0 is January and the field reads 2020-1-2 without
		// zero padding.
		birthday.updateDate(2020, 0, 2);
		clickButton(birthday, DialogInterface.BUTTON_POSITIVE);
		assertEquals("2020-1-2", text(add, R.id.et_birthday));

		click(add, R.id.iv_task_photo);
		// Item 1 of the photo dialog starts a picker intent; the test answers it with a file URI
		// to a 1080x1920 PNG it wrote itself.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = nextStarted(add);
		File picture = new File(add.getCacheDir(), "cat.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The filename field is set once the upload reply comes, and releasing before that would
		// send no image.
		waitFor("photo upload reply", () -> org.robolectric.util.ReflectionHelpers.getField(add, "filename") != null);

		click(add, R.id.btn_release);
		waitForToast("发布成功");
		waitForStart(add, MainActivity.class);
		// This is the only task on the server, so it has id 1 and carries the uploaded image path.
		String list = api("Task/listTask", "uid", "1");
		assertTrue(list, list.contains("\"task_theme\":\"找一只猫\"") && list.contains("\"beans_reward\":\"20\""));
		assertTrue(list, list.contains("/img/img1.jpg"));
		String detail = api("TaskInfo/taskDetail", "task_id", "1");
		assertTrue(detail, detail.contains("\"task_tags\":\"找人 找物\"") && detail.contains("\"ask_sex\":\"男\"")
				&& detail.contains("橘色的猫"));
	}

	@Test
	public void takeConfirmAndRateABeansTaskMovesBeansAndCountsStars() throws Exception {
		String publisher = signUp("13700000004", "老李");
		// 修电脑 gets task id 1 with 30 beans, and 找钥匙 id 2 with 20.
		publish(publisher, "修电脑", "30");
		publish(publisher, "找钥匙", "20");
		signUp("13700000005", "小陈");
		// The taker's tag is set so the task detail can show it later.
		api("UserInfo/addinfo", "uid", login().getString("uid", ""), "tags", "靠谱");

		DrawTaskActivity draw = start(DrawTaskActivity.class);
		// The draw screen shows the later task, 找钥匙, first.
		waitFor("task to take", () -> text(draw, R.id.et_theme).equals("找钥匙"));
		ListView relations = (ListView) draw.findViewById(R.id.lv_task_draw);
		assertTrue(relations.getCount() > 0);
		click(draw, R.id.task_next);
		// Moving the relation list a pixel gives it the layout change a new frame would bring
		// after the task changes.
		relayout(relations);
		waitFor("next task", () -> text(draw, R.id.et_theme).equals("修电脑"));
		click(draw, R.id.task_next);
		assertEquals("没有下一个任务了", ShadowToast.getTextOfLatestToast());
		click(draw, R.id.btn_dialog);
		Intent chat = nextStarted(draw);
		assertEquals(DialogueActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(publisher, chat.getStringExtra("fid"));
		// Taking happens on 修电脑, the task now shown; success shows a toast and closes the screen.
		click(draw, R.id.btn_sure);
		waitForToast("领取成功");
		assertTrue(draw.isFinishing());

		String detail = api("TaskInfo/taskDetail", "task_id", "1");
		// Task 1 is 修电脑, so its detail should now name the taker and the taker's tag.
		TaskDetailActivity taken = start(TaskDetailActivity.class, new Intent(context(), TaskDetailActivity.class)
				.putExtra("task_id", "1").putExtra("release_id", publisher));
		waitFor("taker", () -> text(taken, R.id.et_draw).equals("小陈"));
		assertEquals("靠谱", text(taken, R.id.et_draw_tag));

		logIn("13700000004", "secret1");
		ConfirmTaskActivity confirm = start(ConfirmTaskActivity.class);
		waitFor("task to confirm", () -> text(confirm, R.id.et_theme).equals("修电脑"));
		assertEquals("小陈", text(confirm, R.id.et_draw));
		click(confirm, R.id.btn_sure);
		waitForToast("确认成功，金豆已转给领取人");
		assertTrue(confirm.isFinishing());
		// 30 beans moved: the publisher ends at 70 and the taker at 130, so each started with 100.
		assertTrue(api("UserDetail/detail", "uid", publisher).contains("\"surplusbeans\":\"70\""));
		assertTrue(api("Login/index", "user", "13700000005", "password", "secret1").contains("\"surplusbeans\":\"130\""));

		JudgeTaskActivity judge = start(JudgeTaskActivity.class);
		waitFor("task to rate", () -> text(judge, R.id.et_theme).equals("修电脑"));
		((RatingBar) judge.findViewById(R.id.rating_judge)).setRating(4);
		type(judge, R.id.et_input, "很快修好了");
		click(judge, R.id.btn_judge);
		waitForToast("评价成功");
		assertTrue(judge.isFinishing());
		// The statistic count of 4 matches the four-star rating just given.
		assertTrue(api("Statistic/listStat", "stat_type", "3", "stat_time_type", "1").contains("\"stat_count\":\"4\""));
	}

	@Test
	public void otherRewardGoesThroughPromiseAndRejectReturnsTheTask() throws Exception {
		String publisher = signUp("13700000006", "老赵");
		// A null bean amount publishes 搬家 as task 1 with the other-reward type; 遛狗 is task 2 with
		// 5 beans.
		publish(publisher, "搬家", null);
		publish(publisher, "遛狗", "5");
		String taker = signUp("13700000007", "小吴");
		DrawTaskActivity draw = start(DrawTaskActivity.class);
		waitFor("task to take", () -> text(draw, R.id.et_theme).equals("遛狗"));
		click(draw, R.id.task_next);
		waitFor("next task", () -> text(draw, R.id.et_theme).equals("搬家"));
		// Taking task 1 straight at the server makes the screen's own take fail with the
		// already-taken toast.
		api("TaskReceive/receive", "receive_id", taker, "task_id", "1");
		click(draw, R.id.btn_sure);
		waitForToast("该任务已被领取");
		click(draw, R.id.task_last);
		// After the refused take, going back still works and the screen stays open.
		waitFor("the task before after a refused take", () -> text(draw, R.id.et_theme).equals("遛狗"));
		assertTrue(!draw.isFinishing());
		// The taker now holds task 2 as well, so both await the publisher.
		api("TaskReceive/receive", "receive_id", taker, "task_id", "2");

		logIn("13700000006", "secret1");
		ConfirmTaskActivity reject = start(ConfirmTaskActivity.class);
		waitFor("task to reject", () -> text(reject, R.id.et_theme).equals("遛狗"));
		ListView relations = (ListView) reject.findViewById(R.id.lv_task_sure);
		assertTrue(relations.getCount() > 0);
		click(reject, R.id.task_next);
		relayout(relations);
		waitFor("next task", () -> text(reject, R.id.et_theme).equals("搬家"));
		click(reject, R.id.task_last);
		waitFor("task to reject again", () -> text(reject, R.id.et_theme).equals("遛狗"));
		// Rejecting the shown task 遛狗 gives the return toast; the server's received list is
		// checked afterwards.
		click(reject, R.id.btn_not_sure);
		waitForToast("已退回任务");
		assertTrue(api("TaskReceive/listTask", "receive_id", taker).contains("遛狗"));

		ConfirmTaskActivity confirm = start(ConfirmTaskActivity.class);
		// A fresh confirm screen is expected to show the other-reward task.
		waitFor("task to confirm", () -> text(confirm, R.id.et_reward_way).equals("其他回报"));
		// For an other-reward task, confirming opens PromiseActivity with the taker's id in
		// receive_ids instead of finishing at once.
		click(confirm, R.id.btn_sure);
		Intent promiseRequest = nextStarted(confirm);
		assertEquals(taker, promiseRequest.getStringExtra("receive_ids"));
		PromiseActivity promise = start(PromiseActivity.class, promiseRequest);
		// Checks run in order: time, then place, then promise text.
		click(promise, R.id.btn_submit);
		assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
		click(promise, R.id.et_time);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month index 5 is June.
		date.updateDate(2027, 5, 1);
		clickButton(date, DialogInterface.BUTTON_POSITIVE);
		click(promise, R.id.btn_submit);
		assertEquals("请填写地点", ShadowToast.getTextOfLatestToast());
		type(promise, R.id.et_place, "人民公园");
		click(promise, R.id.btn_submit);
		assertEquals("请填写承诺内容", ShadowToast.getTextOfLatestToast());
		type(promise, R.id.et_promise, "请你吃饭");
		click(promise, R.id.btn_submit);
		waitForToast("确定任务领取");
		waitForStart(promise, MainActivity.class);
		// After the promise, the task is expected in the publisher's comment list.
		assertTrue(api("TaskComment/listTask", "release_id", publisher).contains("搬家"));
	}

	@Test
	public void screensWithNothingToTakeConfirmOrRateCloseWithTheServerText() {
		signUp("13700000008", "小孙");
		DrawTaskActivity draw = start(DrawTaskActivity.class);
		// A user with no tasks sees each screen close by itself, and the toast carries the
		// server's text.
		waitFor("draw closes", () -> draw.isFinishing());
		assertEquals("未找到相关信息", ShadowToast.getTextOfLatestToast());
		ConfirmTaskActivity confirm = start(ConfirmTaskActivity.class);
		waitFor("confirm closes", () -> confirm.isFinishing());
		assertEquals("没有待确定任务", ShadowToast.getTextOfLatestToast());
		JudgeTaskActivity judge = start(JudgeTaskActivity.class);
		waitFor("judge closes", () -> judge.isFinishing());
		assertEquals("未找到相关信息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverDaoGetTasksHandsBackTheTasksOfTheReply() throws Exception {
		String publisher = signUp("13700000009", "老周");
		publish(publisher, "取快递", "2");
		signUp("13700000010", "小郑");
		// The LoginActivity only serves as the Context the DAO needs.
		ServerDaoImpl dao = new ServerDaoImpl(start(LoginActivity.class));
		// call() waits until the DAO hands its callback a result and returns that result's
		// content.
		List<Task> got = this.<List<Task>>call(cb -> dao.getTasks(cb));
		assertEquals("取快递", got.get(0).getTask_theme());
		assertEquals(publisher, got.get(0).getRelease_id());
	}

	/** Picks the row-th value of the ListSelectorActivity that the field opens, and hands it back. */
	private void choose(Activity screen, int field, int row) {
		click(screen, field);
		Intent request = nextStarted(screen);
		ListSelectorActivity selector = start(ListSelectorActivity.class, request);
		ListView list = (ListView) selector.findViewById(R.id.lv_list);
		// The row view is built by the adapter at the same position that is passed to the click.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
	}
}
