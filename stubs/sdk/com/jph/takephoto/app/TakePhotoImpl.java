// Stand-in for TakePhoto's implementation: starts the capture for a result, then delivers a TResult
// after compressing for real (Bitmap scale + JPEG quality steps); base class for the app's own impl.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.PermissionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class TakePhotoImpl implements TakePhoto {
    /** 拍照请求码 */
    public static final int RC_CAPTURE = 1003;
    protected final TContextWrap contextWrap;
    protected final TakeResultListener listener;
    protected CompressConfig compressConfig;
    protected boolean showCompressDialog;
    protected PermissionManager.TPermissionType permissionType;
    /** 本次拍照的输出文件 */
    protected String outPath;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.contextWrap = TContextWrap.of(activity);
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outPath = savedInstanceState.getString("takephoto_outPath");
            compressConfig = (CompressConfig) savedInstanceState.getSerializable("takephoto_compressConfig");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("takephoto_outPath", outPath);
        outState.putSerializable("takephoto_compressConfig", compressConfig);
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        this.compressConfig = config;
        this.showCompressDialog = showCompressDialog;
    }

    @Override
    public void permissionNotify(PermissionManager.TPermissionType type) {
        this.permissionType = type;
    }

    /** 权限申请中（WAIT）时调用方应直接返回，授权后 PermissionManager 会重新调用 */
    protected boolean waitingPermission() {
        return PermissionManager.TPermissionType.WAIT == permissionType;
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        if (waitingPermission()) {
            return;
        }
        // The Uri goes to the camera unchanged here; the TakePhoto library first turns a file Uri
        // into a FileProvider content Uri on newer Android versions.
        startCapture(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, outPutUri), outPutUri.getPath());
    }

    /** 启动拍照界面（结果码 RESULT_OK 表示已把照片写到 path） */
    protected void startCapture(Intent intent, String path) {
        outPath = path;
        contextWrap.getActivity().startActivityForResult(intent, RC_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_CAPTURE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
        } else if (outPath == null || !new File(outPath).isFile() || new File(outPath).length() == 0) {
            listener.takeFail(null, "没有获取到照片");
        } else {
            takeResult(TResult.of(TImage.of(outPath, TImage.FromType.CAMERA)));
        }
    }

    /** 按压缩配置压缩后回调 takeSuccess；压缩失败回调 takeFail */
    protected void takeResult(TResult result) {
        // Compression runs synchronously on the calling thread, and showCompressDialog is stored
        // but never read; the TakePhoto library compresses on a worker thread and shows a progress
        // dialog when that flag is set.
        if (compressConfig != null) {
            for (TImage image : result.getImages()) {
                if (!compress(image)) {
                    listener.takeFail(result, "图片压缩失败");
                    return;
                }
            }
        }
        listener.takeSuccess(result);
    }

    /** 长边缩到 maxPixel 以内，JPEG 质量逐步降低直到不超过 maxSize；保留原图时另存为 compress_<名> */
    protected boolean compress(TImage image) {
        File src = new File(image.getOriginalPath());
        CompressConfig c = compressConfig;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src.getPath(), o);
            int sample = 1;
            while (c.isEnablePixelCompress() && Math.max(o.outWidth, o.outHeight) / (sample * 2) >= c.getMaxPixel()) {
                sample *= 2;
            }
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap bm = BitmapFactory.decodeFile(src.getPath(), o);
            if (bm == null) {
                return false;
            }
            int longSide = Math.max(bm.getWidth(), bm.getHeight());
            if (c.isEnablePixelCompress() && longSide > c.getMaxPixel()) {
                float r = (float) c.getMaxPixel() / longSide;
                bm = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * r)), Math.max(1, Math.round(bm.getHeight() * r)), true);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int quality = 100;
            do {
                bos.reset();
                bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                quality -= 5;
            } while (c.isEnableQualityCompress() && bos.size() > c.getMaxSize() && quality > 5);
            File out = c.isEnableReserveRaw() ? new File(src.getParentFile(), "compress_" + src.getName()) : src;
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bos.writeTo(fos);
            }
            image.setCompressPath(out.getPath());
            image.setCompressed(true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
