package com.fentador.qcdzhapp.pdfsign.view;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.bean.SignPerson;
import com.fentador.qcdzhapp.pdfsign.dao.SignPresent;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.util.HashMap;

import butterknife.BindView;
import butterknife.OnClick;

/**
 * 签章中转页（首页）：显示待签名人，签名进入签章页，预览打开PDF
 */
public class SignForwardActivity extends BaseActivity implements SignView {

    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.btn_sign)
    Button btnSign;
    @BindView(R.id.btn_preview)
    Button btnPreview;

    private TextView tvInfo;
    private LoadingDialog dialog;
    private SignPresent present;
    private String areaCode, cerNo, busiId, busiType, tag, pdfFlag, pdfCode;

    @Override
    protected int setViewId() {
        return R.layout.activity_sign_forward;
    }

    @Override
    protected void initView() {
        areaCode = getIntent().getStringExtra("areaCode");
        cerNo = getIntent().getStringExtra("cerNo");
        busiId = getIntent().getStringExtra("busiId");
        busiType = getIntent().getStringExtra("busiType");
        tag = getIntent().getStringExtra("tag");
        pdfFlag = getIntent().getStringExtra("pdfFlag");
        pdfCode = getIntent().getStringExtra("pdfCode");
        tvTitle.setText("签名确认");
        tvInfo = findViewById(R.id.tv_info);
        btnSign.setEnabled(false);
        ivBack.setOnClickListener(v -> finish());
    }

    @Override
    protected void initData() {
        present = new SignPresent(this);
        dialog = new LoadingDialog(this, "签名信息获取中...");
        dialog.show();
        present.getSignList(areaCode, busiId);
    }

    @OnClick({R.id.btn_sign, R.id.btn_preview})
    void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_sign:
                Intent intent = new Intent(this, SignForwardNoIndexActivity.class);
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();
                break;
            case R.id.btn_preview:
                HashMap<String, String> map = new HashMap<>();
                map.put("fileType", "pdf");
                map.put("id", busiId);
                if (TextUtils.isEmpty(pdfCode) || "null".equals(pdfCode)) {
                    map.put("uploadUrl", "/namereg/downloadPDF.action");
                } else {
                    map.put("uploadUrl", "/app/hqpdfcl.action");
                    map.put("area", areaCode);
                    map.put("busiId", busiId);
                    map.put("pdfCode", pdfCode);
                    map.put("pdfFlag", TextUtils.isEmpty(pdfFlag) ? "sqs" : pdfFlag);
                }
                Intent preview = new Intent(this, PdfSignPreviewActivity.class);
                preview.putExtra("map", map);
                preview.putExtra("busiType", busiType);
                preview.putExtra("tag", tag);
                startActivity(preview);
                break;
        }
    }

    /**
     * 签名人员列表：找到本人并显示签名状态
     */
    public void getSignList(SignPerson person) {
        closeDialog();
        for (SignPerson.AllsignBean bean : person.getAllsign()) {
            if (bean != null && cerNo != null && cerNo.equals(bean.getCerno())) {
                String signed = bean.getSigned();
                // 与签章页相同：signed 为 "1" 或空时视为已签名
                boolean canSign = signed != null && !"1".equals(signed);
                tvInfo.setText("签名人：" + bean.getName() + "\n状态：" + (canSign ? "待签名" : "已签名"));
                btnSign.setEnabled(canSign);
                if (canSign) {
                    present.getCanChooseSignWay();
                } else {
                    ToastUtil.getInstance().showMsg("当前用户已签名");
                }
                return;
            }
        }
        tvInfo.setText("未找到签名人信息");
        ToastUtil.getInstance().showMsg("未找到签名人信息");
    }

    public void getSignFail() {
        closeDialog();
        tvInfo.setText("获取签名信息失败");
        ToastUtil.getInstance().showMsg("获取签名信息失败");
    }

    /**
     * 可选签名方式：1 信安证书，2 手写，3 北京CA
     */
    public void getQmfs(String qmfs) {
        StringBuilder ways = new StringBuilder();
        if (qmfs.contains("1")) {
            ways.append(" 信安证书签名");
        }
        if (qmfs.contains("2")) {
            ways.append(" 手写签名");
        }
        if (qmfs.contains("3")) {
            ways.append(" 北京CA签名");
        }
        if (ways.length() > 0) {
            tvInfo.append("\n签名方式：" + ways.toString().trim());
        }
    }

    public void showMsg(String msg) {
        ToastUtil.getInstance().showMsg(msg);
    }

    private void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        present.destroy();
        super.onDestroy();
    }
}
