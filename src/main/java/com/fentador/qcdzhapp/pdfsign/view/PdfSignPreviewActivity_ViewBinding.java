/*
 * Connects PdfSignPreviewActivity's layout views to its fields through ButterKnife. Clicks on the
 * sign, submit and back views go to onViewClicked with the clicked view, through
 * DebouncingOnClickListener. The one-argument constructor searches the activity's decor view, and
 * the other searches any root it is given. Each findRequired call throws when its id is missing,
 * so the layout must hold view, tv_title, frame, btn_sign, btn_submit and iv_back. unbind nulls
 * the fields and removes the three listeners; it may run only once.
 */
package com.fentador.qcdzhapp.pdfsign.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fentador.qcdzhapp.R;

public class PdfSignPreviewActivity_ViewBinding implements Unbinder {
  private PdfSignPreviewActivity target;

  /**
   * These views are kept only so unbind can detach their listeners.
   */
  private View btnSignView;
  private View btnSubmitView;
  private View ivBackView;

  @UiThread
  public PdfSignPreviewActivity_ViewBinding(PdfSignPreviewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PdfSignPreviewActivity_ViewBinding(final PdfSignPreviewActivity target, View source) {
    this.target = target;

    View view;
    target.view = Utils.findRequiredView(source, R.id.view, "field 'view'");
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.frame = Utils.findRequiredViewAsType(source, R.id.frame, "field 'frame'", FrameLayout.class);
    // btn_sign is both a field and a click target, so the raw View is fetched once, cast for the
    // field and then given the listener.
    view = Utils.findRequiredView(source, R.id.btn_sign, "field 'btnSign' and method 'onViewClicked'");
    target.btnSign = Utils.castView(view, R.id.btn_sign, "field 'btnSign'", Button.class);
    btnSignView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_submit, "field 'btnSubmit' and method 'onViewClicked'");
    target.btnSubmit = Utils.castView(view, R.id.btn_submit, "field 'btnSubmit'", Button.class);
    btnSubmitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // iv_back has no field in the activity; only its listener is attached.
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onViewClicked'");
    ivBackView = view;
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
    PdfSignPreviewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before anything else, so a second unbind fails at the check above.
    this.target = null;

    target.view = null;
    target.tvTitle = null;
    target.frame = null;
    target.btnSign = null;
    target.btnSubmit = null;

    btnSignView.setOnClickListener(null);
    btnSignView = null;
    btnSubmitView.setOnClickListener(null);
    btnSubmitView = null;
    ivBackView.setOnClickListener(null);
    ivBackView = null;
  }
}
