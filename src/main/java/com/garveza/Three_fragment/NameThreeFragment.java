/*
 * Lets the user rename a Bluetooth key. The name is kept in shared preferences under the BLE name
 * plus "name", filled into the field when the screen opens, and saved on confirm before returning
 * to the previous screen.
 */
package com.garveza.Three_fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garveza.fragment.BaseFragment;
import com.garveza.two.R;
import com.garveza.utils.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class NameThreeFragment extends BaseFragment implements View.OnClickListener{
	@ViewInject(R.id.et_name)
	private EditText et_name;
	@ViewInject(R.id.tv_xiugai_name)
	private TextView tv_xiugai_name;
	@ViewInject(R.id.tv_ble_name)
	private TextView tv_ble_name;
	private String blueName;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_xiugai_name:
			String content = et_name.getText().toString().trim();
			// After trim, input made only of spaces counts as empty, and nothing is saved.
			if (content == null || content.length() == 0) {
				ToastUtils.show(mainActivity,"名字不能为空");
				return;
			} else {
				// The same key is read in initData, so reopening the screen shows the saved name.
				sp.edit().putString(blueName+"name", content).commit();// 按照蓝牙的名字存储名字
			    closeKeyboard();//隐藏键盘
				getFragmentManager().popBackStack();
			}
			
			break;
		default:
			break;
		}
	}

	@Override
	public View initView() {
		View view=View.inflate(mContext, R.layout.fragment_three_name, null);
		ViewUtils.inject(this, view);
        iv_back.setVisibility(View.VISIBLE);
		iv_refresh.setVisibility(View.GONE);
		tv_head.setText("修改钥匙名称");
		tv_xiugai_name.setOnClickListener(this);
		return view;
	}
	@Override
	public void initData() {
		// blueName has to be set here before any preference key is built from it.
		blueName = getArguments().getString("blueName");//获取蓝牙name
		// 拿到名字
		String content = sp.getString(blueName+"name", null);
		if (content != null) {
			et_name.setText(content);
		}
		tv_ble_name.setText("BLE:  "+blueName);
	}

}
