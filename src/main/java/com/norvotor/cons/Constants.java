package com.norvotor.cons;

import android.os.Environment;

/**
 * 常量
 */
public class Constants {
	/** 服务器接口地址，可由系统属性 reward.api 指定 */
	public static final String API_URL = System.getProperty("reward.api", "http://203.0.113.10/api/api.php");
	/** 图片缓存目录 */
	public static final String CACHE_DIR_IMG = Environment.getExternalStorageDirectory().getPath() + "/reward/img/";
	/** 裁剪后待上传的头像 */
	public static final String CACHE_IMG_UPLOAD = CACHE_DIR_IMG + "upload_header.jpg";
}
