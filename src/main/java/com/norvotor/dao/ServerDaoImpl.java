/*
 * Implements the server calls over a NetHttpClient rooted at Constants.API_URL. Each method fills
 * RequestParams with the form fields one endpoint expects and sends a GET or POST to its path. An
 * anonymous MyResponse then turns the JSON reply into the callback's result through getContent.
 * For most calls that result is the message text from getDesc; getTasks instead parses a Task list
 * and also caches the raw reply through LocalDao. Calls return at once, and results arrive through
 * the RequestCallBack.
 */
package com.norvotor.dao;

import com.norvotor.cons.Constants;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.norvotor.model.Task;
import com.norvotor.net.NetHttpClient;
import com.norvotor.net.RequestCallBack;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * 服务器交互
 * 
 */
public class ServerDaoImpl implements ServerDao {

	private NetHttpClient httpClient;
	private Context context;
	/**
	 * Opened on the same context; only getTasks writes through it.
	 */
	private LocalDao localDao;

	public ServerDaoImpl(Context context) {
		super();
		this.context = context;
		httpClient = new NetHttpClient(context, Constants.API_URL);
		localDao = new LocalDao(context);

	}

	@Override
	public void doLogin(String phone, String pwd,
			final RequestCallBack<String> back) {
		String interfaces = "/Login/index?";
		RequestParams params = new RequestParams();
		params.put("user", phone);
		params.put("password", pwd);

		// getContent runs for each reply; getDesc also toasts the server message, so the callback
		// receives text already shown to the user.
		httpClient.post(interfaces, params, new MyResponse<String>(context, back) {
			@Override
			public String getContent(String json) {
				return getDesc(json);
			}
		});
	}

	@Override
	public void doRegister(String phone, String captcha,
			String nickname,String password,String password2,
			final RequestCallBack<String> callBack) {
		String interfaces="/Register/index?";
		RequestParams params = new RequestParams();
		params.put("user", phone);
		params.put("password", password);
		params.put("repeatpass", password2);
		params.put("nickname", nickname);
		params.put("verify", captcha);
		httpClient.post(interfaces, params,
				new MyResponse<String>(context, callBack) {

					@Override
					public String getContent(String response) {
						return getDesc(response);
					}
				});
	}

	@Override
	public void getCaptcha(String phone, String type,
			final RequestCallBack<String> callBack) {
		String interface_url="/Verify/index?";
		RequestParams params = new RequestParams();
		params.put("user", phone);
		params.put("type",type);
		httpClient.get(interface_url, params, new MyResponse<String>(
				context, callBack) {

			@Override
			public String getContent(String response) {
				return getDesc(response);
			}
		});

	}

	@Override
	public void doUploadImage(String imgAbsPath,
			final RequestCallBack<String> callBack) {
		String interfaces="/UserInfo/addicon?";
		RequestParams params=new RequestParams();
		try {
			// RequestParams.put with a File throws when the file cannot be found; the catch below
			// then skips the upload and the callback is never invoked.
			params.put("icon", new File(imgAbsPath));
			httpClient.post(interfaces, params, new MyResponse<String>(context, callBack) {
				
				@Override
				public String getContent(String json) {
					return getDesc(json);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void getTasks(final RequestCallBack<List<Task>> callBack) {
		String interfaces="/Task/listTask?";
		// No query parameters are sent for the task list.
		httpClient.get(interfaces, null, new MyResponse<List<Task>>(context, callBack) {
			@Override
			public List<Task> getContent(String json) {
				// The raw reply is cached before parsing, so it is stored even when the list below
				// cannot be read.
				localDao.saveData(LocalDao.KEY_ACTS, json);
				try {
					// Expects {"data":{"list":[...]}}; a missing data or list throws inside the
					// try and the callback gets null.
					String list = new JSONObject(json).optJSONObject("data").optJSONArray("list").toString();
					return new Gson().fromJson(list, new TypeToken<List<Task>>(){}.getType());
				} catch (Exception e) {
					return null;
				}
			}
		});
		
	}

	@Override
	public void resetPwd(String phone,String captcha, String password1,
			String password2, final RequestCallBack<String> callBack) {
		String interfaces="/User/seekpass?";
		RequestParams params=new RequestParams();
		params.put("user", phone);
		params.put("pass", password1);
		params.put("repass", password2);
		params.put("verify", captcha);
		httpClient.post(interfaces, params, new MyResponse<String>(context,callBack) {
			@Override
			public String getContent(String json) {
				return getDesc(json);
			}
		});
	}

	@Override
	public void doModifyPwd(String oldpwd, String newpwd, String repwd,
			final RequestCallBack<String> back) {
		String interfaces="/User/editpass?";
		RequestParams params=new RequestParams();
		// The user id comes from the login preference file under uid; with no stored login an
		// empty id is sent.
		String id=context.getSharedPreferences("login", Context.MODE_PRIVATE).getString("uid", "");
		params.put("id", id);
		params.put("oldpass", oldpwd);
		params.put("newpass", newpwd);
		params.put("repass", repwd);
		httpClient.post(interfaces, params, new MyResponse<String>(context, back) {
			@Override
			public String getContent(String json) {
				return getDesc(json);
			}
		});
		
	}

}
