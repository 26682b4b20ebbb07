/*
 * Lets a user set an avatar from a gallery image or a camera photo. The chosen image is cropped at
 * 100×100, saved, and passed to PhotoUtil.zoomImage; its success callback uploads the resulting
 * file to the image endpoint. That reply stores a server filename, which onSave then posts with
 * the uid to the add-icon endpoint. A reply carrying "desc" shows it and moves to LoginActivity,
 * and onPass goes there directly. filename stays null until an upload reply sets it, so onSave
 * needs a finished upload first.
 */
package com.norvotor.reward;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.norvotor.base.BaseActivity;
import com.norvotor.cons.Constants;
import com.norvotor.util.PhotoUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 用户上传头像
 * 
 */
public class UploadHeaderActivity extends BaseActivity implements
		PhotoUtil.ImageZoomCallBack {
	/**
	 * Request codes that tell the three results apart in onActivityResult.
	 */
	public final static int REQUEST_PHOTO = 0x0001; // 请求相册
	public final static int REQUEST_CAMERA = 0x0002; // 请求相机
	public final static int REQUEST_CROP = 0x0003; // 请求修剪

	private Uri photoPath; // 图片路径Uri
	private Uri currentImgUri;

	private String imagePathUpload; // 上传的头像
	private String filename; // 服务器返回的图片文件名
	private PersistentCookieStore persistentCookieStore;
	private AsyncHttpClient asyncHttpClient;
	/**
	 * A current-time-in-milliseconds name is chosen on each pick; it also names the scaled file
	 * under CACHE_DIR_IMG.
	 */
	private String imgName;
	private ImageView ivHeader;

	private SharedPreferences spf;
	private String uid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_header);
		spf = getSharedPreferences("login", MODE_PRIVATE);
		uid = spf.getString("uid", "");
		AppInstance.getInstance().addActivity(this);

		asyncHttpClient = new AsyncHttpClient();
		// This activity builds its own client with a persistent cookie store, so cookies are
		// shared by its requests.
		persistentCookieStore = new PersistentCookieStore(this);
		asyncHttpClient.setCookieStore(persistentCookieStore);
		ivHeader = (ImageView) findViewById(R.id.iv_header);

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	/**
	 * 跳过上传头像
	 * 
	 * @param v
	 */
	public void onPass(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 照片
	 * 
	 * @param v
	 */
	public void onAlbum(View v) {
		imgName = System.currentTimeMillis() + ".jpg";
		PhotoUtil.pickPhoto(this, REQUEST_PHOTO);
	}

	/**
	 * 拍照
	 * 
	 * @param v
	 */
	public void onCamera(View v) {
		imgName = System.currentTimeMillis() + ".jpg";
		// The camera writes to this URI and the result Intent is not used for it, so the URI must
		// be kept until onActivityResult.
		currentImgUri = PhotoUtil.takePhotoCustomerPath(this,
				Constants.CACHE_DIR_IMG, imgName, REQUEST_CAMERA);
	}

	/**
	 * 保存
	 * 
	 * @param v
	 */
	public void onSave(View v) {

		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("icon", filename);
		Log.e("upload",
				Constants.API_URL + "/UserInfo/addicon?"
						+ params.toString());
		asyncHttpClient.post(
				UploadHeaderActivity.this,
				Constants.API_URL + "/UserInfo/addicon?",
				params,
				new MAsyncHttpResponseHandler(
						Constants.API_URL + "/UserInfo/addicon?"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 返回的结果正常
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results fall through and nothing is done.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PHOTO: // 打开本地相册
				if (null == data) {
					Toast.makeText(this, "该图片不存在", Toast.LENGTH_SHORT).show();
					break;
				}

				photoPath = PhotoUtil.getPhotoPath(this, data);
				PhotoUtil.openCropImage(UploadHeaderActivity.this, photoPath,
						100, 100, REQUEST_CROP); // 100,100
				Log.d("photoPath", "photoPath:" + photoPath.toString());
				break;
			case REQUEST_CAMERA: // 打开相机
				if(null != currentImgUri){
					photoPath = currentImgUri;
					PhotoUtil.openCropImage(UploadHeaderActivity.this, currentImgUri,
							100, 100, REQUEST_CROP); // 100,100
				}
				break;
			case REQUEST_CROP: // 打开修剪
				// The crop returns its bitmap in the "data" extra. It is shown, saved to
				// CACHE_IMG_UPLOAD, and that file is scaled with this activity as the callback.
				Bitmap bm = (Bitmap) data.getParcelableExtra("data");
				ivHeader.setImageBitmap(bm);
				PhotoUtil.saveImageFileByBitmap(Constants.CACHE_IMG_UPLOAD, 50,
						bm, false);
				Uri oldPath = Uri.fromFile(new File(Constants.CACHE_IMG_UPLOAD));
				PhotoUtil.zoomImage(this, oldPath,
						Constants.CACHE_DIR_IMG + imgName, 540, 960, 60, this, false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 图片上传前压缩
	 */
	@Override
	public void onImgZoomStart() {

	}

	@Override
	public void onImgZoomSuccess(String newPath) {
		// Called when scaling succeeds; newPath is the scaled file, and posting it here starts the
		// upload.
		imagePathUpload = newPath;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.outWidth = 150;
		opts.outWidth = 150;

		try {
			File file = new File(imagePathUpload);
			RequestParams params = new RequestParams();
			// The file is sent as the multipart field "path". If put throws because the file is
			// missing, the empty catch absorbs it and no request is made.
			params.put("path", file);
			System.out.println(Constants.API_URL + "/Img/index?"
					+ params.toString());
			asyncHttpClient
					.post(UploadHeaderActivity.this,
							Constants.API_URL + "/Img/index?",
							params,
							new MAsyncHttpResponseHandler(
									Constants.API_URL + "/Img/index?"));

		} catch (Exception e) {
		}

	}

	@Override
	public void onImgZoomFail() {

	}

	/**
	 * Handles both the image upload and the add-icon replies; it tells them apart by the keys in
	 * data, not by url.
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
			Log.d("onSuccess", "请求成功");
			if (null != content) {
				try {

					// "&quot;" is replaced before "&amp;", so "&amp;quot;" ends as the literal
					// text "&quot;".
					content = content.replaceAll("&quot;", "\"");
					content = content.replaceAll("&amp;", "&");
					JSONObject jsonObj = new JSONObject(content);
					Log.d("onSuccess:", content);
					if (jsonObj.optJSONObject("status").optInt("succeed") == 1) {

						JSONObject data = jsonObj.optJSONObject("data");
						// Only the image-upload reply carries filename; onSave sends it later.
						if (data.has("filename")) {
							filename = data.optString("filename");
						}
						// A reply with desc comes from the add-icon request: it shows the message,
						// opens LoginActivity and closes this screen.
						if (data.has("desc")) {

							Toast.makeText(UploadHeaderActivity.this,
									data.optString("desc"), Toast.LENGTH_SHORT)
									.show();
							Intent intent = new Intent(
									UploadHeaderActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
						}
					} else {
						Toast.makeText(UploadHeaderActivity.this,
								jsonObj.optJSONObject("status").optString("error_desc"),
								Toast.LENGTH_SHORT).show();
						// Returning here skips super.onSuccess on failure replies.
						return;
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
		}

		@Override
		public void onFailure(int statusCode, Throwable error, String content) {
			super.onFailure(statusCode, error, content);

		}
	}

}
