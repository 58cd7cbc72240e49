/*
 * Generated Butter Knife binding for TencentVerify: it looks up the title TextView, attaches a
 * debounced back-button listener that calls onViewClicked, and clears both in unbind.
 */
package com.fentador.qcdzhapp.certification;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fentador.qcdzhapp.R;

public class TencentVerify_ViewBinding implements Unbinder {
  private TencentVerify target;

  private View ivBackView;

  @UiThread
  public TencentVerify_ViewBinding(TencentVerify target) {
    // Uses the window's decor view as the root for the view lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TencentVerify_ViewBinding(final TencentVerify target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onViewClicked'");
    ivBackView = view;
    // DebouncingOnClickListener drops clicks that repeat before the current one is handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    TencentVerify target = this.target;
    // A second unbind throws, because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;

    // Removing the listener drops the reference that the view holds back to the activity.
    ivBackView.setOnClickListener(null);
    ivBackView = null;
  }
}
