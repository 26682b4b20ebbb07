package com.norvotor.cons;

import com.norvotor.cons.Constants;
import android.os.Environment;

/**
 * 常量
 */
public class Constants {
	/** 服务器接口地址，可由系统属性 reward.api 指定 */
	public static final String API_URL = System.getProperty("reward.api", Constants.API_URL);
	/** 图片缓存目录 */
	public static final String CACHE_DIR_IMG = Environment.getExternalStorageDirectory().getPath() + "/reward/img/";
	/** 裁剪后待上传的头像 */
	public static final String CACHE_IMG_UPLOAD = CACHE_DIR_IMG + "upload_header.jpg";
}
