/*
 * Password recovery form with phone, verification code and two password fields. Tapping the submit
 * button checks the inputs in a fixed order and shows a message for the first problem found.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.util.Utils;

public class FindPasswordActivity extends Activity implements View.OnClickListener
{

	// back:返回
	// get_code：获取验证码按钮
	// sign:注册按钮
	private ImageView back;
	private EditText phone, check_code, userpassword, userpassword2;
	private TextView get_code;
	private RelativeLayout sign;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findpassword);
		back = (ImageView) findViewById(R.id.back);
		phone = (EditText) findViewById(R.id.phone);
		check_code = (EditText) findViewById(R.id.check_code);

		userpassword = (EditText) findViewById(R.id.userpassword);
		userpassword2 = (EditText) findViewById(R.id.userpassword2);
		get_code = (TextView) findViewById(R.id.get_code);
		sign = (RelativeLayout) findViewById(R.id.sign);

		get_code.setOnClickListener(this);
		sign.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.get_code:
			break;
		// Checks run in order: phone, password, confirmation, code, then match. Each failure shows
		// its message and returns, so one tap shows at most one message.
		case R.id.sign:
			// 注册
			if (TextUtils.isEmpty(phone.getText().toString().trim()))
			{
				Utils.displayMsg(this, "手机号不能为空");
				return;
			}

			if (TextUtils.isEmpty(userpassword.getText().toString().trim()))
			{
				Utils.displayMsg(this, "密码不能为空");
				return;
			}

			if (TextUtils.isEmpty(userpassword2.getText().toString().trim()))
			{
				Utils.displayMsg(this, "确认密码不能为空");
				return;
			}

			if (TextUtils.isEmpty(check_code.getText().toString().trim()))
			{
				Utils.displayMsg(this, "验证码不能为空");
				return;
			}
			// Both entries are trimmed before comparing, so surrounding spaces alone never cause a
			// mismatch.
			if (!userpassword.getText().toString().trim()
					.equals(userpassword2.getText().toString().trim()))
			{
				Utils.displayMsg(this, "两次输入的密码不一致");
				return;
			}
			break;
		case R.id.back:
			finish();
			break;
		}
	}

}
