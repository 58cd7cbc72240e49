/*
 * Base for list adapters that bind a list of items into one row layout; subclasses fill each row
 * in convert, while getView reuses recycled rows through ViewHolder.
 */
package com.fentador.qcdzhapp.commonAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用列表适配器
 */
public abstract class BaseCommonAdapter<T> extends BaseAdapter {

    private final Context context;
    private final List<T> data;
    private final int layoutId;

    public BaseCommonAdapter(Context context, List<T> data, int layoutId) {
        this.context = context;
        this.data = data;
        this.layoutId = layoutId;
    }

    /**
     * 替换数据并刷新
     */
    public void refresh(List<T> list) {
        // The list from the constructor is refilled in place, so the caller's list changes too;
        // passing that same list skips the clear, which would otherwise empty it before the copy.
        if (list != data) {
            data.clear();
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so an item's id changes when items shift after refresh.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutId);
        // convert has to set every view in the row, because a reused row still shows the last item
        // bound to it.
        convert(holder, position, getItem(position));
        return holder.getConvertView();
    }

    public abstract void convert(ViewHolder holder, int position, T item);
}
