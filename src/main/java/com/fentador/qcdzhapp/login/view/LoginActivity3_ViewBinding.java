/*
 * Binds LoginActivity3's six view fields and sends clicks from five views to its onViewClicked,
 * through ButterKnife's Unbinder contract. The constructor finds each id in the given root and
 * throws when a view is missing or has the wrong type, so the activity's layout must contain all
 * of them. Every view that gets a click listener is also kept in this object so that unbind can
 * detach the listener. unbind then clears the activity's fields and may be called only once.
 */
package com.fentador.qcdzhapp.login.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.weigt.CustomButton;

public class LoginActivity3_ViewBinding implements Unbinder {
    private LoginActivity3 target;
    private View btnMsgView;
    private View tvChangeView;
    private View aliPayView;
    /**
     * btn_login and btn_register have no field on the activity, so these references exist only so
     * unbind can reach them.
     */
    private View btnLoginView;
    private View btnRegisterView;

    @UiThread
    public LoginActivity3_ViewBinding(LoginActivity3 target) {
        // The decor view is the root, so the ids are searched across the whole window.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public LoginActivity3_ViewBinding(final LoginActivity3 target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or the view's class does not match; the quoted
        // text only names the field in the error.
        target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", EditText.class);
        target.etVer = Utils.findRequiredViewAsType(source, R.id.et_ver, "field 'etVer'", EditText.class);
        View view;
        view = Utils.findRequiredView(source, R.id.btn_msg, "field 'btnMsg' and method 'onViewClicked'");
        target.btnMsg = Utils.castView(view, R.id.btn_msg, "field 'btnMsg'", CustomButton.class);
        btnMsgView = view;
        // ButterKnife's debouncing listener suppresses rapid repeated clicks before they reach
        // onViewClicked.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // tvChange gets a listener whatever its state, and while initView has it disabled Android
        // delivers no clicks to it.
        view = Utils.findRequiredView(source, R.id.tv_change, "field 'tvChange' and method 'onViewClicked'");
        target.tvChange = Utils.castView(view, R.id.tv_change, "field 'tvChange'", TextView.class);
        tvChangeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_aliPay, "field 'aliPayButton' and method 'onViewClicked'");
        target.aliPayButton = Utils.castView(view, R.id.iv_aliPay, "field 'aliPayButton'", ImageButton.class);
        aliPayView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // llThirdLogin is bound only as a field, with no listener, and initView toggles its
        // visibility.
        target.llThirdLogin = Utils.findRequiredViewAsType(source, R.id.ll_thirdLogin, "field 'llThirdLogin'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.btn_login, "method 'onViewClicked'");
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
        LoginActivity3 target = this.target;
        // target is nulled first, so a second call throws instead of working on cleared state.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etName = null;
        target.etVer = null;
        target.btnMsg = null;
        target.tvChange = null;
        target.aliPayButton = null;
        target.llThirdLogin = null;

        // Removing each listener drops the anonymous instances that capture the activity.
        btnMsgView.setOnClickListener(null);
        btnMsgView = null;
        tvChangeView.setOnClickListener(null);
        tvChangeView = null;
        aliPayView.setOnClickListener(null);
        aliPayView = null;
        btnLoginView.setOnClickListener(null);
        btnLoginView = null;
        btnRegisterView.setOnClickListener(null);
        btnRegisterView = null;
    }
}
