/*
 * Replaces TakePhoto's capture with CameraActivity so that a frame type can be passed along; the
 * output path goes both to the activity's "path" extra, where the picture is written, and to
 * startCapture.
 */
package com.fentador.qcdzhapp.IDCardCertify.cammera;

import android.app.Activity;
import android.content.Intent;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;

/**
 * 打开带取景框的相机页拍照，返回原图与压缩图
 */
public class TakePhotoImpl2 extends TakePhotoImpl implements TakePhoto2 {

    public TakePhotoImpl2(Activity activity, TakePhoto.TakeResultListener listener) {
        super(activity, listener);
    }

    @Override
    public void onPickFromCapture(String outputPath, int type) {
        //等待授权，授权后会再次调用
        if (waitingPermission()) {
            return;
        }
        Intent intent = new Intent(contextWrap.getActivity(), CameraActivity.class);
        intent.putExtra("path", outputPath);
        // Selects the overlay in CameraActivity, for example 2 from TakephotoF.
        intent.putExtra("type", type);
        startCapture(intent, outputPath);
    }
}
