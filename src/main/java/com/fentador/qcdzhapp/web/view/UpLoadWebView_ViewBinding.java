/*
 * Connects the views of an UpLoadWebView screen to that activity's fields. Each view is looked up
 * by id, and the lookup fails at once if a required view is missing or has the wrong type. The
 * back icon gets a debounced click listener that calls onViewClicked. unbind reverses every
 * assignment, so the activity stops holding the views.
 */
package com.fentador.qcdzhapp.web.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fentador.qcdzhapp.R;

public class UpLoadWebView_ViewBinding implements Unbinder {
  private UpLoadWebView target;

  private View ivBackView;

  @UiThread
  public UpLoadWebView_ViewBinding(UpLoadWebView target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UpLoadWebView_ViewBinding(final UpLoadWebView target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
    target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
    ivBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.view = Utils.findRequiredView(source, R.id.view, "field 'view'");
    target.progressBar = Utils.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UpLoadWebView target = this.target;
    // A second unbind throws instead of passing quietly, because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBack = null;
    target.tvTitle = null;
    target.view = null;
    target.progressBar = null;
    target.webView = null;

    // The listener is removed through the kept view reference, because the activity field ivBack
    // was already set to null above.
    ivBackView.setOnClickListener(null);
    ivBackView = null;
  }
}
