/*
 * Lists circle names from TopicListBean entries in the platform's single-text row. Item ids are
 * the topics' own ids, so a selection can be mapped straight back to a topic.
 */
package com.quaverio.circle.richword;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaverio.newcircle.video.bean.TopicListBean;

import java.util.List;

/**
 * 圈子列表（名称）
 */
public class TopicBaseAdapter extends BaseAdapter {
    private Context context;
    private List<TopicListBean> topics;

    public TopicBaseAdapter(Context context, List<TopicListBean> topics) {
        this.context = context;
        this.topics = topics;
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the topic's id instead of the position, so ids stay fixed when the list changes.
        return topics.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused, and only its text is set again.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(topics.get(position).getName());
        return convertView;
    }
}
