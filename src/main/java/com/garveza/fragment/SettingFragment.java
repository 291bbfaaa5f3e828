/*
 * Builds the general settings screen: a phone number read from sp, a toggle whose state is saved
 * under "yao", and a seek bar whose value is saved under "def" and mapped into a stepped value
 * under "abc". Four rows open a usage sub-screen, a second sub-screen, an update download through
 * DownUpdate, or a market page. initView inflates the layout and wires the rows. initData loads
 * saved values before attaching listeners, so restoring state writes nothing back. The static
 * helpers check for an installed package and launch a market details intent.
 */
package com.garveza.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garveza.internet.DownUpdate;
import com.garveza.sub_fragment.SettingSubFragment;
import com.garveza.sub_fragment.SettingSubFragment2;
import com.garveza.two.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends BaseFragment implements View.OnClickListener{
	@ViewInject(R.id.ll_set_03)
	private LinearLayout ll_set_03;
	@ViewInject(R.id.ll_set_04)
	private LinearLayout ll_set_04;
	@ViewInject(R.id.ll_set_05)
	private LinearLayout ll_set_05;
	@ViewInject(R.id.ll_set_06)
	private LinearLayout ll_set_06;
	@ViewInject(R.id.tv_set_phone)
	private TextView tv_set_phone;
	@ViewInject(R.id.mTogBtn)
	private ToggleButton mTogBtn;
	@ViewInject(R.id.mySeekBar)
	private SeekBar mySeekBar;
	@ViewInject(R.id.myTextView)
	private TextView myTextView;
	@Override
	public void onClick(View v) {
		// Dispatches by the clicked view's id; only the four rows registered in initView reach
		// here, and any other id passes through without action.
		switch (v.getId()) {
		case R.id.ll_set_03://使用说明
			startFragment(new SettingSubFragment());
			break;
		case R.id.ll_set_04:
			startFragment(new SettingSubFragment2());
			break;
		case R.id.ll_set_05://版本更新
			// Each tap makes a new DownUpdate, which shows its own progress dialog and starts a
			// background download.
			new DownUpdate(mContext).showdownload();
			break;
		case R.id.ll_set_06://打开应用市场详情页
			 openAppMarket();
			break;
		}
	}
	@Override
	public View initView() {
		View view=View.inflate(mContext, R.layout.fragment_setting, null);
		ViewUtils.inject(this, view);
		// iv_back, tv_head and iv_refresh are not declared here, so they come from BaseFragment;
		// as a top-level screen it hides back and refresh.
		iv_back.setVisibility(View.GONE);
		tv_head.setText("通用设置");
		iv_refresh.setVisibility(View.GONE);
		ll_set_03.setOnClickListener(this);
		ll_set_04.setOnClickListener(this);
		ll_set_05.setOnClickListener(this);
		ll_set_06.setOnClickListener(this);
		return view;
	}

	@Override
	public void initData() {
		// A missing "phoneNumbers" entry gives null, which leaves the label without text.
		String phoneNumber = sp.getString("phoneNumbers",null);
		tv_set_phone.setText(phoneNumber);
		
		if(sp.getBoolean("yao",false)){
			 mTogBtn.setChecked(true);
		}else{
			mTogBtn.setChecked(false);
		}
		
		// Attached after setChecked so the restored state does not trigger a write; from here each
		// user toggle stores the new state at once with commit.
		mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					sp.edit().putBoolean("yao", true).commit();
				}else{
					sp.edit().putBoolean("yao", false).commit();
				}
			}
		});
		
		
		// -1 marks a value never saved, and then the bar starts at 30. Because the listener is
		// attached afterwards, this restore writes neither "def" nor "abc", so "abc" stays unset
		// until the bar first changes.
		int defValue = sp.getInt("def", -1);
		if(defValue!=-1){
			mySeekBar.setProgress(defValue);
			myTextView.setText("摇一摇灵敏度: " + defValue);
		}else{
			mySeekBar.setProgress(30);
			myTextView.setText("摇一摇灵敏度: " + 30);
		}
		mySeekBar.setOnSeekBarChangeListener(seekListener);
	}
	private SeekBar.OnSeekBarChangeListener seekListener=	new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

			
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Each change, from the user or from code, saves the raw value under "def" and a
			// stepped value under "abc" that drops by one per band of ten. For example 0–9 gives
			// 19, 35 gives 16 and 90–100 gives 10, so higher progress stores a smaller number; a
			// value above 100 stores no "abc".
			myTextView.setText("摇一摇灵敏度: " + progress);
			sp.edit().putInt("def", progress).commit();
			if(progress<10){ 
				sp.edit().putInt("abc", 19).commit();
			}else if(progress<20){
				sp.edit().putInt("abc", 18).commit();
			}else if(progress<30){
				sp.edit().putInt("abc", 17).commit();
			}else if(progress<40){
				sp.edit().putInt("abc", 16).commit();
			}else if(progress<50){
				sp.edit().putInt("abc", 15).commit();
			}else if(progress<60){
				sp.edit().putInt("abc", 14).commit();
			}else if(progress<70){
				sp.edit().putInt("abc", 13).commit();
			}else if(progress<80){
				sp.edit().putInt("abc", 12).commit();
			}else if(progress<90){
				sp.edit().putInt("abc", 11).commit();
			}else if(progress<=100){
				sp.edit().putInt("abc", 10).commit();
			}
		}
	};
	//有应用市场则打开市场详情页，否则用浏览器打开下载页
	private void openAppMarket() {
		  // Prefers the details page inside one specific market app when that package is
		  // installed; otherwise it opens a web page through whatever handles ACTION_VIEW.
		  if(isAvailable(mContext,"com.tencent.android.qqdownloader")){  
			  launchAppDetail(mContext, "com.garveza.two", "com.tencent.android.qqdownloader");
		   }else{
		Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.garveza.two");  
		   Intent it   =   new   Intent(Intent.ACTION_VIEW, uri); 
			  startActivity(it); 
			} 
	}
	/**
	 * Fires a market details intent for appPkg, restricted to marketPkg when one is given; an
	 * empty appPkg does nothing, and any failure, such as no matching activity, is printed and
	 * swallowed.
	 */
	public static void launchAppDetail(Context context,String appPkg, String marketPkg)   
	  {   
	      try {   
	          if (TextUtils.isEmpty(appPkg)) return;   
	  
	          Uri uri = Uri.parse("market://details?id=" + appPkg);   
	          Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
	          if (!TextUtils.isEmpty(marketPkg))   
	              intent.setPackage(marketPkg);   
	  
	          // NEW_TASK lets the launch work from a Context that is not an Activity.
	          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
	          context.startActivity(intent);   
	      } catch (Exception e) {   
	          e.printStackTrace();   
	      }   
	  }   
	//判断是否安装了指定包名的应用
	public static boolean isAvailable(Context context,String packageName){   
		 
	 final PackageManager packageManager = context.getPackageManager();//获取packagemanager   
	 // Flag 0 asks only for basic package info; the names are copied into a list and searched, and
	 // a null list gives false.
	 final List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);  
	 List<String> pName = new ArrayList<String>();//用于存储所有已安装程序的包名   
	             //从pinfo中将包名字逐一取出，压入pName list中   
	 if(pinfo != null){   
	  for(int i = 0; i < pinfo.size(); i++){   
	  String pn = pinfo.get(i).packageName;   
	  pName.add(pn);   
	  }   
	 }   
	 return pName.contains(packageName);//判断pName中是否有目标程序的包名，有TRUE，没有FALSE   
	}   
}
