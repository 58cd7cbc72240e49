/*
 * Connects LoginActivity1's annotated fields to the views of its layout and routes clicks on four
 * controls to its onViewClicked. The constructor looks up each view by id, casts it to the field's
 * type and sets a DebouncingOnClickListener on each clickable view. It keeps those views in fields
 * so that unbind can later remove the listeners and clear the activity's references. unbind may
 * run only once, because target is nulled on the first call.
 */
package com.fentador.qcdzhapp.login.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.weigt.CustomButton;

public class LoginActivity1_ViewBinding implements Unbinder {
    /**
     * Null after unbind; a second unbind call throws IllegalStateException.
     */
    private LoginActivity1 target;

    /**
     * These hold the four clickable views only so unbind can detach their listeners.
     */
    private View view2131296322;
    private View view2131296539;
    private View view2131296320;
    private View view2131296332;

    @UiThread
    public LoginActivity1_ViewBinding(LoginActivity1 target) {
        // Uses the window's decor view as the root, so every id in the activity's layout can be
        // found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public LoginActivity1_ViewBinding(final LoginActivity1 target, View source) {
        this.target = target;

        View view;
        target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", EditText.class);
        target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", EditText.class);
        target.etVer = Utils.findRequiredViewAsType(source, R.id.et_ver, "field 'etVer'", EditText.class);
        // btn_msg is both a field and a click source, so a single lookup serves the cast and the
        // listener.
        view = Utils.findRequiredView(source, R.id.btn_msg, "field 'btnMsg' and method 'onViewClicked'");
        target.btnMsg = Utils.castView(view, R.id.btn_msg, "field 'btnMsg'", CustomButton.class);
        view2131296322 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_aliPay, "field 'aliPayButton' and method 'onViewClicked'");
        target.aliPayButton = Utils.castView(view, R.id.iv_aliPay, "field 'aliPayButton'", ImageButton.class);
        view2131296539 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.llThirdLogin = Utils.findRequiredViewAsType(source, R.id.ll_thirdLogin, "field 'llThirdLogin'", LinearLayout.class);
        // btn_login and btn_register have no field; they are looked up only to attach the click
        // route.
        view = Utils.findRequiredView(source, R.id.btn_login, "method 'onViewClicked'");
        view2131296320 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_register, "method 'onViewClicked'");
        view2131296332 = view;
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
        LoginActivity1 target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // target is cleared before the fields, so any later unbind fails fast.
        this.target = null;

        target.etName = null;
        target.etPassword = null;
        target.etVer = null;
        target.btnMsg = null;
        target.aliPayButton = null;
        target.llThirdLogin = null;

        view2131296322.setOnClickListener(null);
        view2131296322 = null;
        view2131296539.setOnClickListener(null);
        view2131296539 = null;
        view2131296320.setOnClickListener(null);
        view2131296320 = null;
        view2131296332.setOnClickListener(null);
        view2131296332 = null;
    }
}
