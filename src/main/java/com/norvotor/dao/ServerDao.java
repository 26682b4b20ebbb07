package com.norvotor.dao;

import com.norvotor.model.Task;
import com.norvotor.net.RequestCallBack;

import java.util.List;

public interface ServerDao {
   /**
    * 登录
    * @param phone
    * @param pwd
    * @param back
    */
	void doLogin(String phone, String pwd,RequestCallBack<String> back); 
	/**
	 * 注册
	 * @param phone
	 * @param captcha
	 * @param nickname
	 * @param password
	 * @param password2
	 * @param callBack
	 */
	void doRegister(String phone,String captcha,String nickname,String password,String password2, RequestCallBack<String> callBack);
   /**
    * 获取验证码或者重置密码验证码
    * @param phone
    * @param type
    * @param callBack
    */
	void getCaptcha(String phone, String type,RequestCallBack<String> callBack);
   
	void doUploadImage(String imgAbsPath,RequestCallBack<String> callBack);
	
	void getTasks(RequestCallBack<List<Task>> callBack);
	/**
	 * 重置密码
	 * @param phone
	 * @param captcha
	 * @param password1
	 * @param password2
	 * @param callBack
	 */
	void resetPwd(String phone,String captcha,String password1,String password2,RequestCallBack<String> callBack);
	
   /**
    * 修改密码操作
    * @param oldpwd
    * @param newpwd
    * @param repwd
    * @param back
    */
	void doModifyPwd(String oldpwd,String newpwd,String repwd,RequestCallBack<String> back);
	
	
	
}
