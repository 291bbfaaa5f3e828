/*
 * Builds a static settings sub-page titled 常见问题 by inflating its layout and configuring the
 * inherited header, with no data loading.
 */
package com.garveza.sub_fragment;

import android.view.View;

import com.garveza.fragment.BaseFragment;
import com.garveza.two.R;
import com.lidroid.xutils.ViewUtils;

/**
 * @包名:com.garveza.sub_fragment
 * @类名:SettingSubFragment2.java
 */

public class SettingSubFragment2 extends BaseFragment {
    @Override
    public View initView() {
        View view = View.inflate(mContext, R.layout.fragment_sub_setting2, null);
        // xUtils binds this fragment's annotated fields and handlers against the inflated view.
        ViewUtils.inject(this, view);
        iv_back.setVisibility(View.VISIBLE);
        // Refresh is hidden because initData loads nothing that could be reloaded.
        iv_refresh.setVisibility(View.GONE);
        tv_head.setText("常见问题");
        return view;
    }

    @Override
    public void initData() {

    }
}
