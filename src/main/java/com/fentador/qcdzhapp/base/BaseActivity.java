/*
 * Gives every page a fixed start-up order: set the layout from setViewId, bind ButterKnife views,
 * then run initView and initData, which are empty unless a subclass overrides them.
 */
package com.fentador.qcdzhapp.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * 页面基类：设置布局、绑定控件、初始化
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before binding, because binding looks up views in it.
        setContentView(setViewId());
        ButterKnife.bind(this);
        initView();
        initData();
    }

    /**
     * 布局id
     */
    protected abstract int setViewId();

    /**
     * 初始化控件
     */
    protected void initView() {
    }

    /**
     * 初始化数据
     */
    protected void initData() {
    }
}
