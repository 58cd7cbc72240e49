package com.fentador.qcdzhapp.IDCardCertify.cammera;

import com.jph.takephoto.app.TakePhoto;

/**
 * 带证件取景框的拍照接口
 */
public interface TakePhoto2 extends TakePhoto {

    /**
     * 拍照保存到 outputPath，type：0 人脸，1 身份证正面，2 身份证国徽面
     */
    void onPickFromCapture(String outputPath, int type);
}
