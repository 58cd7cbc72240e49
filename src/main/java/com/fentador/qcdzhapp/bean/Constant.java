/*
 * Fixed folder paths under external storage, computed once when the class is first loaded.
 */
package com.fentador.qcdzhapp.bean;

import android.os.Environment;

public class Constant {

    /** 签名文件、签名图片存放目录 */
    public static final String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zsgs";
    /** 本地数据库目录 */
    public static final String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qcdzh/database";
}
