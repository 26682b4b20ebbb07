/*
 * Application subclass that sets up the image loader with default settings, makes sure the image
 * cache directory exists and keeps a static reference that getInstance returns. Activities
 * register through addActivity, a lifecycle callback removes each one when it is destroyed, and
 * onTerminate finishes any that remain. getInstance returns null until onCreate has run.
 */
package com.norvotor.reward;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.frontia.FrontiaApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norvotor.cons.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * app全局变量
 * 
 */
public class AppInstance extends FrontiaApplication {
	
	/**
	 * Assigned in onCreate after the image loader has been initialised.
	 */
	private static AppInstance appInstance;

	@Override
	public void onCreate() {
		super.onCreate();

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		appInstance = this;
		// 界面销毁后移出集合
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityDestroyed(Activity activity) {
				// List.remove drops only the first match, so an activity added twice leaves one
				// entry behind.
				activityList.remove(activity);
			}
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		});
		
		File filePath = new File(Constants.CACHE_DIR_IMG);
		// The directory and any missing parents are created only when the path is not already a
		// directory.
		if (filePath.exists() && filePath.isDirectory()) {
			
		} else {
			filePath.mkdirs();
		}
	}

	
	//APP activity集合
	private List<Activity> activityList = new ArrayList<Activity>();
	/**
	 * Duplicates are not checked, and entries leave the list only through the destroy callback.
	 */
	public void addActivity(Activity activity){
		activityList.add(activity);
	}
	
	//结束所有activity
	@Override
	public void onTerminate(){
		// Finishes every activity that is still registered before the application terminates.
		for(Activity activity:activityList){
			activity.finish();
		}
		super.onTerminate();
	}

	//获取appInstance
	public static AppInstance getInstance(){
		return appInstance;
	}
	
	
}
