/*
 * Binds SignForwardActivity's back image, title, sign button and preview button to its fields
 * through ButterKnife. Clicks on the two buttons go to onViewClicked with the clicked view,
 * through DebouncingOnClickListener. iv_back is bound only as a field and gets no click listener
 * here. Views are looked up in the decor view unless a root is passed, and every id must be
 * present. unbind clears the four fields and both listeners; calling it again throws
 * IllegalStateException.
 */
package com.fentador.qcdzhapp.pdfsign.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fentador.qcdzhapp.R;

public class SignForwardActivity_ViewBinding implements Unbinder {
  private SignForwardActivity target;

  private View btnSignView;
  private View btnPreviewView;

  @UiThread
  public SignForwardActivity_ViewBinding(SignForwardActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignForwardActivity_ViewBinding(final SignForwardActivity target, View source) {
    this.target = target;

    View view;
    target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    // The sign and preview buttons are fetched as plain Views first because each one also needs a
    // listener; the cast only serves the field.
    view = Utils.findRequiredView(source, R.id.btn_sign, "field 'btnSign' and method 'onViewClicked'");
    target.btnSign = Utils.castView(view, R.id.btn_sign, "field 'btnSign'", Button.class);
    btnSignView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_preview, "field 'btnPreview' and method 'onViewClicked'");
    target.btnPreview = Utils.castView(view, R.id.btn_preview, "field 'btnPreview'", Button.class);
    btnPreviewView = view;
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
    SignForwardActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first turns any later unbind into an IllegalStateException.
    this.target = null;

    target.ivBack = null;
    target.tvTitle = null;
    target.btnSign = null;
    target.btnPreview = null;

    // Removing the listeners keeps later clicks from reaching an unbound activity.
    btnSignView.setOnClickListener(null);
    btnSignView = null;
    btnPreviewView.setOnClickListener(null);
    btnPreviewView = null;
  }
}
