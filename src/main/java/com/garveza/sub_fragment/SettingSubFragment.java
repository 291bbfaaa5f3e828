/*
 * Static usage-instructions screen: it inflates its layout, shows the back button, hides refresh
 * and sets the title, while initData loads nothing.
 */
package com.garveza.sub_fragment;

import android.view.View;

import com.garveza.fragment.BaseFragment;
import com.garveza.two.R;
import com.lidroid.xutils.ViewUtils;

public class SettingSubFragment extends BaseFragment {
	//使用说明
	
	@Override
	public View initView() {
		View view=View.inflate(mContext, R.layout.fragment_sub_setting, null);
		ViewUtils.inject(this, view);
		iv_back.setVisibility(View.VISIBLE);
		iv_refresh.setVisibility(View.GONE);
		tv_head.setText("使用说明");
		
	
		return view;
	}

	@Override
	public void initData() {
		
	}

}
