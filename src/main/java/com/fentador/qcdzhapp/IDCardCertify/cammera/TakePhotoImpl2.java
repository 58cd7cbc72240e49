package com.fentador.qcdzhapp.IDCardCertify.cammera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.PermissionManager;
import com.fentador.qcdzhapp.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 打开带取景框的相机页拍照，返回原图与压缩图
 */
public class TakePhotoImpl2 extends TakePhotoImpl implements TakePhoto2 {

    private static final int REQUEST_CAPTURE = 2001;
    private Activity activity;
    private TakePhoto.TakeResultListener listener;
    private CompressConfig compressConfig;
    private PermissionManager.TPermissionType permissionType;
    private String outputPath;

    public TakePhotoImpl2(Activity activity, TakePhoto.TakeResultListener listener) {
        super(activity, listener);
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        super.onEnableCompress(config, showCompressDialog);
        compressConfig = config;
    }

    @Override
    public void permissionNotify(PermissionManager.TPermissionType type) {
        super.permissionNotify(type);
        permissionType = type;
    }

    @Override
    public void onPickFromCapture(String outputPath, int type) {
        //等待授权，授权后会再次调用
        if (PermissionManager.TPermissionType.WAIT.equals(permissionType)) {
            return;
        }
        this.outputPath = outputPath;
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("path", outputPath);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        TImage image = TImage.of(outputPath, TImage.FromType.CAMERA);
        String compressPath = compress(outputPath);
        if (compressPath == null) {
            listener.takeFail(TResult.of(image), "图片处理失败");
            return;
        }
        image.setCompressPath(compressPath);
        image.setCompressed(true);
        listener.takeSuccess(TResult.of(image));
    }

    /**
     * 按压缩配置缩小尺寸并降低质量，保留原图时另存一份
     */
    private String compress(String path) {
        if (compressConfig == null) {
            return path;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > compressConfig.getMaxPixel()) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > compressConfig.getMaxSize() && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        File file = new File(path);
        File target = compressConfig.isEnableReserveRaw() ? new File(file.getParent(), "compress_" + file.getName()) : file;
        try (FileOutputStream fos = new FileOutputStream(target)) {
            fos.write(out.toByteArray());
        } catch (Exception e) {
            LogUtil.e("压缩图片保存失败：" + e.getMessage());
            return null;
        }
        return target.getAbsolutePath();
    }
}
