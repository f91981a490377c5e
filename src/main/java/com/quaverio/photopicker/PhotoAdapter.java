/*
 * Shows the chosen image files in a RecyclerView, followed by one add tile while fewer than nine
 * are chosen. It reads the caller's path list live, so the caller edits that list and then
 * notifies the adapter. The count and type methods derive the add tile's position from the list
 * size.
 */
package com.quaverio.photopicker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quaverio.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 已选图片，少于 9 张时最后是添加按钮（类型 1）
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_ADD = 1;
    private static final int MAX = 9;
    private Context mContext;
    /**
     * Held by reference, not copied, so edits the caller makes show up on the next count and bind.
     */
    private ArrayList<String> photoPaths;

    public PhotoAdapter(Context context, ArrayList<String> photoPaths) {
        this.mContext = context;
        this.photoPaths = photoPaths;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_ADD ? R.layout.item_add : R.layout.item_photo;
        return new PhotoViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        // The add tile is left as inflated; only photo tiles load an image.
        if (getItemViewType(position) == TYPE_PHOTO) {
            Glide.with(mContext).load(new File(photoPaths.get(position))).centerCrop().into(holder.ivPhoto);
        }
    }

    @Override
    public int getItemCount() {
        // With 3 paths there are 4 items and the last is the add tile; at 9 or more paths there is
        // no add tile and the count equals the size.
        return photoPaths.size() < MAX ? photoPaths.size() + 1 : photoPaths.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The add tile sits exactly one past the last path, and that position exists only while
        // the size is under MAX.
        return position == photoPaths.size() ? TYPE_ADD : TYPE_PHOTO;
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivPhoto;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            ivPhoto = (ImageView) itemView.findViewById(R.id.iv_photo);
        }
    }
}
