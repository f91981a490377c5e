/*
 * Shows any list of objects, one line each, in the platform's single-text list row. Each item's id
 * is its position.
 */
package com.quaverio.circle.richword;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 圈子名称列表
 */
public class CircleAdapter extends BaseAdapter {
    private Context context;
    /**
     * A raw list, so any element type can be shown.
     */
    private ArrayList names;

    public CircleAdapter(Context context, ArrayList names) {
        this.context = context;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(String.valueOf(names.get(position)));
        return convertView;
    }
}
