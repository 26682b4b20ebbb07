/*
 * Shows a text passed in the starting intent either read-only or for editing, and on confirm hands
 * the edited text back to the caller as the "content" result extra. The "tag" extra picks the mode
 * in onCreate. "0" hides the counter and the confirm button and blocks focus. "1" attaches the
 * watcher that keeps the character counter and its colour current against a 250-character limit.
 */
package com.norvotor.reward;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvotor.base.BaseActivity;

public class InputActivity extends BaseActivity{
	private RelativeLayout rl_top;
	private EditText et_input;
	private TextView tv_count;
	private Button btn_confirm;
	private TextView tv_title;
	
	/**
	 * Text received in the "content" extra; it fills the edit box and gives the first counter
	 * reading.
	 */
	private String content = "";
	private String tag = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input);
		et_input = (EditText) findViewById(R.id.et_input);
		tv_count = (TextView) findViewById(R.id.tv_count);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		rl_top = (RelativeLayout) findViewById(R.id.rl_top);
		tv_title = (TextView) findViewById(R.id.tv_title);
		content = getIntent().getStringExtra("content");
		et_input.setText(content);
		
		tag = getIntent().getStringExtra("tag");
		// A tag other than "0" or "1" keeps the default layout but attaches no watcher, so the
		// counter never updates.
		if(tag.equals("0")){
			tv_count.setVisibility(View.GONE);
			et_input.setFocusable(false);
			btn_confirm.setVisibility(View.GONE);
			
			tv_title.setText("查看内容");
		}else if(tag.equals("1")){
			// The watcher fires only on later edits, so the first count is taken here from the
			// incoming text.
			tv_count.setText("您输入了" + content.length() + "个字符");
			et_input.addTextChangedListener(mTextWatcher);
		}
	}
	
	/**
     * 编辑框的内容改变的监听器
     */
	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;//当前的文本  
	    private int editStart;//光标开始位置  
	    private int editEnd;//光标结束位置  
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = et_input.getSelectionStart();//保存光标位置 
			editEnd = et_input.getSelectionEnd();//保存光标位置 
			// Counts come from temp, the full text captured in onTextChanged. For example, 260
			// characters turn the counter red and report 10 over the limit.
			if ((temp.length()) > 250) {
				tv_count.setTextColor(getResources().getColor(R.color.Red));
				tv_count.setText("您输入了" + temp.length() + "个字符,已超出"+ (temp.length() - 250) + "个字!");
			} else {
				tv_count.setTextColor(getResources().getColor(R.color.Black));
				tv_count.setText("您输入了" + temp.length() + "个字符");
			}
		}
	};

	public void onConfirm(View v){
		// Over-limit text is refused with no message: the activity stays open and no result is
		// set, matching the red warning from the watcher.
		if(et_input.getText().toString().length() > 250){
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("content", et_input.getText().toString());
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
}
