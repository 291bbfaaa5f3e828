/*
 * Shows the management menu for one stored key, identified by the blueName and position arguments.
 * initData reads both from the arguments and shows the saved nickname, and each menu row opens a
 * sub-screen carrying those same arguments. The delete button shows a confirm overlay from
 * BaseFragment. Confirming removes the key's entry in db, its blueName-prefixed entries in sp and,
 * when it matches, the saved "position", then pops back to the previous screen.
 */
package com.garveza.sub_fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garveza.Three_fragment.AccreditBleThreeFragment;
import com.garveza.Three_fragment.AccreditUserThreeFragment;
import com.garveza.Three_fragment.LockSettingThree_fragment;
import com.garveza.Three_fragment.NameThreeFragment;
import com.garveza.Three_fragment.PasswordThreeFragment;
import com.garveza.Three_fragment.UserThreeFragment;
import com.garveza.fragment.BaseFragment;
import com.garveza.two.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class LockSubFragment1 extends BaseFragment implements View.OnClickListener{

	@ViewInject(R.id.ll_control_key1_1)
	private LinearLayout ll_control_key1_1;
	@ViewInject(R.id.ll_control_key2_1)
	private LinearLayout ll_control_key2_1;
	@ViewInject(R.id.ll_control_key3_1)
	private LinearLayout ll_control_key3_1;
	@ViewInject(R.id.ll_control_key4_1)
	private LinearLayout ll_control_key4_1;
	@ViewInject(R.id.ll_control_key5_1)
	private LinearLayout ll_control_key5_1;
	@ViewInject(R.id.ll_control_key6_1)
	private LinearLayout ll_control_key6_1;
	@ViewInject(R.id.tv_control_btn)
	private TextView tv_control_btn;
	@ViewInject(R.id.tv_name1)
	private TextView tv_name1;
	/**
	 * Set in initData from the arguments and used by every click, so the clicks rely on initData
	 * having run.
	 */
	private String blueName;
	private int position;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Confirmed delete: hides the overlay first, then clears the records before leaving the
		// screen.
		case R.id.tv_dialog_del_ok://确定删除
			ll_dialog_del_ok_no.setVisibility(View.GONE);
			pop_canvers.setVisibility(View.GONE);
			List<String> listBlueName = db.query();//得到所有已存在数据库的mac名 
			
			// position indexes the list returned by db.query, so it must still line up with that
			// list's order; an out-of-range position throws here before anything is removed.
			String blueDaiMa=listBlueName.get(position);//得到指令，（用来删除掉对应mac的指令）
			db.delete(blueDaiMa);//删除指令
			db.deleteAll(blueName);//删除昵称
			db.updateId(blueName, 1);//更新对应的id
			sp.edit().remove(blueName+"mac").commit();//删除对应的对应的mac地址
			sp.edit().remove(blueName+"name").commit();//删除对应mac地址的昵称
			sp.edit().remove(blueName+"first").commit();
			
			// -1 is the default when nothing is saved and never equals a valid list index, so in
			// that case nothing is removed.
			int position2 = sp.getInt("position", -1);//获取上次初始化的mac对应的positionDel
			if(position2==position){//如果等于删除的mac地址，删除mac所对应的position，这样就不会去初始化了
				sp.edit().remove("position").commit();
			}
			// Pops this screen off the back stack, since the key it showed no longer exists.
			getFragmentManager().popBackStack();//返回
			
			
			break;
		case R.id.tv_dialog_del_no://打开了弹窗，不删除
			ll_dialog_del_ok_no.setVisibility(View.GONE);
			pop_canvers.setVisibility(View.GONE);
			
			break;
		// The nickname screen gets only blueName; the other five rows also pass position.
		case R.id.ll_control_key1_1://昵称，是本地存储的
			NameThreeFragment nameThreeFragment=new NameThreeFragment();
			
			Bundle bundle1=new Bundle();
			bundle1.putString("blueName", blueName);
			nameThreeFragment.setArguments(bundle1);
			startFragment(nameThreeFragment);
			break;
		case R.id.ll_control_key2_1://密码
			PasswordThreeFragment passwordThreeFragment = new PasswordThreeFragment();
			
			Bundle bundle2=new Bundle();
			bundle2.putString("blueName", blueName);
			bundle2.putInt("position", position);
			passwordThreeFragment.setArguments(bundle2);
			startFragment(passwordThreeFragment);
			break;
		case R.id.ll_control_key3_1://授权服务器用户
			AccreditUserThreeFragment accreditUserThreeFragment = new AccreditUserThreeFragment();
			
			Bundle bundle3=new Bundle();
			bundle3.putString("blueName", blueName);
			bundle3.putInt("position", position);
			accreditUserThreeFragment.setArguments(bundle3);
			startFragment(accreditUserThreeFragment);
			break;
		case R.id.ll_control_key4_1://授权蓝牙用户
			
			AccreditBleThreeFragment accreditBleThreeFragment = new AccreditBleThreeFragment();
			
			Bundle bundle4=new Bundle();
			bundle4.putString("blueName", blueName);
			bundle4.putInt("position", position);
			accreditBleThreeFragment.setArguments(bundle4);
			startFragment(accreditBleThreeFragment);
			break;
		case R.id.ll_control_key5_1://锁具调试
			
			LockSettingThree_fragment lockSettingThree_fragment = new LockSettingThree_fragment();
			
			Bundle bundle5=new Bundle();
			bundle5.putString("blueName", blueName);
			bundle5.putInt("position", position);
			lockSettingThree_fragment.setArguments(bundle5);
			startFragment(lockSettingThree_fragment);
			
			break;
		case R.id.ll_control_key6_1://用户管理
			UserThreeFragment userThreeFragment = new UserThreeFragment();
			
			Bundle bundle6=new Bundle();
			bundle6.putString("blueName", blueName);
			bundle6.putInt("position", position);
			userThreeFragment.setArguments(bundle6);
			startFragment(userThreeFragment);
			break;
		case R.id.tv_control_btn://删钥匙
			// Only shows the overlay and sets its message; removal waits for the confirm button.
			ll_dialog_del_ok_no.setVisibility(View.VISIBLE);
			pop_canvers.setVisibility(View.VISIBLE);
			tv_dialog_del_wenzi.setText("确定要删除本钥匙?");

			
			break;
			
		}
	}
	
	@Override
	public View initView() {
		View view = View.inflate(mContext, R.layout.fragment_sub1_lock, null);
		ViewUtils.inject(this, view);
		
		iv_back.setVisibility(View.VISIBLE);
		iv_refresh.setVisibility(View.GONE);
		tv_head.setText("钥匙管理");
		ll_control_key1_1.setOnClickListener(this);
		ll_control_key2_1.setOnClickListener(this);
		ll_control_key3_1.setOnClickListener(this);
		ll_control_key4_1.setOnClickListener(this);
		ll_control_key5_1.setOnClickListener(this);
		ll_control_key6_1.setOnClickListener(this);
		tv_control_btn.setOnClickListener(this);
		
		// The confirm and cancel buttons belong to BaseFragment's overlay and are routed to this
		// onClick, which is why their ids appear in the switch.
		tv_dialog_del_ok.setOnClickListener(this);
		tv_dialog_del_no.setOnClickListener(this);
		
		
		return view;
	}

	@Override
	public void initData() {
		// getArguments must be non-null and carry blueName; a missing position reads as 0.
		Bundle bundle = getArguments();
		blueName = bundle.getString("blueName");
		position=bundle.getInt("position");
		/***昵称*/
		String name = sp.getString(blueName+"name", null);
		if(name!=null){
			tv_name1.setText(name);
		}
		
	}


}
