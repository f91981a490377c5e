/*
 * A grid adapter over local image paths that always has one cell more than there are photos.
 * Positions 0 to size−1 load a photo with Glide, and position size is the add cell. Both click and
 * long click report the holder's position at the moment of the click to one listener, so the
 * listener decides between adding and acting on a photo by comparing it to the list size.
 */
package com.quaverio.newcircle.picture;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaverio.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 已选图片的网格，最后一格（position == size）是添加按钮
 */
public class ImgRecyclerAdapter extends RecyclerView.Adapter<ImgRecyclerAdapter.ImgHolder> {
    private Context context;
    /**
     * Used as given and not copied, so changes made by the owner show up after the adapter is
     * notified.
     */
    private ArrayList<String> photos;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onPositiClick(int position);

        void onLongClick(int position);
    }

    public ImgRecyclerAdapter(Context context, ArrayList<String> photos) {
        this.context = context;
        this.photos = photos;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ImgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImgHolder(LayoutInflater.from(context).inflate(R.layout.item_img_recycler, parent, false));
    }

    @Override
    public void onBindViewHolder(final ImgHolder holder, int position) {
        // With 3 photos, positions 0–2 are images and position 3 is the add cell.
        boolean add = position == photos.size();
        holder.tv_add.setVisibility(add ? View.VISIBLE : View.GONE);
        if (add) {
            // A recycled holder may still show an earlier photo, so the add cell's image is
            // cleared.
            holder.iv_img.setImageDrawable(null);
        } else {
            Glide.with(context).load(new File(photos.get(position))).centerCrop().into(holder.iv_img);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // getAdapterPosition is read when the click happens, not at bind time, so it
                    // stays correct after items move without a rebind.
                    onItemClickListener.onPositiClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onLongClick(holder.getAdapterPosition());
                }
                // Returns true so that a long click is used up and does not also fire a click.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // One extra cell for the add button, so an empty list still shows one cell.
        return photos.size() + 1;
    }

    static class ImgHolder extends RecyclerView.ViewHolder {
        ImageView iv_img;
        TextView tv_add;

        ImgHolder(View itemView) {
            super(itemView);
            iv_img = (ImageView) itemView.findViewById(R.id.iv_item_img);
            tv_add = (TextView) itemView.findViewById(R.id.tv_item_add);
        }
    }
}
