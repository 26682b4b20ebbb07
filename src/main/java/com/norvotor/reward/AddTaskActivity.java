/*
 * Screen for composing and publishing a reward task. Each form field is filled either by typing or
 * by a child screen started for result, and onActivityResult routes each reply by request code
 * into its field. A photo that is taken or picked is scaled by PhotoUtil; the success callback
 * shows it and uploads it, and the file name the server returns is later sent as task_icon when
 * onRelease posts the form. Both requests share the inner response handler. The flag field
 * ("image" or "submit") decides whether a successful reply stores the file name or opens
 * MainActivity and closes this screen.
 */
package com.norvotor.reward;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvotor.base.BaseActivity;
import com.norvotor.cons.Constants;
import com.norvotor.util.PhotoUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 悬赏发布界面
 * 
 */
public class AddTaskActivity extends BaseActivity implements PhotoUtil.ImageZoomCallBack {

	/**
	 * Request codes tell onActivityResult which child screen replied, so each value must be
	 * unique.
	 */
	private final static int REQUEST_TAG = 1;// 任务标签

	private final static int REQUEST_REWRAD = 2;// 鲸豆奖励

	private final static int REQUEST_TIME = 3;// 截止时间

	private final static int REQUEST_DEEP = 4;// 面额深度

	private final static int REQUEST_DRAWTAG = 5;// 画图标签

	private final static int REQUEST_CAMERA = 6;// 拍照

	private final static int REQUEST_PHOTO = 7;// 相册

	private final static int REQUEST_CROP = 8;// 裁剪

	private final static int REQUEST_INPUT = 9;// 需求

	// 控件
	private Uri photoPath;// 拍照得到的图片路径

	/**
	 * Target file URI returned by takePhotoCustomerPath; the camera branch scales it only when it
	 * is not null.
	 */
	private Uri currentImgUri;

	/**
	 * A millisecond timestamp plus ".jpg", set when the camera or gallery is chosen; it names the
	 * scaled copy inside CACHE_DIR_IMG.
	 */
	private String imgName;

	/**
	 * Path of the scaled image reported by onImgZoomSuccess; this is the file that gets uploaded.
	 */
	private String imagePathUpload;

	private EditText et_theme;// 任务主题

	private EditText et_tag;// 任务标签

	private RelativeLayout rl_beans;// 鲸豆是否报销标签

	private EditText et_content; // 任务内容

	private RadioButton rb_jd;// 鲸豆报销

	private RadioButton rb_other;// 对方承担报销

	private EditText et_reward; // 奖励

	private EditText et_end_time; // 截止时间

	private EditText et_deep; // 承接深度

	private EditText et_name;// 甲方姓名

	private EditText et_gender;// 甲方性别

	private EditText et_draw_tag;// 画图标签

	private EditText et_birthday;// 生日

	private SharedPreferences spf;

	private ImageView iv_task_photo;// 图片
	
	private AlertDialog alertDialog;

	/**
	 * Tells the shared response handler what kind of request a reply answers: "image" is set just
	 * before an upload and "submit" just before a release.
	 */
	private String flag = "";

	/**
	 * The user id sent as release_id; it is an empty string when the "login" preferences have
	 * none.
	 */
	private String uid = "";

	/**
	 * Stays null until an upload reply whose data contains "filename" succeeds.
	 */
	private String filename;// 上传成功之后返回的名称

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_task);
		AppInstance.getInstance().addActivity(this);

		spf = getSharedPreferences("login", MODE_PRIVATE);
		uid = spf.getString("uid", "");

		// Must run before the listener below, because rb_other is looked up here.
		initWidget();

		// Hides the reimbursement row while the other party pays and shows it again when that
		// option is unchecked.
		rb_other.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					rl_beans.setVisibility(View.GONE);
				} else {
					rl_beans.setVisibility(View.VISIBLE);
				}
			}
		});
		
		 // Built once and shown by onCamera; item 0 opens the camera and item 1 opens the gallery.
		 alertDialog = new AlertDialog.Builder(this)
        .setItems(new String[]{"相机", "本地相册"}, new DialogInterface.OnClickListener() {
        
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // camera
                    	imgName = System.currentTimeMillis()+".jpg";
                        // Keeps the returned file URI, because the camera branch of
                        // onActivityResult reads the photo from that file rather than from the
                        // result intent.
                        currentImgUri = PhotoUtil.takePhotoCustomerPath(AddTaskActivity.this, Constants.CACHE_DIR_IMG, imgName, REQUEST_CAMERA);
                        break;
                    case 1 :
                        // gallery
                    	imgName = System.currentTimeMillis()+".jpg";
                        // For the gallery, imgName only names the scaled copy; the source path is
                        // resolved later from the result intent.
                        PhotoUtil.pickPhoto(AddTaskActivity.this, REQUEST_PHOTO);
                        break;
                    default:
                    	
                        break;
                }
                dialog.dismiss();
            }
        }).setNegativeButton("取消", null)
        .create();

	}
	@Override  
    public void onResume() {  
        super.onResume();
        // The page name passed to onPageStart must match the one passed to onPageEnd in onPause so
        // that analytics can pair them.
        MobclickAgent.onPageStart("SplashScreen"); // 统计页面
        MobclickAgent.onResume(this);          // 统计时长
    }  
	@Override
    public void onPause() {  
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }  
    

	private void initWidget() {

		rl_beans = (RelativeLayout) findViewById(R.id.rl_beans);
		et_theme = (EditText) findViewById(R.id.et_theme);
		et_tag = (EditText) findViewById(R.id.et_tag);
		et_reward = (EditText) findViewById(R.id.et_reward);
		et_end_time = (EditText) findViewById(R.id.et_deadline);
		et_deep = (EditText) findViewById(R.id.et_deep);
		et_content = (EditText) findViewById(R.id.et_content);
		et_name = (EditText) findViewById(R.id.et_name);
		et_gender = (EditText) findViewById(R.id.et_gender);
		et_draw_tag = (EditText) findViewById(R.id.et_draw_tag);
		et_birthday = (EditText) findViewById(R.id.et_birthday);
		rb_jd = (RadioButton) findViewById(R.id.rb_jd);
		rb_other = (RadioButton) findViewById(R.id.rb_other);
		iv_task_photo = (ImageView) findViewById(R.id.iv_task_photo);
		
		// Both multi-line inputs use vertical fill gravity.
		et_theme.setGravity(Gravity.FILL_VERTICAL);
		et_content.setGravity(Gravity.FILL_VERTICAL);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; a cancelled child screen leaves every field
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_TAG:
				if (data != null) {
					String tag = data.getStringExtra("tag").trim();
					et_tag.setText("");
					et_tag.setText(tag);
				}
				break;
			case REQUEST_REWRAD:
				if (data != null) {
					String reward = data.getStringExtra("value");
					et_reward.setText(reward);
				}
				break;
			case REQUEST_TIME:
				if (data != null) {
					String time = data.getStringExtra("value");
					et_end_time.setText(time);
				}
				break;
			case REQUEST_DEEP:
				if (data != null) {
					String deep = data.getStringExtra("value");
					et_deep.setText(deep);
				}
				break;
			case REQUEST_DRAWTAG:
				if (data != null) {
					String drawtag = data.getStringExtra("tag").trim();
					et_draw_tag.setText(drawtag);
				}
				break;
			// The scaled copy is written to CACHE_DIR_IMG plus imgName, and the outcome arrives
			// through this activity's ImageZoomCallBack methods.
			case REQUEST_CAMERA:
				 Log.d("currentImgUri", String.valueOf(currentImgUri));
				if(currentImgUri != null){
	                PhotoUtil.zoomImage(this, currentImgUri, Constants.CACHE_DIR_IMG+imgName, 540, 960, 60, this,true);
	                }
				break;
			case REQUEST_PHOTO:
				// A gallery reply without data shows a toast and stops before any scaling.
				if(data == null ){
		        	Toast.makeText(this, "该图片不存在", Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        // Converts the picked content into a URI that zoomImage can read; the crop branch
		        // reuses it.
		        photoPath = PhotoUtil.getPhotoPath(this, data);
		        PhotoUtil.zoomImage(this, photoPath, Constants.CACHE_DIR_IMG+imgName, 540, 960, 60, this,true);
		        
		        Log.d("photoPath", "photoPath:"+photoPath.toString());
				break;
			// Shows the bitmap from the "data" extra, then scales the photo last picked from the
			// gallery again.
			case REQUEST_CROP:
				Bitmap bitmap = data.getParcelableExtra("data");
				iv_task_photo.setImageBitmap(bitmap);

                PhotoUtil.zoomImage(this, photoPath, Constants.CACHE_DIR_IMG+imgName, 540, 960, 60, this,true);

				break;
				
			// InputActivity returns the edited text in the "content" extra.
			case REQUEST_INPUT:
				String content = data.getStringExtra("content");
				et_content.setText(content);
				break;
			}
		}
	}

	/**
	 * Passes the current content so InputActivity opens with the existing text.
	 */
	public void onInput(View v) {
		Intent intent = new Intent(this, InputActivity.class);
		intent.putExtra("tag", "1");
		intent.putExtra("content", et_content.getText().toString());
		startActivityForResult(intent, REQUEST_INPUT);
	}

	/**
	 * 任务标签
	 * 
	 * @param v
	 */
	public void onTaskTag(View v) {
		// TagListActivity gets type "2" for task tags; onDrawTag uses "1" for drawing tags.
		Intent intent = new Intent(this, TagListActivity.class);
		intent.putExtra("type", "2");
		startActivityForResult(intent, REQUEST_TAG);
	}

	/**
	 * 奖励
	 * 
	 * @param v
	 */
	public void onReward(View v) {
		// ListSelectorActivity is reused for reward, deadline and depth; the flag extra selects
		// the list and each choice comes back in "value".
		Intent intent = new Intent(this, ListSelectorActivity.class);
		intent.putExtra("flag", "reward");
		startActivityForResult(intent, REQUEST_REWRAD);
	}

	/**
	 * 截止时间
	 * 
	 * @param v
	 */
	public void onTime(View v) {
		Intent intent = new Intent(this, ListSelectorActivity.class);
		intent.putExtra("flag", "time");
		startActivityForResult(intent, REQUEST_TIME);

	}

	/**
	 * 承接深度
	 * 
	 * @param v
	 */
	public void onDeep(View v) {
		Intent intent = new Intent(this, ListSelectorActivity.class);
		intent.putExtra("flag", "deep");
		startActivityForResult(intent, REQUEST_DEEP);
	}

	/**
	 * 性别
	 * 
	 * @param v
	 */
	public void onGender(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择性别");
		final View view = LayoutInflater.from(this).inflate(
				R.layout.layout_gender_choice, null);
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The radio buttons are looked up in the inflated layout when the button is
				// clicked, so their current state is read.
				RadioButton rbMale = (RadioButton) view.findViewById(R.id.rbMale);
				RadioButton rbFemale = (RadioButton) view.findViewById(R.id.rbFemale);
				// If neither option is checked, the gender field is set to an empty string.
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

	/**
	 * 画图标签
	 * 
	 * @param v
	 */
	public void onDrawTag(View v) {
		Intent intent = new Intent(this, TagListActivity.class);
		intent.putExtra("type", "1");
		startActivityForResult(intent, REQUEST_DRAWTAG);
	}

	/**
	 * 生日
	 * 
	 * @param v
	 */
	public void onBirthday(View v) {
		// The picker opens on today's date.
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker dp, int year, int month,
					int dayOfMonth) {
				// DatePicker months start at 0, so month 2 is written as 3; days are not
				// zero-padded.
				et_birthday.setText(year + "-" + (month + 1) + "-" + dayOfMonth);

			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
				.get(Calendar.DAY_OF_MONTH)).show();

	}

	public void onCamera(View v) {
		alertDialog.show();
	}

	/**
	 * 发布
	 * 
	 * @param v
	 */
	public void onRelease(View v) {
		// Set before validation, so the flag reads "submit" even when a required field is empty.
		flag = "submit";
		String task_theme = et_theme.getText().toString();
		String task_tags = et_tag.getText().toString();
		// "1" means the 鲸豆 option, "2" means the other party pays, and an empty string means
		// neither is checked.
		String reward_type = "";
		if (rb_jd.isChecked()) {
			reward_type = "1";
		} else if (rb_other.isChecked()) {
			reward_type = "2";
		}
		String beans_reward = et_reward.getText().toString();
		String task_time = et_end_time.getText().toString();
		String task_count = et_deep.getText().toString();
		String task_content = et_content.getText().toString();
		String ask_name = et_name.getText().toString();
		String ask_sex = et_gender.getText().toString();
		String ask_tags = et_draw_tag.getText().toString();
		String ask_birthday = et_birthday.getText().toString();

		// Only the theme and content are required; every other field is sent even when empty.
		if (task_theme.length() == 0) {
			Toast.makeText(this, "请填写主题", 2000).show();
		} else if (task_content.length() == 0) {
			Toast.makeText(this, "请填写任务内容", 2000).show();
		} else {
			RequestParams params = new RequestParams();
			params.put("release_id", uid);
			params.put("task_theme", task_theme);
			params.put("task_tags", task_tags);
			params.put("reward_type", reward_type);
			params.put("beans_reward", beans_reward);
			params.put("task_time", task_time);
			params.put("task_count", task_count);
			params.put("task_content", task_content);
			// Still null unless an image upload has succeeded.
			params.put("task_icon", filename);
			params.put("ask_name", ask_name);
			params.put("ask_sex", ask_sex);
			params.put("ask_tags", ask_tags);
			params.put("ask_birthday", ask_birthday);
			System.out.println("addtask:" + Constants.API_URL + "/TaskAdd/addTask?"+params.toString());
			// The parameters travel in the POST body even though the URL ends in "?"; the handler
			// keeps the URL only in its own field.
			asyncHttpClient.post(this, Constants.API_URL + "/TaskAdd/addTask?", params,
					new MAsyncHttpResponseHandler(Constants.API_URL + "/TaskAdd/addTask?"));

		}
	}

	/**
	 * Handles replies for both the image upload and the release, showing the dialog when a request
	 * starts and closing it when the request finishes.
	 */
	class MAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

		
		/**
		 * 请求服务器的地址
		 */
		String url;

		public MAsyncHttpResponseHandler(String url) {
			this.url = url;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);

		}

		@Override
		public void onSuccess(String content) {
			Log.d("onSuccess", "请求成功" + content);
			if (content != null) {
				try {
					// Undoes HTML escaping before JSON parsing; for example, {&quot;a&quot;:1}
					// becomes {"a":1}. Because "&amp;" is replaced first, "&amp;quot;" ends up as
					// a plain quote.
					content = content.replaceAll("&amp;","&").replaceAll("&quot;", "\"");
					JSONObject jsonObj = new JSONObject(content);
					Log.d("onSuccess:" , content);
					// 判断是否成功
					if (jsonObj.optJSONObject("status").optInt("succeed") == 1) {
						if (flag.equals("image")) {
							JSONObject data = jsonObj.optJSONObject("data");
							// When the data has no "filename", the earlier value is kept.
							if (data.has("filename")) {
								filename = data.optString("filename");
							}
						} else if(flag.equals("submit")){
							// A successful release shows data.desc, opens MainActivity and closes
							// this screen.
							Toast.makeText(AddTaskActivity.this,jsonObj.optJSONObject("data").optString("desc"), Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(AddTaskActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}

					} else {
						// A failed status shows status.error_desc and returns before
						// super.onSuccess is called.
						Toast.makeText(AddTaskActivity.this,
								jsonObj.optJSONObject("status").optString("error_desc"), Toast.LENGTH_SHORT).show();
						return;
					}

				} catch (Exception e) {

				}
			}
			// Reached after either success branch, or after any exception in parsing, which the
			// catch block ignores.
			super.onSuccess(content);
		}

		@Override
		public void onStart() {
			Log.d("onStart", "开始请求");

			super.onStart();
			// Together with onFinish, this shows the dialog for the whole length of each request.
			dialog.show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			dialog.dismiss();
		}

		@Override
		public void onFailure(int statusCode, Throwable error, String content) {
			// Only calls super, so no failure message is shown to the user.
			super.onFailure(statusCode, error, content);
		}

	}

	/**
	 * Nothing is done when scaling starts.
	 */
	@Override
	public void onImgZoomStart() {
		
	}
	@Override
	public void onImgZoomSuccess(String newPath) {
		 // Shows the scaled image and then uploads it as a multipart "path" file.
		 imagePathUpload = newPath;
		 BitmapFactory.Options opts=new BitmapFactory.Options(); 
         opts.outWidth=150; 
         opts.outWidth=150; 
         
         try {
        	 // Set before posting so that a successful reply stores the returned file name.
        	 flag = "image";
        	File file = new File(imagePathUpload);
			iv_task_photo.setImageBitmap(BitmapFactory.decodeFile(newPath, opts));
			RequestParams params = new RequestParams();
			params.put("path", file);
			System.out.println(Constants.API_URL + "/Img/index?"+params.toString());
			// Any exception here, including a missing file reported by params.put, is caught and
			// ignored, so no upload takes place.
			asyncHttpClient.post(this,Constants.API_URL + "/Img/index?", params, new MAsyncHttpResponseHandler(Constants.API_URL + "/Img/index?"));
			
		} catch (Exception e) {
		}
         
	}
	/**
	 * A failed scale leaves the preview and filename unchanged.
	 */
	@Override
	public void onImgZoomFail() {
		
	}

}
