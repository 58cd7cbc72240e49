// Stand-in for the Android-PickerView options picker (3.x API): a single-level list dialog.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import java.util.List;

public class OptionsPickerView<T> {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private List<T> items;

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    private OptionsPickerView(Builder b) {
        context = b.context;
        listener = b.listener;
    }

    public void setPicker(List<T> items) {
        this.items = items;
    }

    /** 选中第 i 项即回调 onOptionsSelect(i, 0, 0, view) */
    public void show() {
        CharSequence[] labels = new CharSequence[items == null ? 0 : items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        final AlertDialog[] d = new AlertDialog[1];
        // A single tap on a list row reports the choice at once, whereas the library's wheel
        // picker reports only when its confirm button is pressed.
        d[0] = new AlertDialog.Builder(context).setItems(labels, (dialog, which) ->
                listener.onOptionsSelect(which, 0, 0, d[0].getListView())).setNegativeButton("取消", null).create();
        d[0].show();
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<>(this);
        }
    }
}
