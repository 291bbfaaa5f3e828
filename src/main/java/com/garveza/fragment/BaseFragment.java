/*
 * Abstract base for the screens shown inside MainActivity. onCreateView fills the shared helpers:
 * Decode, the "data" SharedPreferences, UserInfoDao, the Bluetooth adapter, BleClientService, a
 * Handler and the animations. It also looks up the header and overlay dialog views in
 * MainActivity's layout, then calls the subclass's initView followed by initData, so both can use
 * those fields. The remaining methods swap the content fragment and move the setting and unlock
 * overlays between their busy, success and fail states. Success and fail states hide themselves
 * after 2 s through mHandler.
 */
package com.garveza.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garveza.activity.MainActivity;
import com.garveza.db.UserInfoDao;
import com.garveza.two.R;
import com.garveza.utils.BleClientService;
import com.garveza.utils.Decode;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment {

	// 抽象类子类必须实现
	public abstract View initView();// 初始化布局

	/**
	 * Called right after initView, so views bound there are already available.
	 */
	public abstract void initData();// 初始化数据

	/**
	 * Views in MainActivity's layout, shared by all fragments; a visibility change made by one
	 * fragment remains for the next.
	 */
	public ImageView iv_back, iv_refresh;
	public TextView tv_head;

	/**
	 * Shared by the unlock dialog spinner and the refresh icon, and driven with a linear
	 * interpolator.
	 */
	private Animation operatingAnim;// 旋转动画
	private Animation douDongAnim;// 抖动动画

	// dialog_open_lock
	public LinearLayout ll_dialog_lock;
	public ImageView iv_dialog_open_lock_xuanzhuan;
	public TextView tv_dialog_open_lock_quxiao;
	public TextView tv_dialog_open_lock_zhuangtai;
	public ImageView iv_dialog_open_lock_imag;
	/**
	 * Background overlay shown beneath the dialogs; each hide path below also hides it.
	 */
	public LinearLayout pop_canvers;
	
	// dialog_change_user
	public LinearLayout ll_change_user;
	public EditText et_change_user_password;
	public TextView tv_change_user_ok, tv_change_user_no;

	// dialog_accredit_user
	public LinearLayout ll_dialog_accredit_user;
	public ImageView iv_dialog_accredit_erweima, iv_dialog_accredit_duanxin,
			iv_dialog_accredit_weixin, iv_dialog_accredit_qq,
			iv_dialog_accredit_fuzhi;
	public TextView tv_dialog_accredit_back, tv_dialog_accredit_time;

	// dialog_setting
	public LinearLayout ll_dialog_setting;
	public ImageView iv_dialog_setting_dian,
			iv_dialog_setting_image_zhuangtai;
	public TextView tv_dialog_setting_quxiao,
			tv_dialog_setting_wenzi_zhuangtai;
	/**
	 * The frame animation of iv_dialog_setting_dian's drawable; the cast requires that drawable to
	 * be an AnimationDrawable.
	 */
	private AnimationDrawable AniDraw;

	// el_dialog_del_key
	public LinearLayout ll_dialog_del_ok_no;
	public TextView tv_dialog_del_wenzi;
	public TextView tv_dialog_del_ok;
	public TextView tv_dialog_del_no;

	// dialog_open_lock_fail
	public LinearLayout ll_dialog_open_lock_fail;
	public TextView tv_dialog_open_lock_fail_tishi;

	/**
	 * Obtained through UserInfoDao.getInstance.
	 */
	public UserInfoDao db;
	/**
	 * The private "data" preferences file, which also holds the "phoneNumbers" and "idMa" keys
	 * used by AddFragment.
	 */
	public SharedPreferences sp;
	public Context mContext;
	public MainActivity mainActivity;

	public BluetoothAdapter mBluetoothAdapter;

	// 开锁辅助类
	public BleClientService mBLE;

	// 工具类
	public Decode utilsDecode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		// The host must be MainActivity, or this cast throws ClassCastException.
		mainActivity = (MainActivity) getActivity();
		utilsDecode = new Decode();
		sp = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
		db = UserInfoDao.getInstance(mContext);

		// 找布局控件
		iv_back = (ImageView) mainActivity.findViewById(R.id.iv_back);
		iv_refresh = (ImageView) mainActivity.findViewById(R.id.iv_refresh);
		tv_head = (TextView) mainActivity.findViewById(R.id.tv_head);

		ll_dialog_lock = (LinearLayout) mainActivity
				.findViewById(R.id.ll_dialog_lock);
		iv_dialog_open_lock_xuanzhuan = (ImageView) mainActivity
				.findViewById(R.id.iv_dialog_open_lock_xuanzhuan);
		tv_dialog_open_lock_quxiao = (TextView) mainActivity
				.findViewById(R.id.tv_dialog_open_lock_quxiao);
		tv_dialog_open_lock_zhuangtai = (TextView) mainActivity
				.findViewById(R.id.tv_dialog_open_lock_zhuangtai);
		iv_dialog_open_lock_imag = (ImageView) mainActivity
				.findViewById(R.id.iv_dialog_open_lock_imag);
		pop_canvers = (LinearLayout) mainActivity
				.findViewById(R.id.pop_canvers);
		
		ll_change_user = (LinearLayout) mainActivity
				.findViewById(R.id.ll_change_user);
		et_change_user_password = (EditText) mainActivity
				.findViewById(R.id.et_change_user_password);
		tv_change_user_ok = (TextView) mainActivity
				.findViewById(R.id.tv_change_user_ok);
		tv_change_user_no = (TextView) mainActivity
				.findViewById(R.id.tv_change_user_no);

		ll_dialog_accredit_user = (LinearLayout) mainActivity
				.findViewById(R.id.ll_dialog_accredit_user);
		iv_dialog_accredit_erweima = (ImageView) mainActivity
				.findViewById(R.id.iv_dialog_accredit_erweima);
		iv_dialog_accredit_duanxin = (ImageView) mainActivity
				.findViewById(R.id.iv_dialog_accredit_duanxin);
		iv_dialog_accredit_weixin = (ImageView) mainActivity
				.findViewById(R.id.iv_dialog_accredit_weixin);
		iv_dialog_accredit_qq = (ImageView) mainActivity
				.findViewById(R.id.iv_dialog_accredit_qq);
		iv_dialog_accredit_fuzhi = (ImageView) mainActivity
				.findViewById(R.id.iv_dialog_accredit_fuzhi);
		tv_dialog_accredit_back = (TextView) mainActivity
				.findViewById(R.id.tv_dialog_accredit_back);

		ll_dialog_setting = (LinearLayout) mainActivity
				.findViewById(R.id.ll_dialog_setting);
		iv_dialog_setting_dian = (ImageView) mainActivity
				.findViewById(R.id.iv_dialog_setting_dian);
		iv_dialog_setting_image_zhuangtai = (ImageView) mainActivity
				.findViewById(R.id.iv_dialog_setting_image_zhuangtai);
		tv_dialog_setting_quxiao = (TextView) mainActivity
				.findViewById(R.id.tv_dialog_setting_quxiao);
		tv_dialog_setting_wenzi_zhuangtai = (TextView) mainActivity
				.findViewById(R.id.tv_dialog_setting_wenzi_zhuangtai);

		ll_dialog_del_ok_no = (LinearLayout) mainActivity
				.findViewById(R.id.ll_dialog_del_ok_no);
		tv_dialog_del_wenzi = (TextView) mainActivity
				.findViewById(R.id.tv_dialog_del_wenzi);
		tv_dialog_del_ok = (TextView) mainActivity
				.findViewById(R.id.tv_dialog_del_ok);
		tv_dialog_del_no = (TextView) mainActivity
				.findViewById(R.id.tv_dialog_del_no);

		ll_dialog_open_lock_fail = (LinearLayout) mainActivity
				.findViewById(R.id.ll_dialog_open_lock_fail);
		tv_dialog_open_lock_fail_tishi = (TextView) mainActivity
				.findViewById(R.id.tv_dialog_open_lock_fail_tishi);

		// 点击退出Fragment
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeKeyboard();
				// Pops the back stack, which returns only to fragments added with startFragment;
				// startFragment1 adds no entry.
				getFragmentManager().popBackStack();

			}
		});

		// 获取蓝牙适配器
		final BluetoothManager mBluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// Kept for subclasses; this class does not use the adapter itself.
		mBluetoothAdapter = mBluetoothManager.getAdapter();

		// 开锁辅助类
		mBLE = new BleClientService(mContext);
		// Created on the main thread, so the delayed hides below run on the UI thread.
		mHandler = new Handler();

		//旋转动画
		operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.xuanzhuan);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		//抖动动画
		douDongAnim = AnimationUtils.loadAnimation(mContext, R.anim.doudong);
		LinearInterpolator lins = new LinearInterpolator();
		douDongAnim.setInterpolator(lins);
		//setting窗口的动画
		AniDraw=(AnimationDrawable) iv_dialog_setting_dian.getDrawable();
		// Recreated empty on every onCreateView.
		listBlueNames = new ArrayList<String>();

		// The order matters: shared fields first, then initView, then initData.
		View view = initView();
		initData();// 初始化数据
		return view;

	}

	/**
	 * 替换显示的Fragment并加入回退栈(返回键可回到栈中的前一个Fragment)
	 * 
	 * @param fragment -- 要显示的Fragment
	 */
	public void startFragment(BaseFragment fragment) {
		// 1.得到Fragment管理器
		FragmentManager fm = mainActivity.getSupportFragmentManager();
		// 2.得到事物
		FragmentTransaction ft = fm.beginTransaction();
		// 3.替换
		ft.replace(R.id.layout_content, fragment);
		// 4.Fragment---栈
		ft.addToBackStack(null);

		// 5.提交事物
		ft.commit();
	}

	/**
	 * 替换显示的Fragment,不加入回退栈
	 * 
	 * @param fragment -- 要显示的Fragment
	 */
	public void startFragment1(BaseFragment fragment) {
		// 1.得到Fragment管理器
		FragmentManager fm = mainActivity.getSupportFragmentManager();
		// 2.得到事物
		FragmentTransaction ft = fm.beginTransaction();
		// 3.替换
		ft.replace(R.id.layout_content, fragment);

		// 4.提交事物
		ft.commit();
	}

	//开启setting窗口
	public void startSetting(){
		// Busy state of the setting dialog: the animated dot and cancel are shown, and the result
		// icon and text are hidden.
		ll_dialog_setting.setVisibility(View.VISIBLE);
		iv_dialog_setting_dian.setVisibility(View.VISIBLE);
		tv_dialog_setting_quxiao.setVisibility(View.VISIBLE);
		
		AniDraw.start();
		
		iv_dialog_setting_image_zhuangtai.setVisibility(View.GONE);
		tv_dialog_setting_wenzi_zhuangtai.setVisibility(View.GONE);
		//显示正在设置的背景
		pop_canvers.setVisibility(View.VISIBLE);
	}
	
	//设置成功状态
	public void stopSettingSuccess(String text){
		//不可点
		iv_dialog_setting_dian.setVisibility(View.GONE);
		// The dot and cancel are hidden so the result state cannot be cancelled.
		tv_dialog_setting_quxiao.setVisibility(View.GONE);
		
		AniDraw.stop();
		
		iv_dialog_setting_image_zhuangtai.setVisibility(View.VISIBLE);
		iv_dialog_setting_image_zhuangtai.setBackgroundResource(R.drawable.pop_success);
		tv_dialog_setting_wenzi_zhuangtai.setVisibility(View.VISIBLE);
		tv_dialog_setting_wenzi_zhuangtai.setText(text);
		
		// After 2000 ms the overlay and the dialog are hidden together.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pop_canvers.setVisibility(View.GONE);
				ll_dialog_setting.setVisibility(View.GONE);
			}
		}, 2000);
	}
	//设置失败状态
	public void stopSettingFail(String text){
		//不可点
		iv_dialog_setting_dian.setVisibility(View.GONE);
		tv_dialog_setting_quxiao.setVisibility(View.GONE);
		
		AniDraw.stop();
		
		iv_dialog_setting_image_zhuangtai.setVisibility(View.VISIBLE);
		// Same as the success state except for the fail icon.
		iv_dialog_setting_image_zhuangtai.setBackgroundResource(R.drawable.pop_fail);
		tv_dialog_setting_wenzi_zhuangtai.setVisibility(View.VISIBLE);
		tv_dialog_setting_wenzi_zhuangtai.setText(text);
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pop_canvers.setVisibility(View.GONE);
				ll_dialog_setting.setVisibility(View.GONE);
			}
		}, 2000);
	}
	
	//开启开锁窗口
	public void startOpenLock(){
		//显示正在开锁的背景
		pop_canvers.setVisibility(View.VISIBLE);
		ll_dialog_lock.setVisibility(View.VISIBLE);
		
		// Animation loading is not checked elsewhere, so each use here is guarded against null.
		if(operatingAnim != null){
			iv_dialog_open_lock_xuanzhuan.startAnimation(operatingAnim);
		}
		// Resets the text left by a previous stopOpenLockSuccess.
		tv_dialog_open_lock_zhuangtai.setText("正在开锁...");
		tv_dialog_open_lock_quxiao.setVisibility(View.VISIBLE);
		iv_dialog_open_lock_imag.setVisibility(View.GONE);
	}
	
	//开锁完成成功状态
	public void stopOpenLockSuccess(String text){
		if(operatingAnim != null){
			iv_dialog_open_lock_xuanzhuan.clearAnimation();
		}
		tv_dialog_open_lock_zhuangtai.setText(text);
		tv_dialog_open_lock_quxiao.setVisibility(View.GONE);
		// The result image replaces the cancel button until the delayed hide runs.
		iv_dialog_open_lock_imag.setVisibility(View.VISIBLE);
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pop_canvers.setVisibility(View.GONE);
				ll_dialog_lock.setVisibility(View.GONE);
			}
		}, 2000);
	}
	
	//开锁失败状态
	public void stopOpenLockFail(String text){
		if(operatingAnim != null){
			iv_dialog_open_lock_xuanzhuan.clearAnimation();
		}
		// The lock dialog is swapped for the fail dialog at once, and pop_canvers stays visible
		// until the 2 s hide.
		ll_dialog_lock.setVisibility(View.GONE);
		ll_dialog_open_lock_fail.setVisibility(View.VISIBLE);
		tv_dialog_open_lock_fail_tishi.setText(text);
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pop_canvers.setVisibility(View.GONE);
				ll_dialog_open_lock_fail.setVisibility(View.GONE);
			}
		}, 2000);
	}
	
	//开启动画
	public void startRefresh(){
		if(operatingAnim != null){
			// Uses the same Animation instance as the unlock spinner.
			iv_refresh.startAnimation(operatingAnim);
		}
	}
	
	//停止动画
	public void stopRefresh(){
		if(operatingAnim != null){
			iv_refresh.clearAnimation();
		}
	}
	
	//开启抖动效果
	public void startDouDong(View view){
		if(douDongAnim != null){
			// view is any caller-supplied view; stopDouDong clears whatever animation it has.
			view.startAnimation(douDongAnim);
		}
	}
	
	//停止抖动效果
	public void stopDouDong(View view){
		if(douDongAnim != null){
			view.clearAnimation();
		}
	}
	
	public void quXiao(){
		// Cancels the setting dialog immediately, with no result state and no delay.
		AniDraw.stop();
		pop_canvers.setVisibility(View.GONE);
		ll_dialog_setting.setVisibility(View.GONE);
	}
	
	public void quXiaoOpenLock(){
		// Closes the unlock dialog immediately, without the 2 s result state.
		if(operatingAnim != null){
			iv_dialog_open_lock_xuanzhuan.clearAnimation();
		}
		
		pop_canvers.setVisibility(View.GONE);
		ll_dialog_lock.setVisibility(View.GONE);
	}
	
	/**
	 * 关闭软键盘的方法
	 */
	public void closeKeyboard() {
		// MainActivity.class 为当前的Activity
		View view = mainActivity.getWindow().peekDecorView();
		// peekDecorView returns null before the window has a decor view; in that case no keyboard
		// is hidden.
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) mainActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);

		}
	}

	/**
	 * Set in onCreateView, so it is null before the view has been created.
	 */
	private Handler mHandler;
	/**
	 * Empty list made in onCreateView; this class never fills it.
	 */
	public ArrayList<String> listBlueNames;
	

}
