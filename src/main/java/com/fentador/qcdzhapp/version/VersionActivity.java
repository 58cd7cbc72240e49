/*
 * "About" screen that shows the current version from SystemUtil and offers back and update-check
 * actions. Its layout fields and click handler are wired by ButterKnife. onActivityResult handles
 * results that carry VersionUtil.INSTALL_CODE.
 */
package com.fentador.qcdzhapp.version;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.VersionUtil;

public class VersionActivity extends BaseActivity {

    @BindView(R.id.view)
    View view;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_version)
    TextView tvVersion;

    @Override
    protected int setViewId() {
        return R.layout.activity_version;
    }

    @Override
    protected void initView() {
        tvTitle.setText("关于我们");
        tvVersion.setText("当前版本：" + SystemUtil.getSystemVersion());
    }

    @SuppressLint("HandlerLeak")
    @OnClick({R.id.iv_back, R.id.ll_version})
    public void onViewClicked(View view) {
        // Both annotated views share this one handler, and it tells them apart by view id.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_version:
                VersionUtil.getInstance().checkUpload(this, true);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 返回安装权限请求的结果后继续安装
        if (resultCode == RESULT_OK && (requestCode == VersionUtil.INSTALL_CODE)) {
            SystemUtil.install();
        }
    }
}
