/*
 * Lazily created singleton whose selectUser shows a list dialog of usernames and reports the
 * choice through a callback.
 */
package com.fentador.qcdzhapp.login.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.fentador.qcdzhapp.callback.MessageCallback;

import java.util.List;

/**
 * 登录辅助：同一身份有多个账号时选择登录用户
 */
public class LoginUtil {

    private static LoginUtil util;

    private LoginUtil() {
    }

    public static synchronized LoginUtil getInstance() {
        if (util == null) {
            util = new LoginUtil();
        }
        return util;
    }

    /**
     * 选择登录用户：选中回调用户名，取消回调失败信息
     */
    public void selectUser(Context context, final List<String> usernames, final MessageCallback<String, String> callback) {
        // Tapping a name dismisses the dialog without cancelling it, so only success fires; the 取消
        // button calls cancel rather than dismiss.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("请选择登录用户")
                .setItems(usernames.toArray(new String[0]), (d, which) -> callback.success(usernames.get(which)))
                .setNegativeButton("取消", (d, which) -> d.cancel())
                .create();
        // Any cancel, from the 取消 button or the back key, ends here as a failure.
        dialog.setOnCancelListener(d -> callback.fail("未选择登录用户"));
        dialog.show();
    }
}
