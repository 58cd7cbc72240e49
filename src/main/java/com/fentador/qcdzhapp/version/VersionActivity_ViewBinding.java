/*
 * Binds VersionActivity's annotated fields and click handler to views found under a source view,
 * and undoes that binding in unbind. The constructor looks up each required view, which fails with
 * the quoted field or method description if the view is missing. It sends clicks on the back
 * button and the version row to onViewClicked, and keeps those two views in fields so unbind can
 * remove their listeners. unbind works only once; a second call throws IllegalStateException.
 */
package com.fentador.qcdzhapp.version;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fentador.qcdzhapp.R;

public class VersionActivity_ViewBinding implements Unbinder {
    private VersionActivity target;
    /**
     * Holds the iv_back view so unbind can clear its listener.
     */
    private View view2131296540;
    /**
     * Holds the ll_version view so unbind can clear its listener.
     */
    private View view2131296580;

    @UiThread
    public VersionActivity_ViewBinding(VersionActivity target) {
        // Uses the window's decor view as the source, so the activity's layout must already be set
        // when this runs.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public VersionActivity_ViewBinding(final VersionActivity target, View source) {
        this.target = target;

        View view;
        target.view = Utils.findRequiredView(source, R.id.view, "field 'view'");
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
        view = Utils.findRequiredView(source, R.id.iv_back, "method 'onViewClicked'");
        view2131296540 = view;
        // DebouncingOnClickListener drops rapid repeat clicks, so a double tap triggers
        // onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_version, "method 'onViewClicked'");
        view2131296580 = view;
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
        VersionActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target before the other steps makes any later call fail the check above instead
        // of clearing the bindings twice.
        this.target = null;

        target.view = null;
        target.tvTitle = null;
        target.tvVersion = null;

        view2131296540.setOnClickListener(null);
        view2131296540 = null;
        view2131296580.setOnClickListener(null);
        view2131296580 = null;
    }
}
