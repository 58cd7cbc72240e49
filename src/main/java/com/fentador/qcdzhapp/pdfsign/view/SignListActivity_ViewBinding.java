/*
 * Binds SignListActivity's view, title and list to its fields through ButterKnife and wires the
 * back view's click to onViewClicked. Lookups use the decor view unless a root is given, and each
 * id must exist. unbind clears the three fields and the back listener, and rejects a second call.
 */
package com.fentador.qcdzhapp.pdfsign.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fentador.qcdzhapp.R;

public class SignListActivity_ViewBinding implements Unbinder {
  private SignListActivity target;

  private View ivBackView;

  @UiThread
  public SignListActivity_ViewBinding(SignListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignListActivity_ViewBinding(final SignListActivity target, View source) {
    this.target = target;

    View view;
    target.view = Utils.findRequiredView(source, R.id.view, "field 'view'");
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    // Only the list itself is bound; no item listener is set here.
    target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onViewClicked'");
    ivBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is not passed on, because the target method takes no parameters.
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SignListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // A second unbind fails at the check above because target is cleared here first.
    this.target = null;

    target.view = null;
    target.tvTitle = null;
    target.listView = null;

    ivBackView.setOnClickListener(null);
    ivBackView = null;
  }
}
