/*
 * Shows details for one stored key chosen by blueName and position: its nickname, a start and stop
 * time and a total count sliced from the key's string entry in db, and a remaining count looked up
 * in sp. Only the nickname row and a delete button are interactive. Delete confirms through
 * BaseFragment's overlay, then removes the entry from db, the blueName-prefixed sp entries and the
 * matching saved "position", and returns.
 */
package com.garveza.sub_fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garveza.Three_fragment.NameThreeFragment;
import com.garveza.fragment.BaseFragment;
import com.garveza.two.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class LockSubFragment2 extends BaseFragment implements View.OnClickListener {

	@ViewInject(R.id.ll_control_key1_2)
	private LinearLayout ll_control_key1_2;
	@ViewInject(R.id.tv_start_time)
	private TextView tv_start_time;
	@ViewInject(R.id.tv_stop_time)
	private TextView tv_stop_time;
	@ViewInject(R.id.tv_Total_number)
	private TextView tv_Total_number;
	@ViewInject(R.id.tv_Remaining_number)
	private TextView tv_Remaining_number;
	@ViewInject(R.id.tv_name2)
	private TextView tv_name2;
	@ViewInject(R.id.tv_control_btn2)
	private TextView tv_control_btn2;
	private String blueName;
	private int position;
	/**
	 * Loaded from db.query in initData; each field read indexes into it by position.
	 */
	private List<String> listBlueInstructions;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_dialog_del_ok:// 确定删除
			ll_dialog_del_ok_no.setVisibility(View.GONE);
			pop_canvers.setVisibility(View.GONE);
			List<String> listBlueName = db.query();// 得到所有已存在数据库的mac名

			// Rereads db.query instead of the cached list, so the entry removed is the one at
			// position in the current order.
			String blueDaiMa = listBlueName.get(position);// 得到指令，（用来删除掉对应mac的指令）
			db.delete(blueDaiMa);// 删除指令
			sp.edit().remove(blueName + "mac").commit();// 删除对应的对应的mac地址
			sp.edit().remove(blueName+"name").commit();//删除对应mac地址的昵称
			sp.edit().remove(blueName + "first").commit();

			int position2 = sp.getInt("position", -1);// 获取上次初始化的mac对应的positionDel;
			if (position2 == position) {// 如果等于删除的mac地址，删除mac所对应的position，这样就不会去初始化了
				sp.edit().remove("position").commit();
			}
			getFragmentManager().popBackStack();// 返回

			break;
		case R.id.tv_dialog_del_no:// 打开了弹窗，不删除
			ll_dialog_del_ok_no.setVisibility(View.GONE);
			pop_canvers.setVisibility(View.GONE);
			break;
		case R.id.ll_control_key1_2:// 昵称，是本地存储的
			NameThreeFragment nameThreeFragment = new NameThreeFragment();
			Bundle bundle1 = new Bundle();
			bundle1.putString("blueName", blueName);
			nameThreeFragment.setArguments(bundle1);
			startFragment(nameThreeFragment);
			break;
		case R.id.tv_control_btn2:// 删钥匙
			ll_dialog_del_ok_no.setVisibility(View.VISIBLE);
			pop_canvers.setVisibility(View.VISIBLE);
			tv_dialog_del_wenzi.setText("确定要删除本钥匙?");

			break;

		}

	}

	@Override
	public View initView() {
		View view = View.inflate(mContext, R.layout.fragment_sub2_lock, null);
		ViewUtils.inject(this, view);

		iv_back.setVisibility(View.VISIBLE);
		iv_refresh.setVisibility(View.GONE);
		tv_head.setText("钥匙管理");
		ll_control_key1_2.setOnClickListener(this);

		tv_control_btn2.setOnClickListener(this);

		tv_dialog_del_ok.setOnClickListener(this);
		tv_dialog_del_no.setOnClickListener(this);

		return view;
	}

	@Override
	public void initData() {
		// Queried before the arguments are read; position then selects this key's string, which
		// must be at least 72 characters long for the slices below.
		listBlueInstructions = db.query();// 指令
		
		
		Bundle bundle = getArguments();
		blueName = bundle.getString("blueName");
		position = bundle.getInt("position");
		
		String name = sp.getString(blueName+"name", null);
		if(name!=null){
			tv_name2.setText(name);
		}

		// 开始时间，解析字符串
		String subStartTime = listBlueInstructions.get(position)
				.substring(40, 54);
		// Characters 40 to 53, fourteen in all, hold the start time; utilsDecode turns them into a
		// long and then into display text.
		long startTime = utilsDecode.getTimeWithString(subStartTime);
		String startTimes = utilsDecode.getCurrentTime(startTime);
		tv_start_time.setText("开始时间        " + startTimes);

		// 解析停止时间
		String subStopTime = listBlueInstructions.get(position)
				.substring(54, 68);
		// The next fourteen characters, 54 to 67, hold the stop time and are decoded the same way.
		long stopTime = utilsDecode.getTimeWithString(subStopTime);
		String stopTimes = utilsDecode.getCurrentTime(stopTime);
		tv_stop_time.setText("截止时间        " + stopTimes);

		// 解析总次数
		String sub = listBlueInstructions.get(position)
				.substring(68, 72);
		// 转成int型
		int ciShu = Integer.parseInt(sub);
		// Characters 68 to 71 are parsed as a decimal count, so "0025" shows 25; a non-digit there
		// throws NumberFormatException.
		tv_Total_number.setText("总共次数        " + ciShu + "次");

		// 剩余次数
		String idMa = listBlueInstructions.get(position)
				.substring(10, 18);
		// Characters 10 to 17 form a key prefix; the remaining count is stored under that prefix
		// plus "idMa", and 0 is shown when none is saved.
		int newCiShu = sp.getInt(idMa + "idMa", 0);
		tv_Remaining_number.setText("剩余次数        " + newCiShu + "次");

	}

}
