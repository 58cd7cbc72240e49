/*
 * Runs a portrait screen that takes one photo with a TakePhoto2 camera helper, previews it, and
 * hands the compressed file path back to the screen that started it. A capture tap calls
 * toTakePhoto, which names a timestamped file, sets compression and opens the camera. The library
 * then calls takeSuccess, which stores the compressed and original paths, shows the original and
 * swaps the capture button for a toolbar. The retake, use and preview listeners are attached only
 * in takeSuccess, so those onClick cases run after both paths are set. The use case returns the
 * path under picture_x with a result code chosen from the takenFrom extra.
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

public class TakephotoX extends TakePhotoActivity implements View.OnClickListener {

    private ImageView mImageView;
    private Button mBtnCamera;
    private TakePhoto2 takePhoto;
    private boolean takeSuccessSign = false;
    private Context context;
    /**
     * Original full-size path, shown in the preview and in the external viewer; picture_x holds
     * the compressed copy that is returned to the caller.
     */
    private String picture_x_origin;
    private String picture_x;
    private TextView tvExample;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.takephoto_x);
        tvExample = findViewById(R.id.photo_example_sign);
        takePhoto = getTakePhoto();
        mBtnCamera = findViewById(R.id.to_takePhoto);
        mBtnCamera.setOnClickListener(this);
        //show the photo:
        mImageView = findViewById(R.id.picture);
    }

    /**
     * 获取TakePhoto实例
     */
    @Override public TakePhoto2 getTakePhoto() {
        // The null check yields one instance per activity however often this is called, including
        // from onCreate; the cast holds only if the proxy returned by bind implements TakePhoto2.
        if (takePhoto == null) {
            takePhoto = (TakePhoto2) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl2(this, this));
        }
        return takePhoto;
    }

    @Override
    public void onClick(View view) {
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
                intent.putExtra("picture_x", picture_x);

                String s = getIntent().getStringExtra("takenFrom");
                // Any other takenFrom value, including null, finishes without setResult, so the
                // caller gets RESULT_CANCELED and no picture. webPage answers as TakephotoZ does.
                if ("realCertify".equals(s)) {
                    ((Activity) context).setResult(599, intent);
                } else if ("qrCode".equals(s)) {
                    ((Activity) context).setResult(168, intent);
                } else if ("webPage".equals(s)) {
                    ((Activity) context).setResult(699, intent);
                }
                finish();

                break;
            case R.id.picture:

                //显示大图:
                disPlayPic(picture_x_origin);

                break;
        }
    }

    private void toTakePhoto() {

        // A millisecond timestamp gives every capture, retakes included, its own file under temp
        // on external storage, so an earlier shot is not overwritten.
        File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) {
            //创建路径:
            file.getParentFile().mkdirs();
        }

        //压缩图片参数:
        CompressConfig config = new CompressConfig.Builder().setMaxSize(100 * 1024) // 图片大小压缩阈值
                .setMaxPixel(800).enableReserveRaw(true).create();
        // Limits are 100 * 1024 = 102400 bytes and 800 pixels; enableReserveRaw(true) keeps the
        // raw capture, which is why takeSuccess can read both an original and a compressed path.
        takePhoto.onEnableCompress(config, false);

        // The second argument is 0 here and 1 in TakephotoZ.
        takePhoto.onPickFromCapture(file.getAbsolutePath(), 0);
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

        // Assumes the result holds at least one image and reads only the first; the preview loads
        // the original file, not the compressed one.
        picture_x = result.getImages().get(0).getCompressPath();
        picture_x_origin = result.getImages().get(0).getOriginalPath();
        Glide.with(TakephotoX.this).load(new File(result.getImages().get(0).getOriginalPath()))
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
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        File file = null;
        String type = "image/*";
        file = new File(path);
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果在Android7.0以上,使用FileProvider获取Uri
            // The authority must match a FileProvider the app declares, and the file must lie in a
            // path it exposes, or getUriForFile throws IllegalArgumentException; the read grant
            // lets the viewing app open the content Uri.
            imageUri = FileProvider.getUriForFile(this, "com.fentador.qcdzhapp.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {//否则使用Uri.fromFile(file)方法获取Uri
            imageUri = Uri.fromFile(file);
        }

        intent.setDataAndType(imageUri, type);
        startActivity(intent);
    }
}
