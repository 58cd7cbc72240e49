package com.fentador.qcdzhapp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.fentador.qcdzhapp.base.QcdzhApplication;
import com.fentador.qcdzhapp.bean.Constant;

import java.io.File;

/**
 * 本地设置项与系统信息
 */
public class SystemUtil {

    /** 设置项文件名 */
    public static final String PREFS = "qcdzh";
    /** 下载的新版本安装包 */
    public static final String APK_PATH = Constant.SDPATH + "/qcdzh.apk";

    private static SharedPreferences prefs() {
        return QcdzhApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getSharedString(String key) {
        return prefs().getString(key, null);
    }

    public static String getSharedString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void setSharedString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getSharedBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void setSharedBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getSharedInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void setSharedInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /**
     * 当前版本名
     */
    public static String getSystemVersion() {
        Context context = QcdzhApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 安装下载好的新版本
     */
    public static void install() {
        Context context = QcdzhApplication.getInstance();
        File apk = new File(APK_PATH);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, "com.fentador.qcdzhapp.fileprovider", apk) : Uri.fromFile(apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
