/*
 * Entry screen that keeps one phone number in the private "data" preferences and then hands off to
 * MainActivity; once a number is stored, later launches skip the form entirely. openMain finishes
 * this activity, so Back from the main screen does not return here.
 */
package com.garveza.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garveza.two.R;
import com.garveza.utils.ToastUtils;

public class LoginActivity extends Activity {

	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("data", Context.MODE_PRIVATE);
		// 已登录过直接进入主界面
		if (sp.getString("phoneNumbers", null) != null) {
			openMain();
			return;
		}
		setContentView(R.layout.activity_login);
		final EditText et_phone = (EditText) findViewById(R.id.et_phone);
		findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = et_phone.getText().toString().trim();
				// Exactly eleven ASCII digits after trimming: "13800138000" passes, while
				// "1380013800" or "138 0013 8000" is refused.
				if (!phone.matches("[0-9]{11}")) {
					ToastUtils.show(LoginActivity.this, "请输入正确手机号");
					return;
				}
				sp.edit().putString("phoneNumbers", phone).commit();
				openMain();
			}
		});
	}

	private void openMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
