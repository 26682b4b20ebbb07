/*
 * Lets the signed-in user view and edit their profile (nickname, real name, area, birthday,
 * gender, tags, intro, bank and Alipay details) and change their avatar. Loading asks the server
 * for user detail and then fills the fields from the "login" preferences. Saving posts the fields
 * and writes them back to those preferences. An avatar picked from the camera or gallery is
 * cropped, compressed and resized, then uploaded, and its returned file name is posted as the
 * user's icon. Every request shares one inner response handler, which picks its branch from the
 * mutable flag field.
 */
package com.norvotor.reward;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvotor.base.BaseActivity;
import com.norvotor.cons.Constants;
import com.norvotor.util.ImageLoaderConfig;
import com.norvotor.util.PhotoUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyDataActivity extends BaseActivity implements
		PhotoUtil.ImageZoomCallBack {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; each must
	 * stay distinct so results are routed to the right case.
	 */
	public static final int REQUEST_AREA = 1;
	public static final int REQUEST_TAG = 2;
	public static final int REQUEST_PHOTO = 3;
	public static final int REQUEST_CAMERA = 4;
	public static final int REQUEST_CROP = 5;

	private String nickname, area, birthday, gender, tag, intro,
			bankname, bankcard, alipay;
	/**
	 * The area parts start empty so a save before any area choice sends empty strings. The flag is
	 * set to "init", "save" or "upload" just before each request and is read when a response
	 * arrives.
	 */
	private String province="", city="", district="", uid = "", imgUrl = "", filename, flag = "";

	private SharedPreferences spf;
	private ImageView iv_header;
	private EditText et_nickname, et_name, et_area, et_birthday, et_gender,
			et_tag, et_intro, et_bankname, et_bankcard, et_alipay;
	private AlertDialog alertDialog;

	private String imagePathUpload;// 裁剪并压缩后图片路径

	private String name;

	/**
	 * Output URI of the current camera shot, kept so the REQUEST_CAMERA result can pass that file
	 * to the crop step.
	 */
	private Uri currentImgUri;
	private String imgName;
	private Uri photoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_data);

		AppInstance.getInstance().addActivity(this);

		// The uid from the "login" preferences must be read before initData, because the detail
		// request sends it.
		spf = getSharedPreferences("login", Context.MODE_PRIVATE);
		uid = spf.getString("uid", "");
		initWidget();
		initData();

		// Built once here and shown by onCamera. Option 0 starts the camera with a timestamp file
		// name under the image cache dir. Option 1 opens the gallery. Either way the result comes
		// back through onActivityResult.
		alertDialog = new AlertDialog.Builder(this)
				.setItems(new String[] { "相机", "本地相册" },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									// 调转到相机拍照
									imgName = System.currentTimeMillis() + ".jpg";
									currentImgUri = PhotoUtil
											.takePhotoCustomerPath(MyDataActivity.this,
													Constants.CACHE_DIR_IMG,
													imgName, REQUEST_CAMERA);
									break;
								case 1:
									// 调转到相册
									PhotoUtil
											.pickPhoto(MyDataActivity.this, REQUEST_PHOTO);
									break;

								}
								dialog.dismiss();
							}
						}).setNegativeButton("取消", null).create();
	}
	@Override
	public void onResume() {
		super.onResume();
		// The page start/end and resume/pause calls are paired across onResume and onPause under
		// the same page name, so each visit is timed once.
		MobclickAgent.onPageStart("SplashScreen"); //统计页面
		MobclickAgent.onResume(this); 
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen"); 
		MobclickAgent.onPause(this);
	}
	private void initWidget() {
		iv_header = (ImageView) findViewById(R.id.iv_header);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		et_name = (EditText) findViewById(R.id.et_name);
		et_area = (EditText) findViewById(R.id.et_area);
		et_birthday = (EditText) findViewById(R.id.et_birthday);
		et_gender = (EditText) findViewById(R.id.et_gender);
		et_tag = (EditText) findViewById(R.id.et_tag);
		et_intro = (EditText) findViewById(R.id.et_intro);
		et_bankname = (EditText) findViewById(R.id.et_bankname);
		et_bankcard = (EditText) findViewById(R.id.et_bankcard);
		et_alipay = (EditText) findViewById(R.id.et_alipay);
	}

	private void initData() {
		// The flag must be set before the get so the shared handler fills the fields instead of
		// treating the reply as a save or upload.
		flag = "init";
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		asyncHttpClient.get(this, Constants.API_URL + "/UserDetail/detail?", params,
				new MAsyncHttpResponseHandler(Constants.API_URL + "/UserDetail/detail?"));
	}

	public void onCamera(View v) {
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so fields stay unchanged when the user backs
		// out of a picker.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_TAG:
				if (data != null) {
					String tag = data.getStringExtra("tag").trim();
					// Clears the field first, then sets the trimmed tag returned by the tag list
					// screen.
					et_tag.setText("");
					et_tag.setText(tag);
				}
				break;
			case REQUEST_AREA:
				if (data != null) {
					String[] valueList = data
							.getStringArrayExtra("valueList");
					if (valueList != null) {
						// Each level resets the levels below it. For example, ["P","C"] gives
						// province P, city C and district "", so no stale district survives a
						// shorter selection.
						for (int i = 0; i < valueList.length; i++) {
							if (i == 0) {
								province = valueList[i];
								city = "";
								district = "";
							} else if (i == 1) {
								city = valueList[i];
								district = "";
							} else if (i == 2) {
								district = valueList[i];
							}
						}
						et_area.setText(province + " " + city + " " + district);
					}
				}
				break;
			// 从本地相册选择图片
			case REQUEST_PHOTO:
				// Gallery result: resolve the picked image's URI and open a 100x100 crop; the crop
				// comes back as REQUEST_CROP.
				photoPath = PhotoUtil.getPhotoPath(this,
						data);
				PhotoUtil.openCropImage(this,
						photoPath, 100, 100,REQUEST_CROP);
				Log.d("photoPath", "photoPath:" + photoPath.toString());
				break;
			case REQUEST_CAMERA:
				// 调用相机拍照时
				if (currentImgUri != null) {
					photoPath = currentImgUri;
					PhotoUtil.openCropImage(this, photoPath, 100,
							100, REQUEST_CROP);
				}
				break;
			case REQUEST_CROP:
				// 裁剪图片返回,设置图片到界面
				final int compressSize = 50;// 压缩尺寸
				// The cropped bitmap comes from the "data" extra. It is shown at once, saved to
				// the upload cache path with compress size 50, then resized from that same path to
				// fit 540 by 960; success arrives in onImgZoomSuccess.
				Bitmap bm = data.getParcelableExtra("data");
				iv_header.setImageBitmap(bm);
				PhotoUtil.saveImageFileByBitmap(
						Constants.CACHE_IMG_UPLOAD,
						compressSize, bm, true);

				Uri oldPath = Uri.fromFile(new File(
						Constants.CACHE_IMG_UPLOAD));
				int shortSize = 540;
				int longSize = 960;
				PhotoUtil.zoomImage(this, oldPath,
						Constants.CACHE_IMG_UPLOAD,
						shortSize, longSize, 60, this, true);
				break;
			default:
				break;
			}

		}
	}

	public void onTag(View v) {
		Intent intent = new Intent(this, TagListActivity.class);
		// Passes type "1" to the tag list; the chosen tag returns under the "tag" extra with
		// REQUEST_TAG.
		intent.putExtra("type", "1");
		startActivityForResult(intent, REQUEST_TAG);
	}

	public void onGender(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择性别");

		// 设置自定义view
		final View view = LayoutInflater.from(this).inflate(
				R.layout.layout_gender_choice, null);
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				RadioButton rbMale = (RadioButton) view
						.findViewById(R.id.rbMale);
				RadioButton rbFemale = (RadioButton) view
						.findViewById(R.id.rbFemale);
				// If neither radio button is checked, the gender field is set to an empty string.
				String gender = "";
				if (rbMale.isChecked()) {
					gender = "男";
				} else if (rbFemale.isChecked()) {
					gender = "女";
				}
				et_gender.setText(gender);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void onArea(View view) {
		Intent intent = new Intent(this, AreaSelectorActivity.class);
		startActivityForResult(intent, REQUEST_AREA);
	}

	public void onBirthday(View v) {
		// The picker opens on today's date.
		Calendar calendar = Calendar.getInstance();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker dp, int year, int month,
					int dayOfMonth) {
				// DatePicker months are zero-based, so month index 2 becomes 3 and the text reads
				// year-3-day.
				et_birthday.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
				.get(Calendar.DAY_OF_MONTH)).show();
	}

	public void onSave(View v) {
		// 保存到服务器

		flag = "save";
		nickname = et_nickname.getText().toString().trim();
		name = et_name.getText().toString().trim();
		area = et_area.getText().toString().trim();
		birthday = et_birthday.getText().toString().trim();
		gender = et_gender.getText().toString().trim();
		tag = et_tag.getText().toString().trim();
		intro = et_intro.getText().toString().trim();
		bankname = et_bankname.getText().toString().trim();
		bankcard = et_bankcard.getText().toString().trim();
		alipay = et_alipay.getText().toString().trim();
		// The area text is split on single spaces. A loaded area "Zhejiang" with empty city and
		// district becomes "Zhejiang" after trim, giving one part, so only province is set. City
		// and district then keep their current values, which may come from the area picker.
		String[] areaStr = area.split(" ");
		if (areaStr.length == 1) {
			province = areaStr[0];
		} else if (areaStr.length == 2) {
			province = areaStr[0];
			city = areaStr[1];
		} else if (areaStr.length == 3) {
			province = areaStr[0];
			city = areaStr[1];
			district = areaStr[2];
		}

		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("nickname", nickname);
		params.put("realname", name);
		params.put("birthday", birthday);
		params.put("sex", gender);
		params.put("tags", tag);
		params.put("remark", intro);
		params.put("bankname", bankname);
		params.put("bankcard", bankcard);
		params.put("alipay", alipay);
		params.put("province", province);
		params.put("city", city);
		params.put("district", district);
		// Sends the nickname stored in preferences as "nick", next to the edited "nickname".
		params.put("nick", spf.getString("nickname", ""));

		// The reply goes to the handler's "save" branch, which stores these same values locally
		// and closes the screen.
		asyncHttpClient.post(this, Constants.API_URL + "/UserInfo/addinfo?", params,
				new MAsyncHttpResponseHandler(Constants.API_URL + "/UserInfo/addinfo?"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the activity's dialog, the one the response handler shows and hides around
		// requests.
		dialog.dismiss();
	}

	@Override
	public void onImgZoomStart() {
	}

	@Override
	public void onImgZoomSuccess(String newPath) {

		// Called after the cropped image is resized. The new file is decoded for the header view
		// and posted as "path" to the image upload endpoint, with the flag set to "upload". Any
		// exception is caught and dropped, so a failure here leaves no upload and shows no
		// message.
		imagePathUpload = newPath;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.outWidth = 150;
		opts.outWidth = 150;
		try {
			File file = new File(imagePathUpload);
			Bitmap bitmap = BitmapFactory.decodeFile(newPath, opts);
			iv_header.setImageBitmap(bitmap);
			RequestParams params = new RequestParams();
			params.put("path", file);
			flag = "upload";
			asyncHttpClient.post(this, Constants.API_URL + "/Img/index?", params,
					new MAsyncHttpResponseHandler(Constants.API_URL + "/Img/index?"));
		} catch (Exception e) {
		}
	}

	@Override
	public void onImgZoomFail() {
	}

	/**
	 * One instance per request. It keeps its url but branches on the activity-wide flag, so the
	 * branch depends on the flag at reply time, not on which request was sent.
	 */
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		String url;

		public MAsyncHttpResponseHandler(String url) {
			this.url = url;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
		}

		@Override
		public void onSuccess(String content) {
			Log.d("onSuccess", "请求成功" + flag);
			if (content != null) {
				try {
					// 替换特殊内容
					content = content.replaceAll("&quot;", "\"");
					content = content.replaceAll("&amp;", "&");
					JSONObject jsonObj = new JSONObject(content);
					Log.d("onSuccess:", content);

					// A status.succeed value other than 1 shows status.error_desc and stops, so no
					// preferences are written for a failed reply.
					if (jsonObj.optJSONObject("status").optInt("succeed") != 1) {
						Toast.makeText(
								MyDataActivity.this,
								jsonObj.optJSONObject("status").optString(
										"error_desc"), Toast.LENGTH_SHORT)
								.show();
						return;

					}
					JSONObject data = jsonObj.optJSONObject("data");

					spf = getSharedPreferences("login",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = spf.edit();

					// On load, a filename in the data is stored as the icon URL (url plus
					// filename) and posted to addicon under the "upload" flag. The fields are then
					// filled from local preferences, not from the reply.
					if (flag.equals("init")) {

						if (data.has("filename")) {
							flag = "upload";
							filename = data.optString("filename");
							imgUrl = data.optString("url") + filename;
							editor.putString("icon", imgUrl);
							editor.commit();

							// 更新头像到头上
							RequestParams params = new RequestParams();
							params.put("uid", uid);
							params.put("icon", filename);
							Log.e("upload", Constants.API_URL + "/UserInfo/addicon?"
									+ params.toString());
							asyncHttpClient
									.post(MyDataActivity.this,
											Constants.API_URL + "/UserInfo/addicon?", params,
											new MAsyncHttpResponseHandler(
													Constants.API_URL + "/UserInfo/addicon?"));

						}
						ImageLoader.getInstance().displayImage(
								spf.getString("icon", ""), iv_header,
								ImageLoaderConfig.options);
						et_nickname.setText(spf.getString("nickname",
								""));
						et_name.setText(spf
								.getString("realname", ""));
						et_area.setText(spf.getString("province", "")
								+ " "
								+ spf.getString("city", "")
								+ " "
								+ spf.getString("district", ""));
						et_birthday.setText(spf.getString("birthday",
								""));
						et_gender.setText(spf.getString("sex", ""));
						et_tag.setText(spf.getString("tags", ""));
						et_intro.setText(spf.getString("remark", ""));
						et_bankname.setText(spf.getString("bankname",
								""));
						et_bankcard.setText(spf.getString("bankcard",
								""));
						et_alipay
								.setText(spf.getString("alipay", ""));
					} else if (flag.equals("save")) {
						editor.putString("nickname", nickname);
						editor.putString("realname", name);
						editor.putString("province", province);
						editor.putString("city", city);
						editor.putString("district", district);
						editor.putString("birthday", birthday);
						editor.putString("sex", gender);
						editor.putString("tags", tag);
						editor.putString("remark", intro);
						editor.putString("bankname", bankname);
						editor.putString("bankcard", bankcard);
						editor.putString("alipay", alipay);
						editor.commit();
						Toast.makeText(MyDataActivity.this,
								data.optString("desc"), Toast.LENGTH_SHORT)
								.show();
						finish();
					} else if (flag.equals("upload")) {
						if (data.has("desc")) {
							Toast.makeText(MyDataActivity.this,
									data.optString("desc"), Toast.LENGTH_SHORT)
									.show();
						}
						if (data.has("filename")) {
							filename = data.optString("filename");
							imgUrl = data.optString("url") + filename;
							editor.putString("icon", imgUrl);
							editor.commit();

							// 更新头像到头上
							RequestParams params = new RequestParams();
							params.put("uid", uid);
							params.put("icon", filename);
							Log.e("upload", Constants.API_URL + "/UserInfo/addicon?"
									+ params.toString());
							asyncHttpClient
									.post(MyDataActivity.this,
											Constants.API_URL + "/UserInfo/addicon?", params,
											new MAsyncHttpResponseHandler(
													Constants.API_URL + "/UserInfo/addicon?"));
						}
					} else {
						if (data.has("desc")) {
							Toast.makeText(MyDataActivity.this,
									data.optString("desc"), Toast.LENGTH_SHORT)
									.show();
						}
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
			// The activity's dialog is shown for each request start and hidden in onFinish only if
			// it is still showing.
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
