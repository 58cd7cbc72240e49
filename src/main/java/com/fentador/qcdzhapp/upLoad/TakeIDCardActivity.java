/*
 * Collects one, two or three identity-card photos, shows them, and uploads them together with the
 * form fields the caller passed in. initView reads the caller's map to set the title, the photo
 * count in size, and which rows are visible. Tapping an image opens either a scanner screen or the
 * system camera, depending on zzlx. onActivityResult loads each returned picture into its
 * ImageView and stores the absolute path as that view's tag. Those tags are the shared state that
 * uploadInfo later checks, reads, clears, compresses and posts, and the upload handler returns the
 * server's value to the caller with RESULT_OK.
 */
package com.fentador.qcdzhapp.upLoad;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.nanchen.compresshelper.CompressHelper;
import com.fentador.qcdzhapp.IDCardCertify.TakephotoF;
import com.fentador.qcdzhapp.IDCardCertify.TakephotoX;
import com.fentador.qcdzhapp.IDCardCertify.TakephotoZ;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.bean.Api;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TakeIDCardActivity extends BaseActivity {


    @BindView(R.id.view)
    View view;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv1)
    TextView tv1;
    @BindView(R.id.iv1)
    ImageView iv1;
    @BindView(R.id.ll1)
    LinearLayout ll1;
    @BindView(R.id.tv2)
    TextView tv2;
    @BindView(R.id.iv2)
    ImageView iv2;
    @BindView(R.id.ll2)
    LinearLayout ll2;
    @BindView(R.id.tv3)
    TextView tv3;
    @BindView(R.id.iv3)
    ImageView iv3;
    @BindView(R.id.ll3)
    LinearLayout ll3;

    /**
     * Holds the request parameters; initView replaces this empty map with the caller's "map"
     * extra. Its keys idcardName, zzlx, certype and uploadUrl drive the screen, and the whole map
     * is also sent with the files in uploadInfo.
     */
    private HashMap<String, String> map = new HashMap<>();
    private File tempFile;//拍照生成的证件图片临时文件
    /**
     * Copied from the key zzlx. The value "1" sends the first two rows to scanner screens, and any
     * other value, null included, sends them to the camera.
     */
    private String type;
    private LoadingDialog dialog;//上传进度对话框
    /**
     * Read only by uploadInfo, to decide whether iv2 and iv3 must already hold a path before
     * submitting.
     */
    private int size;//需上传证件个数

    /**
     * Request codes. The SCAN_ codes open scanner screens that return a file path in an extra. The
     * CAMERA_ codes open the system camera, which writes into tempFile.
     */
    private static final int SCAN_FRONT_CODE = 1;
    private static final int SCAN_BACK_CODE = 2;
    private static final int SCAN_FACE_CODE = 3;
    private static final int CAMERA_FIRST_CODE = 4;
    private static final int CAMERA_SECOND_CODE = 5;

    @Override
    protected void initView() {

        // The caller must put a HashMap under "map", because every following step reads from it.
        map = (HashMap<String, String>) getIntent().getSerializableExtra("map");

        LogUtil.e("证件上传信息：" + map.toString());

        tvTitle.setText(map.get("idcardName"));
        type = map.get("zzlx");
        String certype = map.get("certype");

        // A null certype means front and back (two photos, third row hidden). "1" means a single
        // photo with only the first row shown. Any other certype requires all three photos.
        if (certype == null) {
            size = 2;
            ll3.setVisibility(View.GONE);
            tv1.setText("正面");
        } else if ("1".equals(certype)) {
            size = 1;
            tv1.setText("证件照");
            ll2.setVisibility(View.GONE);
            ll3.setVisibility(View.GONE);
        } else {
            size = 3;
        }

        // Created once here, shown by uploadInfo when an upload starts, and cancelled by the
        // upload handler on success, failure or any unknown message.
        dialog = new LoadingDialog(this, "文件上传中...");

    }

    @OnClick({R.id.iv_back, R.id.iv1, R.id.iv2, R.id.iv3, R.id.btn_submit})
    public void onViewClicked(View view) {
        Intent intent;
        // The third row always opens the face scanner, whatever the type. The first two rows
        // choose between scanner and camera by type.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv1:
                if ("1".equals(type)) {
                    intent = new Intent(TakeIDCardActivity.this, TakephotoZ.class);
                    intent.putExtra("takenFrom", "webPage");//表明是从webpage 跳转进入身份证扫描页面
                    // The scanner's result comes back in onActivityResult, with the picture path
                    // in the extra picture_z.
                    startActivityForResult(intent, SCAN_FRONT_CODE);
                } else {
                    getPhoto(CAMERA_FIRST_CODE);
                }
                break;
            case R.id.iv2:
                if ("1".equals(type)) {
                    intent = new Intent(TakeIDCardActivity.this, TakephotoF.class);
                    intent.putExtra("takenFrom", "webPage");//表明是从webpage 跳转进入身份证扫描页面
                    startActivityForResult(intent, SCAN_BACK_CODE);
                } else {
                    getPhoto(CAMERA_SECOND_CODE);
                }
                break;
            case R.id.iv3:
                intent = new Intent(TakeIDCardActivity.this, TakephotoX.class);
                intent.putExtra("takenFrom", "webPage");//表明是从webpage 跳转进入身份证扫描页面
                startActivityForResult(intent, SCAN_FACE_CODE);
                break;
            case R.id.btn_submit:
                uploadInfo();
                break;
        }
    }

    /**
     * The request must be CAMERA_FIRST_CODE or CAMERA_SECOND_CODE. onActivityResult uses it to pick
     * which ImageView shows tempFile.
     */
    private void getPhoto(int request) {

        // Write permission is requested before every capture because the photo is written under
        // external storage. If it is denied, no camera opens and tempFile keeps its previous
        // value.
        Acp.getInstance(this).request(new AcpOptions.Builder().setPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).build(), new AcpListener() {
            @Override
            public void onGranted() {
                // tempFile is kept in a field (and in the saved state) because the camera result
                // carries no path. onActivityResult reads it back.
                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                //创建用于保存照片的文件
                tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/zsgs/", System.currentTimeMillis() + ".jpg");

                //设置文件路径
                File parentFile = tempFile.getParentFile();
                // If the folder is missing and cannot be created, the method returns before the
                // camera starts, so no result arrives for this request.
                if (!parentFile.exists()) {
                    if (!parentFile.mkdirs()) {
                        ToastUtil.getInstance().showMsg("无法创建照片文件夹，请检查存储权限");
                        return;
                    }
                }

                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(TakeIDCardActivity.this,
                            "com.fentador.qcdzhapp.fileprovider", tempFile);
                    intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(tempFile);
                }

                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // The request code comes back unchanged in onActivityResult, and that is how the
                // photo reaches iv1 or iv2.
                startActivityForResult(intentFromCapture, request);
            }

            @Override
            public void onDenied(List<String> permissions) {
                ToastUtil.getInstance().showMsg("应用无入权限，无法进行拍操作");
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private void uploadInfo() {

        // Each ImageView tag holds the path of its picture, or null if none has been taken yet.
        // Example: with size 2 and both iv1 and iv2 tagged, the check passes; iv3 is not checked
        // because size is not 3.
        if (iv1.getTag() == null) {
            ToastUtil.getInstance().showMsg("请先拍摄完再上传");
            return;
        } else {
            if (size > 1 && iv2.getTag() == null) {
                ToastUtil.getInstance().showMsg("请先拍摄完再上传");
                return;
            }

            if (size == 3 && iv3.getTag() == null) {
                ToastUtil.getInstance().showMsg("请先拍摄完再上传");
                return;
            }
        }

        dialog.show();

        String url = SystemUtil.getSharedString("serverUrl")
                + Api.PROJECT_NAME
                + map.get("uploadUrl");

        List<File> tempfiles = new ArrayList<>();
        tempfiles.add(new File((String) iv1.getTag()));
        // Each tag is cleared as soon as its path is copied, so after an upload starts the user
        // must take the photos again before submitting again.
        iv1.setTag(null);
        // iv2 and iv3 are added whenever they are tagged. Hidden rows are GONE and cannot be
        // clicked, so their tags stay null.
        if (iv2.getTag() != null) {
            tempfiles.add(new File((String) iv2.getTag()));
            iv2.setTag(null);
        }
        if (iv3.getTag() != null) {
            tempfiles.add(new File((String) iv3.getTag()));
            iv3.setTag(null);
        }

        List<File> files = new ArrayList<>();

        for (int i = 0; i < tempfiles.size(); i++) {
            File file = tempfiles.get(i);
            long beforeSize = BaseUtil.getInstance().getFileSize(file);
            String name = file.getName();
            LogUtil.e(name + "上传大小before：" + beforeSize);
            // Only files larger than 1048576 bytes (1 MiB) whose names end in lowercase .png, .jpg
            // or .jpeg are compressed, to at most 1080 px wide at quality 100. For example, a 3 MB
            // .jpg is replaced by its compressed copy, while a 900 KB .jpg or any .JPG is sent
            // unchanged.
            if (beforeSize > 1048576 &&
                    (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
                file = new CompressHelper.Builder(this)
                        .setMaxWidth(1080)
                        .setQuality(100)
                        .build()
                        .compressToFile(file);
            }
            LogUtil.e("上传大小after：" + file.length());
            files.add(file);
        }

        // The Handler is created on the UI thread, so its callbacks run there. It receives what 1
        // for success, 2 for progress and 3 for failure, and the map travels with the files as
        // request fields.
        AppUtils.getInstance().upLoadFile(this, url, files, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 1://成功
                        dialog.cancel();
                        ToastUtil.getInstance().showMsg("文件上传成功");
                        Intent intent = new Intent();
                        intent.putExtra("flag", true);
                        // The caller receives flag true and the value string that the upload put
                        // into the message data.
                        intent.putExtra("value", msg.getData().getString("value"));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        break;
                    case 2://进度
                        LogUtil.e("文件上传进度：" + msg.getData().getFloat("progress"));
                        break;
                    case 3://失败
                        // There is no break here, so failure falls into default and the dialog is
                        // cancelled there; any other what code also only cancels the dialog.
                        ToastUtil.getInstance().showMsg("文件上传失败，请稍后再试");
                    default:
                        dialog.cancel();
                        break;
                }

            }
        });

    }

    @Override
    protected void onDestroy() {
        // Drops the stored picture paths along with the screen.
        iv1.setTag(null);
        iv2.setTag(null);
        iv3.setTag(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so the capture target survives if the activity is recreated while
        // the camera is open.
        outState.putSerializable("tempFile", tempFile);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //相机打开期间页面可能被重建，取回临时文件路径
        tempFile = (File) savedInstanceState.getSerializable("tempFile");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Camera results carry no data, so those cases read tempFile and require RESULT_OK.
        // Scanner results bring their path in an extra and are applied whenever both the intent
        // and the extra are non-null, whatever the resultCode.
        switch (requestCode) {
            case CAMERA_FIRST_CODE:
                //拍照取消时不保留临时文件路径
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                //找到相片
                iv1.setTag(null);
                LogUtil.e("证件路径：" + tempFile.getAbsolutePath());
                Glide.with(this).load(tempFile).into(iv1);
                // Both camera rows share tempFile, but each capture creates a new timestamped
                // file. The path stored earlier in the other row therefore stays valid.
                iv1.setTag(tempFile.getAbsolutePath());
                break;
            case CAMERA_SECOND_CODE:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                //找到相片
                iv2.setTag(null);
                Glide.with(this).load(tempFile).into(iv2);
                iv2.setTag(tempFile.getAbsolutePath());
                break;
            case SCAN_FRONT_CODE:
                if (returnedIntent != null) {
                    String value = returnedIntent.getStringExtra("picture_z");
                    LogUtil.e("文件路径：" + value);
                    if (value != null) {
                        iv1.setTag(null);
                        File file = new File(value);
                        Glide.with(this).load(file).into(iv1);
                        iv1.setTag(value);
                    }
                }
                break;
            case SCAN_BACK_CODE:
                if (returnedIntent != null) {
                    String value = returnedIntent.getStringExtra("picture_f");
                    if (value != null) {
                        iv2.setTag(null);
                        File file = new File(value);
                        Glide.with(this).load(file).into(iv2);
                        iv2.setTag(value);
                    }
                }
                break;
            case SCAN_FACE_CODE:
                if (returnedIntent != null) {
                    String value = returnedIntent.getStringExtra("picture_x");
                    if (value != null) {
                        iv3.setTag(null);
                        File file = new File(value);
                        Glide.with(this).load(file).into(iv3);
                        iv3.setTag(value);
                    }
                }
                break;
        }
    }


    @Override
    protected int setViewId() {
        return R.layout.activity_take_idcard;
    }
}
