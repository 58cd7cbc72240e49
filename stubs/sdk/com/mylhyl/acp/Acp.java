// Stand-in for the Acp runtime-permission helper: checks with ContextCompat, asks for the missing
// permissions through an invisible fragment of the activity; answers on the main thread.
package com.mylhyl.acp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Acp {
    static final int REQUEST_CODE = 0x0AC9;
    private static Acp instance;
    private Context context;

    public static synchronized Acp getInstance(Context context) {
        if (instance == null) {
            instance = new Acp();
        }
        instance.context = context;
        return instance;
    }

    public void request(AcpOptions options, final AcpListener listener) {
        final List<String> missing = missing(context, options.permissions);
        Handler main = new Handler(Looper.getMainLooper());
        if (missing.isEmpty()) {
            main.post(listener::onGranted);
        } else if (context instanceof Activity) {
            // No rationale or denied-message dialog is shown in this stub, unlike the Acp library,
            // which can show them.
            RequestFragment f = new RequestFragment();
            f.permissions = missing.toArray(new String[0]);
            f.listener = listener;
            ((Activity) context).getFragmentManager().beginTransaction().add(f, "acp_request").commitAllowingStateLoss();
        } else {
            // A context that is not an Activity gets onDenied with all missing permissions at once
            // here, unlike the Acp library, which asks through its own transparent activity from
            // any context.
            main.post(() -> listener.onDenied(missing));
        }
    }

    static List<String> missing(Context c, String[] permissions) {
        List<String> list = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(c, p) != PackageManager.PERMISSION_GRANTED) {
                list.add(p);
            }
        }
        return list;
    }

    /** 不可见的申请权限 Fragment，结果回到它的 onRequestPermissionsResult */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        AcpListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } else {
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
            if (requestCode != REQUEST_CODE || listener == null) {
                return;
            }
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < perms.length; i++) {
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(perms[i]);
                }
            }
            AcpListener l = listener;
            listener = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (denied.isEmpty()) {
                l.onGranted();
            } else {
                l.onDenied(denied);
            }
        }
    }
}
