/*
 * Binds LoginActivity2's views to its fields and sends the clicks of three buttons to its
 * onViewClicked method, through ButterKnife's Unbinder contract. The constructor looks up each
 * view in the given root and fails at once if a view is missing or has the wrong type. The clicked
 * views are kept here so that unbind can detach their listeners and clear the activity's fields.
 * unbind may run only once.
 */
package com.fentador.qcdzhapp.login.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.weigt.CustomButton;

public class LoginActivity2_ViewBinding implements Unbinder {
    private LoginActivity2 target;
    private View btnMsgView;
    /**
     * btn_login2 and btn_register have no field on the activity, so these references are the only
     * handle unbind has to remove their listeners.
     */
    private View btnLoginView;
    private View btnRegisterView;

    @UiThread
    public LoginActivity2_ViewBinding(LoginActivity2 target) {
        // The activity's decor view is the root, so every id is searched across the whole window.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public LoginActivity2_ViewBinding(final LoginActivity2 target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or the view is not an EditText; the
        // quoted text only names the field in that error.
        target.etName2 = Utils.findRequiredViewAsType(source, R.id.et_name2, "field 'etName2'", EditText.class);
        target.etVer2 = Utils.findRequiredViewAsType(source, R.id.et_ver2, "field 'etVer2'", EditText.class);
        View view;
        view = Utils.findRequiredView(source, R.id.btn_msg2, "field 'btnMsg' and method 'onViewClicked'");
        target.btnMsg = Utils.castView(view, R.id.btn_msg2, "field 'btnMsg'", CustomButton.class);
        btnMsgView = view;
        // ButterKnife's DebouncingOnClickListener suppresses rapid repeated clicks, so a quick
        // double tap yields one onViewClicked call.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_login2, "method 'onViewClicked'");
        btnLoginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_register, "method 'onViewClicked'");
        btnRegisterView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        LoginActivity2 target = this.target;
        // target is read and nulled first, so a second unbind throws instead of working on views
        // that are already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etName2 = null;
        target.etVer2 = null;
        target.btnMsg = null;

        // Removing the listeners drops the anonymous classes that capture the activity, so views
        // that outlive it no longer reference it.
        btnMsgView.setOnClickListener(null);
        btnMsgView = null;
        btnLoginView.setOnClickListener(null);
        btnLoginView = null;
        btnRegisterView.setOnClickListener(null);
        btnRegisterView = null;
    }
}
