/*
 * A local video with its path and its time text. getVideolong turns that text into milliseconds.
 * The nested adapter shows a shoot cell first and then the videos, mapping each position p to list
 * index p−1. Clicks report that index to one listener, so −1 means the shoot cell and 0 or more is
 * a video.
 */
package com.quaverio.newcircle.video.bean;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaverio.R;

import java.io.File;
import java.util.List;

/**
 * 本地视频：路径和时长（"分 : 秒 "）
 */
public class VideoInfo {
    private String path;
    /**
     * Minutes and seconds separated by a colon; getVideolong depends on this shape.
     */
    private String time;

    public VideoInfo(String path, String time) {
        this.path = path;
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    /**
     * 时长，毫秒
     */
    public long getVideolong() {
        // For "2 : 05", the split gives "2 " and " 05". Trimmed, that is 2 and 5, so (2×60+5)×1000
        // = 125000.
        try {
            String[] split = time.split(":");
            return (Long.parseLong(split[0].trim()) * 60 + Long.parseLong(split[1].trim())) * 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return path + " " + time;
    }

    /**
     * 第一格是拍摄（序号 -1），后面是各个视频（序号从 0 开始）
     */
    public static class RecyclerVideoAdapter extends RecyclerView.Adapter<RecyclerVideoAdapter.VideoHolder> {

        public interface OnItemClickListener {
            void onClick(int position);

            void onLongClick(int position);
        }

        private Context context;
        private List<VideoInfo> list;
        private OnItemClickListener mOnItemClickListener;

        public RecyclerVideoAdapter(Context context, List<VideoInfo> list) {
            this.context = context;
            this.list = list;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }

        @Override
        public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VideoHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false));
        }

        @Override
        public void onBindViewHolder(VideoHolder holder, int position) {
            // Position 0 maps to −1, the shoot cell, and position 3 maps to list item 2.
            final int index = position - 1;
            if (index == -1) {
                holder.img.setImageResource(R.drawable.group);
                holder.time.setText("拍摄");
            } else {
                // Glide loads a frame of the local file as the cell's thumbnail.
                Glide.with(context).load(Uri.fromFile(new File(list.get(index).path))).into(holder.img);
                holder.time.setText(list.get(index).time);
            }
            // The listener is given the index captured at bind time, so after the list changes the
            // adapter must be notified for the index to stay correct.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClick(index);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onLongClick(index);
                    }
                    // Returns true so that a long click does not also fire a click.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra cell for the shoot button.
            return list.size() + 1;
        }

        static class VideoHolder extends RecyclerView.ViewHolder {
            ImageView img;
            TextView time;

            VideoHolder(View itemView) {
                super(itemView);
                img = (ImageView) itemView.findViewById(R.id.item_video_img);
                time = (TextView) itemView.findViewById(R.id.item_video_time);
            }
        }
    }
}
