/*
 * Collects three photos for an identity check and submits them. The identity fields arrive as
 * intent extras. Each photo tile opens a capture activity for a result, and onActivityResult
 * stores the returned file path by result code. Submit needs all three paths and sends the
 * pictures as Base64 to the area's idCardVerify address. It passes the reply to
 * BankFourElementVerify.checkResult with model "2", so the same save and finish steps as the
 * bank-card check decide the result code this page returns.
 */
package com.fentador.qcdzhapp.IDCardCertify;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.certification.BankFourElementVerify;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.io.File;
import java.util.HashMap;

/**
 * 公安认证：拍摄身份证正反面及人脸照片提交核验
 */
public class NewIdCardCertify extends BaseActivity {

    /**
     * Identity values copied from the launching intent in initView; they are sent unchanged in the
     * submit request and again in the save step.
     */
    private String userName;
    private String idCardNumber;
    private String phone;
    private String areaCode;
    /**
     * Either "qrCode" or "realCertify"; forwarded to each photo page, which picks its result code
     * from it.
     */
    private String takenFrom;
    /**
     * File paths returned by the photo pages; each is null until that photo is taken, and submit
     * refuses to run while any is null.
     */
    private String frontPath;
    private String backPath;
    private String facePath;

    @Override
    protected int setViewId() {
        return R.layout.activity_idcard_verify;
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("公安认证");
        Intent intent = getIntent();
        userName = intent.getStringExtra("userName");
        idCardNumber = intent.getStringExtra("idCardNumber");
        phone = intent.getStringExtra("phone");
        areaCode = intent.getStringExtra("areaCode");
        //从二维码进入时拍照页按二维码方式返回
        takenFrom = "qrCode".equals(intent.getStringExtra("certifyFlag")) ? "qrCode" : "realCertify";
        // Back returns 198 with a "msg" extra, the same code and key that the failure paths in
        // BankFourElementVerify use.
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("msg", "认证取消");
            setResult(198, data);
            finish();
        });
        findViewById(R.id.iv_front).setOnClickListener(v -> takePhoto(TakephotoZ.class));
        findViewById(R.id.iv_back_side).setOnClickListener(v -> takePhoto(TakephotoF.class));
        findViewById(R.id.iv_face).setOnClickListener(v -> takePhoto(TakephotoX.class));
        findViewById(R.id.btn_submit).setOnClickListener(v -> submit());
    }

    /**
     * Every photo page is started with request code 1, so onActivityResult tells the photos apart
     * by result code instead.
     */
    private void takePhoto(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("takenFrom", takenFrom);
        intent.putExtra("idCardNumber", idCardNumber);
        intent.putExtra("areaCode", areaCode);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A photo page that closes without setting data, for example after backing out, leaves the
        // stored paths untouched.
        if (data == null) {
            return;
        }
        // Two codes map to each photo because the photo page's code depends on takenFrom:
        // TakephotoF returns 499 for "realCertify" and 167 for "qrCode", and both land in
        // backPath.
        switch (resultCode) {
            case 399://正面
            case 166:
                frontPath = show(data.getStringExtra("picture_z"), R.id.iv_front, frontPath);
                break;
            case 499://国徽面
            case 167:
                backPath = show(data.getStringExtra("picture_f"), R.id.iv_back_side, backPath);
                break;
            case 599://人脸
            case 168:
                facePath = show(data.getStringExtra("picture_x"), R.id.iv_face, facePath);
                break;
        }
    }

    /**
     * Previews the new photo and returns its path; a null path keeps the previous value, so an
     * earlier photo is not lost.
     */
    private String show(String path, int viewId, String old) {
        if (path == null) {
            return old;
        }
        Glide.with(this).load(new File(path)).into((ImageView) findViewById(viewId));
        return path;
    }

    @SuppressLint("HandlerLeak")
    private void submit() {
        if (frontPath == null || backPath == null || facePath == null) {
            ToastUtil.getInstance().showMsg("请先拍摄身份证正反面及人脸照片");
            return;
        }
        // The front and back Base64 strings are kept in locals because checkResult needs them
        // again for the save request; the face picture is only sent here.
        String front = AppUtils.getInstance().imageToBase64(frontPath);
        String back = AppUtils.getInstance().imageToBase64(backPath);
        HashMap<String, String> params = new HashMap<>(6);
        params.put("name", userName);
        params.put("idCardNumber", idCardNumber);
        params.put("phone", phone);
        params.put("frontPic", front);
        params.put("backPic", back);
        params.put("facePic", AppUtils.getInstance().imageToBase64(facePath));
        LoadingDialog dialog = new LoadingDialog(this, "认证中...");
        dialog.show();
        AppUtils.getInstance().doVolley(AppUtils.getInstance().getUrl(areaCode, "idCardVerify"), params, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The dialog is closed before checkResult, which may open its own dialog for the
                // save step or finish the page.
                dialog.cancel();
                BankFourElementVerify.checkResult(NewIdCardCertify.this, msg, areaCode, "2", phone, idCardNumber, userName, front, back);
            }
        });
    }
}
