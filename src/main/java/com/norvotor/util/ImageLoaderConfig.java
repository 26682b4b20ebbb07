/*
 * Builds two display option sets that differ only in placeholder, the default avatar or the
 * default task image. Each is used while loading, for an empty URI and on failure, with memory and
 * disk caching on.
 */
package com.norvotor.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.norvotor.reward.R;

/**
 * 图片加载显示配置
 */
public class ImageLoaderConfig {
	/** 头像 */
	public static DisplayImageOptions options = build(R.drawable.default_header);
	/** 任务图片 */
	public static DisplayImageOptions normal = build(R.drawable.default_task_img);

	private static DisplayImageOptions build(int defaultImg) {
		return new DisplayImageOptions.Builder().showImageOnLoading(defaultImg)
				.showImageForEmptyUri(defaultImg).showImageOnFail(defaultImg)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}
}
