/*
 * Takes the back photo of an identity card and returns it to the caller. A tap on the capture
 * button asks the TakePhoto2 instance to shoot into a new file under the external-storage temp
 * folder, with compression on. takeSuccess then keeps the compressed and original paths and
 * previews the original. Only then does it wire the retake, use and full-size buttons. The use
 * button returns the compressed path under "picture_f", with a result code chosen by the
 * "takenFrom" extra, and adds identity extras for some callers.
 */
package com.fentador.qcdzhapp.IDCardCertify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.fentador.qcdzhapp.IDCardCertify.cammera.TakePhoto2;
import com.fentador.qcdzhapp.IDCardCertify.cammera.TakePhotoImpl2;
import com.fentador.qcdzhapp.R;

import java.io.File;

/**
 * 身份证国徽面拍照
 */
public class TakephotoF extends TakePhotoActivity implements View.OnClickListener {

    private ImageView mImageView;
    private Button mBtnCamera;
    /**
     * Set through getTakePhoto, which creates it once and reuses it afterwards.
     */
    private TakePhoto2 takePhoto;
    /**
     * Set on success; not read in this class.
     */
    private boolean takeSuccessSign = false;
    private Context context;
    /**
     * picture_f_origin is the uncompressed file, used for the preview and the full-size view;
     * picture_f is the compressed file returned to the caller.
     */
    private String picture_f_origin;
    private String picture_f;
    private TextView tvExample;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.takephoto_f);
        tvExample = findViewById(R.id.photo_example_sign);
        takePhoto = getTakePhoto();
        mBtnCamera = findViewById(R.id.to_takePhoto);
        mBtnCamera.setOnClickListener(this);
        mImageView = findViewById(R.id.picture);
    }

    /**
     * 获取TakePhoto实例
     */
    @Override public TakePhoto2 getTakePhoto() {
        if (takePhoto == null) {
            // The implementation is wrapped by TakePhotoInvocationHandler before use; the cast to
            // TakePhoto2 depends on the wrapper exposing that interface, which TakePhotoImpl2
            // declares directly.
            takePhoto = (TakePhoto2) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl2(this, this));
        }
        return takePhoto;
    }

    @Override
    public void onClick(View view) {
        // Only to_takePhoto gets this listener in onCreate; the other three ids get it in
        // takeSuccess, so picture_f and picture_f_origin are already set whenever those cases run.
        switch (view.getId()) {
            case R.id.to_takePhoto:

                //直接拍照
                toTakePhoto();

                break;
            case R.id.to_takePhoto_again:

                //重新拍照
                toTakePhoto();

                break;
            case R.id.to_takePhoto_Next:

                //使用图片
                Intent intent = new Intent();
                intent.putExtra("picture_f", picture_f);

                // The result code follows takenFrom: "webPage" gives 799 plus idCardNumber,
                // "realCertify" gives 499, and "qrCode" gives 167 plus idCardNumber, areaCode and
                // busiId copied from the incoming intent.
                String s = getIntent().getStringExtra("takenFrom");

                // With no takenFrom the page stays open; an unknown value finishes without setting
                // a result, so the caller gets no data.
                if (null != s) {
                    if (s.equals("webPage")) {

                        intent.putExtra("idCardNumber", getIntent().getStringExtra("idCardNumber"));
                        ((Activity) context).setResult(799, intent);

                    } else if (s.equals("realCertify")) {
                        ((Activity) context).setResult(499, intent);
                    } else if (s.equals("qrCode")/*判断是从二维码跳来这里的*/) {

                        String idCardNumber = getIntent().getStringExtra("idCardNumber");
                        String busiId = getIntent().getStringExtra("busiId");
                        String areaCode = getIntent().getStringExtra("areaCode");
                        intent.putExtra("idCardNumber", idCardNumber);
                        intent.putExtra("areaCode", areaCode);
                        intent.putExtra("busiId", busiId);
                        ((Activity) context).setResult(167, intent);
                    }
                    finish();
                }

                break;
            case R.id.picture:

                //显示大图:
                disPlayPic(picture_f_origin);

                break;
        }
    }

    private void toTakePhoto() {
        // A timestamp file name gives each shot its own file, so a retake does not overwrite the
        // earlier one.
        File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) {
            //创建路径:
            file.getParentFile().mkdirs();
        }

        //压缩图片:
        CompressConfig config = new CompressConfig.Builder().setMaxSize(100 * 1024) // 图片大小压缩阈值
                .setMaxPixel(800).enableReserveRaw(true).create();
        takePhoto.onEnableCompress(config, false);

        // Type 2 is passed on to CameraActivity, which uses it to set the frame drawn over the
        // preview.
        takePhoto.onPickFromCapture(file.getAbsolutePath(), 2);
    }

    /**
     * 取消获取图片
     */
    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    /**
     * 获取图片失败
     *
     * @param result
     * @param msg
     */
    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
    }

    /**
     * 获取图片成功
     *
     * @param result
     */
    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);

        // A capture yields one image, so only index 0 is read.
        picture_f = result.getImages().get(0).getCompressPath();
        picture_f_origin = result.getImages().get(0).getOriginalPath();
        Glide.with(TakephotoF.this).load(new File(result.getImages().get(0).getOriginalPath()))
                .into(mImageView);

        //隐藏拍照按钮,显示已拍工具栏:
        findViewById(R.id.to_takePhoto).setVisibility(View.GONE);
        findViewById(R.id.takePhoto_after).setVisibility(View.VISIBLE);

        //不显示示例说明
        tvExample.setVisibility(View.GONE);

        findViewById(R.id.to_takePhoto_again).setOnClickListener(this);
        findViewById(R.id.to_takePhoto_Next).setOnClickListener(this);
        mImageView.setOnClickListener(this);

        takeSuccessSign = true;
    }

    /**
     * 显示图片大图:
     */
    private void disPlayPic(String path) {
        // Opens the file in an external viewer, using a content Uri on Android 7.0 and later and a
        // file Uri before that.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        File file = null;
        String type = "image/*";
        file = new File(path);
        // 在android7.0中直接使用 file协议的Uri访问另一个程序,会抛FileUriExposedException,
        // 所以需要使用FileProvider:
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果在Android7.0以上,使用FileProvider获取Uri
            // The authority string must match the FileProvider declared in the app manifest, or
            // getUriForFile throws.
            imageUri = FileProvider.getUriForFile(this, "com.fentador.qcdzhapp.fileprovider", file);
            // The read grant lets the viewer open the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {//否则使用Uri.fromFile(file)方法获取Uri
            imageUri = Uri.fromFile(file);
        }

        intent.setDataAndType(imageUri, type);
        startActivity(intent);
    }
}
