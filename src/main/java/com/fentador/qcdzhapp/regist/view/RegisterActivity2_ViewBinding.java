/*
 * Connects RegisterActivity2's view fields to views found under a root view and routes clicks on
 * btn_msg, btn_checkReal, iv_back and btn_login to its onViewClicked. unbind clears those fields
 * and listeners, and may be called only once per instance.
 */
package com.fentador.qcdzhapp.regist.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.weigt.CustomButton;

public class RegisterActivity2_ViewBinding implements Unbinder {
    private RegisterActivity2 target;

    private View btnCheckRealView;
    private View ivBackView;
    private View btnLoginView;
    private View btnMsgView;

    @UiThread
    public RegisterActivity2_ViewBinding(RegisterActivity2 target) {
        // With no explicit root, the window's decor view is searched, so every id must exist
        // somewhere in the activity's layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public RegisterActivity2_ViewBinding(final RegisterActivity2 target, View source) {
        this.target = target;

        View view;
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", EditText.class);
        target.etCard = Utils.findRequiredViewAsType(source, R.id.et_card, "field 'etCard'", EditText.class);
        target.etPhone = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'etPhone'", EditText.class);
        target.etVer = Utils.findRequiredViewAsType(source, R.id.et_ver, "field 'etVer'", EditText.class);
        // For btn_msg and btn_checkReal, one lookup serves both the typed field and the click
        // listener, and the view is kept so unbind can detach the listener.
        view = Utils.findRequiredView(source, R.id.btn_msg, "field 'btnMsg' and method 'onViewClicked'");
        target.btnMsg = Utils.castView(view, R.id.btn_msg, "field 'btnMsg'", CustomButton.class);
        btnMsgView = view;
        // DebouncingOnClickListener drops rapid repeat clicks before they reach onViewClicked.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_checkReal, "field 'btnCheckReal' and method 'onViewClicked'");
        target.btnCheckReal = Utils.castView(view, R.id.btn_checkReal, "field 'btnCheckReal'", Button.class);
        btnCheckRealView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // iv_back and btn_login have no field on the activity. Only the view reference is stored
        // here, so their listeners can be removed later.
        view = Utils.findRequiredView(source, R.id.iv_back, "method 'onViewClicked'");
        ivBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_login, "method 'onViewClicked'");
        btnLoginView = view;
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
        RegisterActivity2 target = this.target;
        // A second unbind finds target null and throws instead of clearing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitle = null;
        target.etName = null;
        target.etCard = null;
        target.etPhone = null;
        target.etVer = null;
        target.btnMsg = null;
        target.btnCheckReal = null;

        // Removing the listeners stops the views from holding anonymous classes that still point
        // at the activity.
        btnMsgView.setOnClickListener(null);
        btnMsgView = null;
        btnCheckRealView.setOnClickListener(null);
        btnCheckRealView = null;
        ivBackView.setOnClickListener(null);
        ivBackView = null;
        btnLoginView.setOnClickListener(null);
        btnLoginView = null;
    }
}
