/*
 * Wraps the system intents for album pick, camera capture and 1:1 crop, each started for a result
 * on the given activity, and adds helpers that decode, shrink and save images as JPEG. The Uri
 * from a pick or capture is what openCropImage takes. zoomImage decodes a Uri, scales it to fit
 * the bounds and writes it through saveImageFileByBitmap, reporting through ImageZoomCallBack.
 */
package com.norvotor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.norvotor.base.LogOut;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 拍照、相册、裁剪与图片压缩
 */
public class PhotoUtil {

	/** 图片压缩回调 */
	public interface ImageZoomCallBack {
		/**
		 * onImgZoomStart comes first, then either onImgZoomSuccess with the saved path or
		 * onImgZoomFail.
		 */
		void onImgZoomStart();

		void onImgZoomSuccess(String newPath);

		void onImgZoomFail();
	}

	/** 打开相册 */
	public static void pickPhoto(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/** 拍照，照片存到 dir+name，返回其Uri */
	public static Uri takePhotoCustomerPath(Activity activity, String dir, String name, int requestCode) {
		// The caller keeps the returned Uri to locate the photo, since the capture is written to
		// that file.
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		Uri uri = Uri.fromFile(new File(folder, name));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, requestCode);
		return uri;
	}

	/** 相册返回的图片Uri */
	public static Uri getPhotoPath(Activity activity, Intent data) {
		// data must be non-null; only its Uri is returned.
		return data.getData();
	}

	/** 裁剪图片，结果以 "data" 返回 */
	public static void openCropImage(Activity activity, Uri uri, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 1:1 aspect at outputX x outputY; return-data asks the cropper to put the bitmap in the
		// "data" extra of the result.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/** 保存图片为JPEG，createDir 时先建好所在目录 */
	public static boolean saveImageFileByBitmap(String path, int quality, Bitmap bitmap, boolean createDir) {
		// A null bitmap returns false without touching the file system.
		if (bitmap == null) {
			return false;
		}
		try {
			File file = new File(path);
			if (createDir) {
				// Only the parent directory is created; if that fails, the FileOutputStream below
				// throws and false is returned.
				file.getParentFile().mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file);
			// The compress result is returned, so false can also mean encoding failed after the
			// file was opened.
			boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
			return saved;
		} catch (Exception e) {
			LogOut.e("saveImageFileByBitmap", e.toString());
			return false;
		}
	}

	/** 将图片缩到 maxWidth x maxHeight 以内，存到 newPath 后回调 */
	public static void zoomImage(Context context, Uri oldPath, String newPath, int maxWidth, int maxHeight,
			int quality, ImageZoomCallBack callBack, boolean createDir) {
		callBack.onImgZoomStart();
		Bitmap bitmap = null;
		try {
			// The whole image is decoded at once through the content resolver; open or decode
			// errors are logged and leave bitmap null.
			InputStream in = context.getContentResolver().openInputStream(oldPath);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			LogOut.e("zoomImage", e.toString());
		}
		if (bitmap == null) {
			callBack.onImgZoomFail();
			return;
		}
		// The smaller of the two ratios, capped at 1 so images are never enlarged. Example:
		// 600x1200 into 300x300 gives min(0.5, 0.25) = 0.25, so 150x300.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		// Each side is rounded and kept at least 1 pixel, so a very thin image still gives a valid
		// size.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		if (saveImageFileByBitmap(newPath, quality, scaled, createDir)) {
			callBack.onImgZoomSuccess(newPath);
		} else {
			callBack.onImgZoomFail();
		}
	}
}
