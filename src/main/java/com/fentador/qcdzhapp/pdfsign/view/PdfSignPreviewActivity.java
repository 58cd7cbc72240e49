/*
 * Downloads the PDF described by the intent's "map" extra, shows it in a TbsReaderView inside the
 * frame, opens a signing list and submits the business record. initView builds the download URL
 * once. Each onResume downloads and opens the file again and separately asks the server whether
 * the record may be submitted. The two results can arrive in either order, so each one calls
 * initSubmitStatus, which enables submit only when canSubmit and pdfFlag are both true. Submission
 * goes through SignPresent, built with this activity as its SignView; submitSuccess and
 * submitError close the submit dialog and report the outcome.
 */
package com.fentador.qcdzhapp.pdfsign.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tencent.smtt.sdk.TbsReaderView;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.bean.Api;
import com.fentador.qcdzhapp.bean.SignPerson;
import com.fentador.qcdzhapp.pdfsign.dao.SignPresent;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PDF预览、签名及提交
 */
public class PdfSignPreviewActivity extends BaseActivity implements SignView, TbsReaderView.ReaderCallback {
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.btn_sign)
    Button btnSign;//签名
    @BindView(R.id.view)
    View view;
    @BindView(R.id.btn_submit)
    Button btnSubmit;
    @BindView(R.id.frame)
    FrameLayout frame;
    private TbsReaderView tbsView;//TBS加载pdf
    private LoadingDialog dialog;
    /**
     * Created in initView with this activity as its view and released in onDestroy.
     */
    private SignPresent present;
    private String fullUrl;//预览pdf地址
    private String busiId;
    /**
     * Lower-cased path of the most recently downloaded file.
     */
    private String localPath;
    private String busiType;
    /**
     * Set only by the canUpload response; it decides nothing alone and is always read together
     * with pdfFlag in initSubmitStatus.
     */
    private boolean canSubmit = false;//是否可提交标志
    /**
     * Becomes true only in disPlayFile after a successful open; onResume clears it, and every
     * failure path sets it false.
     */
    private boolean pdfFlag = false;//pdf加载成功标志
    private List<SignPerson.AllsignBean> signList;//可签名列表
    private String tag;//界面标记
    private HashMap<String, String> baseMap;//所有跳转该界面参数
    private boolean flag;

    @Override
    protected int setViewId() {
        return R.layout.activity_pdf_sign_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must come before the flowTypeSign check, because that check changes btnSign's
        // visibility.
        ButterKnife.bind(this);
        // A missing flowTypeSign (stored at login) counts as "02", so the sign button shows unless "01" is stored.
        if ("01".equals(SystemUtil.getSharedString("flowTypeSign", "02"))) {//流程类型为"01"时不签名,只显示"预览"
            btnSign.setVisibility(View.GONE);
            tvTitle.setText("预览");
        } else {
            btnSign.setVisibility(View.VISIBLE);
            tvTitle.setText("预览签名");
        }
    }

    @Override
    protected void initView() {
        // Precondition: the intent carries a HashMap under "map", otherwise the toString on the
        // next line throws.
        baseMap = (HashMap<String, String>) getIntent().getSerializableExtra("map");
        LogUtil.e("i所有参数：" + baseMap.toString());
        // Computed once here; only getHztzsPdf replaces it later, and both reloads and the sign
        // list use whatever value it holds.
        fullUrl = getPdfUrl(baseMap);
        LogUtil.e("PDF地址:" + fullUrl);
        busiId = baseMap.get("id");
        busiType = getIntent().getStringExtra("busiType");
        // tag may be null; onViewClicked forwards it to the sign list only when it is set.
        tag = getIntent().getStringExtra("tag");
        present = new SignPresent(this);
        if ("hztzs".equals(tag)) {//hztzs时不显示提交按钮
            btnSubmit.setVisibility(View.GONE);
        } else {
            btnSubmit.setVisibility(View.VISIBLE);
        }
        btnSign.setEnabled(false);//加载pdf时设置不可点击
        btnSubmit.setEnabled(false);
    }

    @Override
    protected void onResume() {
        // The frame is cleared after every pause, so each resume downloads and shows the PDF
        // again. The buttons and the PDF flag are reset first so they cannot be used against a
        // stale view.
        super.onResume();
        btnSign.setEnabled(false);
        btnSubmit.setEnabled(false);
        pdfFlag = false;
        downLoadPdf(fullUrl);
        canUpload();
    }

    public void showMsg(String msg) {
        ToastUtil.getInstance().showMsg(msg);
    }

    @Override
    public void onCallBackAction(Integer action, Object data, Object extra) {

    }

    //判断该环节是否可提交
    @SuppressLint("HandlerLeak")
    private void canUpload() {
        // Asks the server whether this record may be submitted, sending the business id and the
        // stored token.
        String url = AppUtils.getInstance().getUrl("pdsftj");
        HashMap<String, String> map = new HashMap<>();
        map.put("id", busiId);
        map.put("token", SystemUtil.getSharedString("token"));
        // The Handler is created on the UI thread, so handleMessage can change the buttons
        // directly.
        AppUtils.getInstance().doVolley(url, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String json = msg.getData().getString("value");
                LogUtil.e("是否可提交：" + json);
                if (msg.what == 1) {//请求成功,判断是否成功
                    try {
                        JSONObject obj = new JSONObject(json);
                        // A missing or non-boolean "success" field counts as false.
                        if (obj.optBoolean("success", false)) {
                            canSubmit = true;
                        } else {
                            canSubmit = false;
                        }
                        // Going through initSubmitStatus keeps submit disabled until the PDF has
                        // also opened.
                        initSubmitStatus();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A bad reply or a failed request only disables the button; canSubmit
                        // keeps the value it had before.
                        btnSubmit.setEnabled(false);
                    }
                } else {
                    btnSubmit.setEnabled(false);
                }
            }
        });
    }

    private void initSubmitStatus() {
        if (canSubmit && pdfFlag) {
            btnSubmit.setEnabled(true);
        } else {
            btnSubmit.setEnabled(false);
        }
    }

    /**
     * Joins serverUrl, Api.PROJECT_NAME and the map's uploadUrl, adds "?" and then appends every
     * other entry as key=value, skipping fileType, uploadUrl, fileName and homeUrl. Pairs follow
     * the HashMap's iteration order and are not URL-encoded. An "&" follows each appended pair
     * unless that key is the last in iteration. Example: a map holding only uploadUrl "/a.action"
     * gives serverUrl + PROJECT_NAME + "/a.action?".
     */
    private String getPdfUrl(HashMap<String, String> map) {
        StringBuilder builder = new StringBuilder();
        builder.append(SystemUtil.getSharedString("serverUrl") + Api.PROJECT_NAME + map.get("uploadUrl"));
        builder.append("?");
        ArrayList<String> list = new ArrayList<>(map.keySet());
        for (int i = 0; i < map.size(); i++) {
            String key = list.get(i);
            if ("fileType".equals(key) || "uploadUrl".equals(key) || "fileName".equals(key) || "homeUrl".equals(key)) {
                continue;
            }
            builder.append(key);
            builder.append("=");
            builder.append(map.get(key));
            if (i != map.size() - 1) {
                builder.append("&");
            }
        }
        return builder.toString();
    }

    @SuppressLint("HandlerLeak")
    private void downLoadPdf(String url) {
        LogUtil.e("原下载地址：" + url);
        // Each load closes its own dialog, so one started while another loads leaves none showing.
        final LoadingDialog loading = new LoadingDialog(this, "加载中");
        loading.show();
        // The current time in milliseconds goes in as the first argument. Message codes are 0 when
        // finished with a "path", 1 for progress and 2 for failure.
        AppUtils.getInstance().downLoadFile("" + System.currentTimeMillis(), url, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        loading.cancel();
                        try {
                            localPath = msg.getData().getString("path").toLowerCase();
                            addTbsService(localPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        LogUtil.e("下载进度:" + msg.getData().getString("progress"));
                        break;
                    case 2:
                        // On failure a centred message fills the frame. Because pdfFlag is false,
                        // any later canUpload reply also leaves submit disabled.
                        loading.cancel();
                        TextView tv = new TextView(PdfSignPreviewActivity.this);
                        tv.setText("文件下载失败");
                        tv.setGravity(Gravity.CENTER);
                        frame.addView(tv, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        pdfFlag = false;
                        break;
                }
            }
        });
    }

    //初始化tbsView，加载PDF文件
    private void addTbsService(String path) {
        // A new reader is built for every load, with this activity as its callback; onPause's
        // removeAllViews drops the old one from the frame.
        tbsView = new TbsReaderView(this, this);
        frame.addView(tbsView, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        disPlayFile(path);
    }

    //加载PDF
    private void disPlayFile(String path) {
        File file = new File(path);
        if (file.length() == 0) {//文件为空时显示提示
            TextView tv = new TextView(this);
            tv.setText(R.string.pdf_null);
            tv.setGravity(Gravity.CENTER);
            frame.addView(tv, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // An empty file counts as not loaded, so submit cannot be enabled.
            pdfFlag = false;
        } else {
            String fileName = parseName(path);
            Bundle bundle = new Bundle();
            bundle.putString("filePath", path);
            // The reader gets the file's path plus the external storage root as its temp
            // directory.
            bundle.putString("tempPath", Environment.getExternalStorageDirectory().getPath());
            // The format comes from the file name's extension, e.g. "/x/123.pdf" gives name
            // "123.pdf" and format "pdf". If the reader rejects it, a centred notice is shown
            // instead.
            boolean canPreView = tbsView.preOpen(parseFormat(fileName), false);
            if (canPreView) {
                //加载完pdf才可点击签名按钮
                btnSign.setEnabled(true);
                tbsView.openFile(bundle);
                pdfFlag = true;
            } else {
                TextView tv = new TextView(this);
                frame.addView(tv, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                tv.setGravity(Gravity.CENTER);
                tv.setText(getString(R.string.lawList_rar_notify));
                pdfFlag = false;
            }
        }
        // This runs after every outcome, so submit reflects both the open result and any canSubmit
        // reply that has already arrived.
        initSubmitStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (tbsView != null) {
            // The reader is stopped and the frame emptied 500 ms after the pause, leaving an empty
            // frame for the next onResume to fill.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tbsView.onStop();
                    frame.removeAllViews();
                }
            }, 500);
        }
    }

    @OnClick({R.id.btn_sign, R.id.iv_back, R.id.btn_submit})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_sign://添加签名
                // Request code 0 is matched in onActivityResult; the sign list gets the business
                // id, PDF URL and type.
                Intent intent = new Intent(this, SignListActivity.class);
                intent.putExtra("busiId", busiId);
                intent.putExtra("pdfUrl", fullUrl);
                intent.putExtra("busiType", busiType);
                if (tag != null) {
                    intent.putExtra("tag", tag);
                }
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_back://设置返回结果码
                // Back returns RESULT_OK with no data, the same as the hardware back key in
                // onKeyDown.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.btn_submit://提交
                // The dialog is kept in a field so that submitSuccess, submitError or closeDialog
                // can cancel it later.
                dialog = new LoadingDialog(this, "提交中...");
                dialog.show();
                present.submit(busiId, busiType);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // onResume does not touch visibility, so the sign button stays hidden for the rest of
            // this activity's life.
            btnSign.setVisibility(View.GONE);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void submitSuccess() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        ToastUtil.getInstance().showMsg("提交成功");
        Intent intent = new Intent();
        // Returns the original map's homeUrl under "url"; it is null when the map has no such key.
        intent.putExtra("url", baseMap.get("homeUrl"));
        setResult(RESULT_OK, intent);
        finish();
    }

    //下载hztzs的PDF
    private void getHztzsPdf() {
        // Switches to hztzs mode: submit is hidden, tag changes so the sign list receives "hztzs",
        // and fullUrl is replaced, so later resumes download this URL.
        btnSign.setEnabled(false);
        btnSubmit.setVisibility(View.GONE);
        tag = "hztzs";
        HashMap<String, String> map = new HashMap<>();
        map.put("uploadUrl", "/signatureArea/previewPdf.action");
        map.put("hztzs", "hztzs");
        map.put("id", busiId);
        fullUrl = getPdfUrl(map);
        downLoadPdf(fullUrl);
    }

    public void submitError(String msg) {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        ToastUtil.getInstance().showMsg("提交失败：" + msg);
    }

    //获取文件扩展名
    private String parseFormat(String fileName) {
        // With no dot, lastIndexOf gives -1 and the whole name is returned; "a.b.pdf" gives "pdf".
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    //从路径中获取文件名称
    private String parseName(String url) {
        String fileName = null;
        try {
            // A path ending in "/" gives an empty name, which the finally block replaces with the
            // current time in milliseconds. If substring throws, finally still runs, but the
            // exception still propagates.
            fileName = url.substring(url.lastIndexOf("/") + 1);
        } finally {
            if (TextUtils.isEmpty(fileName)) {
                fileName = String.valueOf(System.currentTimeMillis());
            }
        }
        return fileName;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//设置返回结果码
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // present is null if initView never ran.
        if (present != null) {
            present.destroy();
        }
        super.onDestroy();
    }

    private void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }
}
