/*
 * Robolectric tests that drive the account screens through their views against the server object,
 * checking toasts, started intents, server.requests() and the values read through login(). Tests
 * that need a user create it with signUp. They start screens with start, fill fields with type,
 * press with click, and use the waitFor helpers before asserting on replies. Camera, album, crop,
 * area and tag results are fed back with shadowOf(...).receiveResult, so no external activity is
 * involved.
 */
package com.norvotor.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.RadioButton;

import com.norvotor.dao.ServerDaoImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Log in, register, avatar, reset and change password, profile, my account. */
public class AccountJobsTest extends AppTestCase {

	@Test
	public void registeredUserLogsInAndProfileIsStored() {
		// signUp returns the new uid; nickname, phone and a surplusbeans value of "100" must then
		// be stored.
		String uid = signUp("13900000001", "小明");
		assertTrue(uid.length() > 0);
		assertEquals("小明", login().getString("nickname", ""));
		assertEquals("13900000001", login().getString("user", ""));
		assertEquals("100", login().getString("surplusbeans", ""));
	}

	@Test
	public void loginRefusesEmptyFieldsWithoutAskingAndWrongPasswordWithServerText() {
		signUp("13900000002", "小红");
		LoginActivity login = start(LoginActivity.class);
		// The request count is saved so the test can show that an empty phone or password is
		// refused without any request.
		int asked = server.requests().size();
		click(login, R.id.btn_login);
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_phone, "13900000002");
		click(login, R.id.btn_login);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(asked, server.requests().size());
		type(login, R.id.et_pwd, "wrong");
		click(login, R.id.btn_login);
		// A wrong password does reach the server, its error text is shown, and no new screen
		// starts.
		waitForToast("用户名或密码错误");
		assertNull(nextStarted(login));
	}

	@Test
	public void registerCountsDownAndRefusesBadPhoneOrUnequalPasswords() {
		RegisterActivity register = start(RegisterActivity.class);
		// A five-digit number is refused before any code is requested.
		type(register, R.id.et_phone, "12345");
		click(register, R.id.tv_captcha);
		assertEquals("请输入正确的的手机号...", ShadowToast.getTextOfLatestToast());
		type(register, R.id.et_phone, "13900000003");
		click(register, R.id.tv_captcha);
		waitForToast("验证码已发送");
		// After the code is sent, the captcha label counts down, ending in "s后重发".
		waitFor("countdown", () -> text(register, R.id.tv_captcha).endsWith("s后重发"));
		type(register, R.id.et_captcha, server.codeFor("13900000003"));
		type(register, R.id.et_nickname, "小刚");
		type(register, R.id.et_pwd, "abc");
		type(register, R.id.et_repwd, "abd");
		// Unequal passwords are refused even though the captcha is correct.
		click(register, R.id.btn_register);
		assertEquals("两次密码不一致,请检查您的输入", ShadowToast.getTextOfLatestToast());
		// Picks a code certain to differ from the real one: "1111" when the real code is "0000",
		// otherwise "0000".
		type(register, R.id.et_captcha, "0000".equals(server.codeFor("13900000003")) ? "1111" : "0000");
		type(register, R.id.et_repwd, "abc");
		click(register, R.id.btn_register);
		waitForToast("验证码错误");
		assertNull(nextStarted(register));
	}

	@Test
	public void avatarFromAlbumIsCroppedUploadedAndSavedThenLoginOpens() throws Exception {
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.et_phone, "13900000004");
		type(register, R.id.et_captcha, registerCode(register, "13900000004"));
		type(register, R.id.et_nickname, "小芳");
		type(register, R.id.et_pwd, "pw");
		type(register, R.id.et_repwd, "pw");
		click(register, R.id.btn_register);
		// A successful register opens the avatar screen, which is then started directly so it can
		// be driven.
		waitForStart(register, UploadHeaderActivity.class);

		UploadHeaderActivity upload = start(UploadHeaderActivity.class);
		click(upload, R.id.btn_album);
		Intent pick = nextStarted(upload);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The album result returns a file Uri for a generated 600x1200 PNG, which must lead to a
		// crop request.
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		Intent crop = nextStarted(upload);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result carries a 100x100 bitmap in "data", the form openCropImage asks the
		// cropper for.
		shadowOf(upload).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		// Reads the activity's private filename field by reflection until the upload reply has set
		// it.
		waitFor("upload reply", () -> org.robolectric.util.ReflectionHelpers.getField(upload, "filename") != null);
		click(upload, R.id.btn_save);
		waitForToast("头像设置成功");
		waitForStart(upload, LoginActivity.class);
		logIn("13900000004", "pw");
		// After logging in, the stored icon must point at the uploaded image.
		assertTrue(login().getString("icon", "").endsWith("/img/img1.jpg"));

		// A fresh avatar screen checks that cancel goes straight to login.
		UploadHeaderActivity skip = start(UploadHeaderActivity.class);
		click(skip, R.id.btn_cancel);
		assertEquals(LoginActivity.class.getName(), nextStarted(skip).getComponent().getClassName());
	}

	@Test
	public void resetPasswordWithSmsCodeThenOnlyTheNewOneLogsIn() {
		signUp("13900000005", "小李");
		ResetPwdActivity reset = start(ResetPwdActivity.class);
		type(reset, R.id.et_phone, "13900000005");
		String code = newCode("13900000005", () -> click(reset, R.id.tv_captcha));
		// A wrong code must be refused first, using the same pick-the-other-code trick.
		type(reset, R.id.et_captcha, "0000".equals(code) ? "1111" : "0000");
		type(reset, R.id.et_pwd, "newpw");
		type(reset, R.id.et_repwd, "newpw");
		click(reset, R.id.btn_submit);
		waitForToast("验证码错误");
		assertNull(nextStarted(reset));
		type(reset, R.id.et_captcha, code);
		click(reset, R.id.btn_submit);
		waitForStart(reset, LoginActivity.class);
		logIn("13900000005", "newpw");
		// The password signUp used, "secret1", must now be refused.
		LoginActivity old = start(LoginActivity.class);
		type(old, R.id.et_phone, "13900000005");
		type(old, R.id.et_pwd, "secret1");
		click(old, R.id.btn_login);
		waitForToast("用户名或密码错误");
	}

	@Test
	public void changePasswordOnItsScreenAndThroughServerDao() {
		signUp("13900000006", "小王");
		ModifyPwdActivity modify = start(ModifyPwdActivity.class);
		type(modify, R.id.et_old_pwd, "secret1");
		type(modify, R.id.et_new_pwd, "second");
		type(modify, R.id.et_confirm_pwd, "second");
		click(modify, R.id.btn_submit);
		waitForStart(modify, MainActivity.class);

		logIn("13900000006", "second");
		ServerDaoImpl dao = new ServerDaoImpl(start(LoginActivity.class));
		// The DAO path is checked by the message its callback delivers, after which the third
		// password must log in.
		assertEquals("密码修改成功", this.<String>call(cb -> dao.doModifyPwd("second", "third", "third", cb)));
		logIn("13900000006", "third");
	}

	@Test
	public void editProfileWithAreaTagsGenderBirthdayAndAvatarThenSave() throws Exception {
		signUp("13900000007", "小周");
		MyDataActivity data = start(MyDataActivity.class);
		// Waits until the profile has loaded into the form before editing it.
		waitFor("profile", () -> text(data, R.id.et_nickname).equals("小周"));
		type(data, R.id.et_name, "周杰");

		click(data, R.id.iv_header);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the chooser starts the camera; the test writes the picture to the EXTRA_OUTPUT
		// path itself and returns an empty intent.
		shadowOf(choose).clickOnItem(0);
		Intent camera = nextStarted(data);
		Uri shot = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		copy(picture(), new File(shot.getPath()));
		shadowOf(data).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = nextStarted(data);
		shadowOf(data).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		waitForToast("头像设置成功");
		// The name typed before the avatar change must still be in the form afterwards.
		assertEquals("周杰", text(data, R.id.et_name));

		click(data, R.id.et_area);
		Intent areaRequest = nextStarted(data);
		AreaSelectorActivity area = start(AreaSelectorActivity.class, areaRequest);
		ListView areas = (ListView) area.findViewById(R.id.lv_list);
		// Chooses province, city and district in turn, waiting each time for the list to show the
		// next level.
		for (String name : new String[] { "广东省", "深圳市", "南山区" }) {
			waitFor(name, () -> areas.getCount() > 0 && text(areas, 0).length() > 0 && indexOf(areas, name) >= 0);
			int at = indexOf(areas, name);
			areas.performItemClick(areas.getAdapter().getView(at, null, areas), at, at);
		}
		// The area screen finishes itself after the third choice.
		assertTrue(area.isFinishing());
		shadowOf(data).receiveResult(areaRequest, Activity.RESULT_OK, shadowOf(area).getResultIntent());
		assertEquals("广东省 深圳市 南山区", text(data, R.id.et_area));

		click(data, R.id.et_tag);
		Intent tagRequest = nextStarted(data);
		synchronized (server) { // submitted before the tags have come
			TagListActivity early = start(TagListActivity.class, tagRequest);
			type(early, R.id.et_custom, "爱笑");
			click(early, R.id.btn_submit);
			// Only the custom text comes back, once trimmed.
			assertEquals("爱笑", shadowOf(early).getResultIntent().getStringExtra("tag").trim());
		}
		TagListActivity tags = start(TagListActivity.class, tagRequest);
		GridView grid = (GridView) tags.findViewById(R.id.gv_tag);
		// Six tags are expected from the server.
		waitFor("tags", () -> grid.getCount() == 6);
		// Ticks tag 1, rebinds that same row view as tag 2, then ticks tag 3 and tries tag 4; the
		// fourth is refused because at most two may be checked.
		View checked = grid.getAdapter().getView(1, null, grid);
		((android.widget.CheckBox) checked.findViewById(R.id.cb_tag)).performClick();
		grid.getAdapter().getView(2, checked, grid); // the checked row scrolled off and shows tag 2 now
		((android.widget.CheckBox) grid.getAdapter().getView(3, null, grid).findViewById(R.id.cb_tag)).performClick();
		((android.widget.CheckBox) grid.getAdapter().getView(4, null, grid).findViewById(R.id.cb_tag)).performClick();
		assertEquals("最多只能选择2个标签,请先取消一个标签选择", ShadowToast.getTextOfLatestToast());
		click(tags, R.id.btn_submit);
		shadowOf(data).receiveResult(tagRequest, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
		// Only tags 1 and 3 come back, so the rebound row did not carry tag 1's checked state over
		// to tag 2.
		assertEquals("靠谱 学霸", text(data, R.id.et_tag));

		click(data, R.id.et_gender);
		AlertDialog gender = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) gender.findViewById(R.id.rbFemale)).setChecked(true);
		clickButton(gender, DialogInterface.BUTTON_POSITIVE);
		assertEquals("女", text(data, R.id.et_gender));

		click(data, R.id.et_birthday);
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a 0-based month, so 4 is shown as May: "1990-5-20".
		birthday.updateDate(1990, 4, 20);
		clickButton(birthday, DialogInterface.BUTTON_POSITIVE);
		assertEquals("1990-5-20", text(data, R.id.et_birthday));

		click(data, R.id.btn_save);
		waitForToast("保存成功");
		assertTrue(data.isFinishing());
		assertEquals("女", login().getString("sex", ""));
		assertEquals("深圳市", login().getString("city", ""));
		// Logging in again shows that realname and district were saved on the server, not only in
		// the form.
		logIn("13900000007", "secret1");
		assertEquals("周杰", login().getString("realname", ""));
		assertEquals("南山区", login().getString("district", ""));
		assertTrue(login().getString("icon", "").contains("/img/"));
	}

	@Test
	public void myAccountShowsProfileChecksUpdateOpensRowsAndLogsOut() {
		signUp("13900000008", "小赵");
		MyAccountActivity account = start(MyAccountActivity.class);
		waitForLoad(account);
		// No request for UserDetail/detail may have been logged as refused.
		assertFalse(server.requests().stream().anyMatch(l -> l.startsWith("refused UserDetail/detail")));
		assertEquals("小赵", text(account, R.id.tv_name));
		assertEquals("13900000008", text(account, R.id.tv_phone));
		click(account, R.id.rl_update);
		assertEquals("当前已是最新版.", ShadowToast.getTextOfLatestToast());
		// Each row must open its screen, in the same order as screens.
		int[] rows = { R.id.rl_content, R.id.rl_myjd, R.id.rl_mymsg, R.id.rl_modify, R.id.rl_about };
		Class<?>[] screens = { MyDataActivity.class, MyBeansActivity.class, MyMsgActivity.class, ModifyPwdActivity.class,
				AboutActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(account, rows[i]);
			assertEquals(screens[i].getName(), nextStarted(account).getComponent().getClassName());
		}
		click(account, R.id.rl_exit);
		android.app.Dialog confirm = ShadowDialog.getLatestDialog();
		// The exit confirm is the custom AlertDialog, found by its dialog_message and btn_pos ids.
		assertEquals("确定退出？", ((android.widget.TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
		confirm.findViewById(R.id.btn_pos).performClick();
		waitForStart(account, LoginActivity.class);
		// Logging out must remove uid from the stored login values.
		assertFalse(login().contains("uid"));
		assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns the first row whose tv_value text matches, or -1.
	 */
	private static int indexOf(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			if (text(list, i).equals(text)) {
				return i;
			}
		}
		return -1;
	}

	private static String text(ListView list, int i) {
		// Builds a fresh row view for each call instead of reading the rows on screen.
		return ((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_value)).getText().toString();
	}

	/**
	 * Writes a 600x1200 PNG into the cache directory, replacing any earlier one.
	 */
	private File picture() throws Exception {
		File file = new File(context().getCacheDir(), "picture.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * Creates the target's parent directories and overwrites an existing file.
	 */
	private static void copy(File from, File to) throws Exception {
		to.getParentFile().mkdirs();
		java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}
}
