/*
 * Base response handler that reads the server's JSON envelope and shows its messages as toasts.
 * The envelope has a status object carrying succeed and error_desc, and a data object carrying
 * desc. getBaseNetMessage and getData are the parsing hooks it overrides. Subclasses supply
 * getContent and usually delegate to getDesc for the message text.
 */
package com.norvotor.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.norvotor.base.LogOut;
import com.norvotor.net.MAsyncHttpResponseHandler;
import com.norvotor.net.NetMessage;
import com.norvotor.net.RequestCallBack;

import org.json.JSONObject;

public abstract class MyResponse<T> extends MAsyncHttpResponseHandler<T> {

	protected Context context;

	/**
	 * The context is used for every toast; the one-argument constructor leaves it unset.
	 */
	public MyResponse(Context context, RequestCallBack<T> callBack) {
		super(callBack);
		this.context = context;
	}

	public MyResponse(RequestCallBack<T> callBack) {
		super(callBack);
	}

	/**
	 * 解析基础响应信息
	 * 
	 * @param response
	 * @return
	 */
	@Override
	public NetMessage getBaseNetMessage(String response) {
		NetMessage msg = new NetMessage();
		try {
			JSONObject json = new JSONObject(response);

			if (json.has("status")) {
				final int succeed = json.optJSONObject("status").optInt(
						"succeed");
				// Only succeed equal to 1 marks success: {"status":{"succeed":1}} gives true,
				// while 0 or a missing status leaves success false.
				msg.success = "1".equals(String.valueOf(succeed)) ? true : false;
			} 
			if (json.has("data")) {
				final String desc = json.optJSONObject("data").optString(
						"desc");
				msg.desc = desc;
			}

			if (msg.success) {
				if (msg.desc != null) {
					Toast.makeText(context, msg.desc, Toast.LENGTH_SHORT)
							.show();
				}
				if (msg.error != null) {
					Toast.makeText(context, msg.desc, Toast.LENGTH_SHORT)
							.show();
					LogOut.d("error_desc:", msg.error);
				}

			}
		} catch (Exception e) {
			// A non-JSON body, or a status or data key present but not an object, ends here and
			// reports a generic message.
			msg.desc = "服务器返回数据异常";
			msg.error_code = e.toString();
			Log.e("getBaseNetMessage", e.toString());
			Toast.makeText(context, "服务器返回数据异常", Toast.LENGTH_SHORT).show();
		}
		return msg;
	}

	@Override
	public String getData(String response) {
	 
		String data = null;
		try {
			JSONObject json = new JSONObject(response);
			Object datajson = null;
			if (json.has("data")) {
				datajson = json.opt("data");
			}
			// Without a data key, datajson stays null and this throws, so the caught exception
			// makes the result null.
			data = datajson.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
 
		return data;
	}

	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
		Toast.makeText(context, "网络服务连接失败", Toast.LENGTH_SHORT).show();
	}
	/**
	 * 解析业务响应状态码
	 * @param res
	 * @return
	 */
	public String getDesc(String res){
		
		JSONObject json;
		String error;
		try {
			json = new JSONObject(res);
			JSONObject jresult = json.optJSONObject("data");
			int code= json.optJSONObject("status").optInt("succeed");
			// For {"status":{"succeed":0,"error_desc":"x"}} the result is "x"; on success the text
			// comes from data.desc instead, toasted only when non-empty.
			if(code!=1){
				error=json.optJSONObject("status").optString("error_desc");
				Toast.makeText(context, json.optJSONObject("status").optString("error_desc"),Toast.LENGTH_SHORT).show();
			}else{
				error= jresult.optString("desc");
				if(!TextUtils.isEmpty(error)){
					Toast.makeText(context, error,Toast.LENGTH_SHORT).show();
				}
			}
			return error;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
