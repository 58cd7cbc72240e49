// Stand-in for TakePhoto's permission manager: camera and storage for onPickFromCapture*, asked
// through the activity (request code 2000), re-invoking the held call once granted.
package com.jph.takephoto.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    public static final int REQUEST_CODE = 2000;
    private static final String[] CAPTURE = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public enum TPermissionType {
        GRANTED, DENIED, WAIT, NOT_NEED, ONLY_CAMERA_DENIED, ONLY_STORAGE_DENIED
    }

    /** 拍照类方法（按方法名）需要相机和存储权限；缺少时向 Activity 申请并返回 WAIT */
    public static TPermissionType checkPermission(TContextWrap contextWrap, Method method) {
        if (!method.getName().startsWith("onPickFromCapture")) {
            return TPermissionType.NOT_NEED;
        }
        Activity activity = contextWrap.getActivity();
        List<String> missing = new ArrayList<>();
        for (String p : CAPTURE) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            return TPermissionType.GRANTED;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return TPermissionType.WAIT;
    }

    public static TPermissionType onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return TPermissionType.NOT_NEED;
        }
        boolean camera = true, storage = true;
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (Manifest.permission.CAMERA.equals(permissions[i])) {
                    camera = false;
                } else {
                    storage = false;
                }
            }
        }
        if (camera && storage) {
            return TPermissionType.GRANTED;
        }
        return !camera && !storage ? TPermissionType.DENIED : camera ? TPermissionType.ONLY_STORAGE_DENIED : TPermissionType.ONLY_CAMERA_DENIED;
    }

    /** 授权后重新调用被拦下的方法；被拒时提示并回调 takeFail */
    public static void handlePermissionsResult(Activity activity, TPermissionType type, InvokeParam invokeParam, TakePhoto.TakeResultListener listener) {
        if (type == TPermissionType.NOT_NEED || invokeParam == null) {
            return;
        }
        if (type == TPermissionType.GRANTED) {
            try {
                invokeParam.getMethod().invoke(invokeParam.getProxy(), invokeParam.getArgs());
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            return;
        }
        String msg = type == TPermissionType.ONLY_CAMERA_DENIED ? "没有相机权限" : type == TPermissionType.ONLY_STORAGE_DENIED ? "没有存储权限" : "没有相机和存储权限";
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        listener.takeFail(null, msg);
    }
}
