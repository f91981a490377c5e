/*
 * Binds a list of recommended photo posts to rows of photo_recommend_item_photos. Each row shows
 * the title, up to three thumbnails, view and comment counts, a relative creation time with the
 * source, and a hot marker. getView reads every value straight from the data item at its position.
 * Recycled rows are re-filled completely, so every view it touches is set on every call.
 */
package com.quaverio.photoactivity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quaverio.R;
import com.quaverio.utils.RelativeDateFormat;

import java.text.SimpleDateFormat;
import java.util.List;

public class ListReommendPhotosAdapter extends BaseAdapter {

    Context context;
    List<ReommendInfoBean.DataSetBean.ListBean> data;
    private RelativeDateFormat mRelativeDateFormat;
    SimpleDateFormat format;
    private int imgSize;

    /**
     * The list arrives untyped and is stored as ListBean elements, so callers must pass
     * ReommendInfoBean.DataSetBean.ListBean items; the reference is kept as given, not copied.
     */
    public ListReommendPhotosAdapter(Context context, List data){
        this.context = context;
        this.data = data;
        mRelativeDateFormat = new RelativeDateFormat();
        format = new SimpleDateFormat(
                "yyyy-MM-dd HH:m:s");

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with an item when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Number of images on this post, which decides which of the three slots get a real image;
        // though a field, it is only used within this call.
        imgSize = data.get(position).getImagePojos().size();

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.photo_recommend_item_photos, null);
        }
        TextView ll_photo_one_text = (TextView) convertView.findViewById(R.id.ll_photo_one_text);
        ImageView iv_hot = (ImageView) convertView.findViewById(R.id.iv_hot);
        TextView time_source = (TextView) convertView.findViewById(R.id.time_source);
        TextView tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
        TextView tv_view_times = (TextView) convertView.findViewById(R.id.tv_view_times);
        TextView tv_hot = (TextView) convertView.findViewById(R.id.tv_hot);

        ImageView iv_one_one = (ImageView) convertView.findViewById(R.id.iv_one_one);
        ImageView iv_one_two = (ImageView) convertView.findViewById(R.id.iv_one_two);
        ImageView iv_one_three = (ImageView) convertView.findViewById(R.id.iv_one_three);
        // Slot n loads image n-1, with a resize query appended, when the post has at least n
        // images, and the app drawable otherwise. For example, a post with 2 images fills the
        // first two slots and shows the drawable in the third. Each load is sized to 300x200 with
        // a blue placeholder while it runs.
        Glide.with(context)
                .load(imgSize >= 1 ? data.get(position).getImagePojos().get(0).getUrl() +
                        "?x-oss-process=image/resize,w_300":R.drawable.ic_quaverio)
                .override(300, 200)
                .placeholder(new ColorDrawable(Color.BLUE))
                .into(iv_one_one);
        Glide.with(context)
                .load(imgSize >= 2 ? data.get(position).getImagePojos().get(1).getUrl() +
                        "?x-oss-process=image/resize,w_300":R.drawable.ic_quaverio)
                .override(300, 200)
                .placeholder(new ColorDrawable(Color.BLUE))
                .into(iv_one_two);
        Glide.with(context)
                .load(imgSize >= 3 ? data.get(position).getImagePojos().get(2).getUrl() +
                        "?x-oss-process=image/resize,w_300":R.drawable.ic_quaverio)
                .override(300, 200)
                .placeholder(new ColorDrawable(Color.BLUE))
                .into(iv_one_three);

        // Empty or null counts show as "0" instead of leaving a recycled row's old number.
        if(!TextUtils.isEmpty(data.get(position).getViewTimes())){
            tv_view_times.setText(data.get(position).getViewTimes());
        }else{
            tv_view_times.setText("0");
        }
        if(!TextUtils.isEmpty(data.get(position).getComment())){
            tv_comment.setText(data.get(position).getComment());
        }else{
            tv_comment.setText("0");
        }
        // The creation time is turned into relative text, and an empty date uses a fixed fallback
        // timestamp; the source follows after two spaces only when it is not null.
        if(data.get(position).getSource()!=null) {
            time_source.setText(mRelativeDateFormat.
                    format((TextUtils.isEmpty(data.get(position).getCreateDate())) ? "2016-08-15 23:11:09" : data.get(position).getCreateDate())
                    + "  " + data.get(position).getSource());
        }else{
            time_source.setText(mRelativeDateFormat.
                    format((TextUtils.isEmpty(data.get(position).getCreateDate())) ? "2016-08-15 23:11:09" : data.get(position).getCreateDate())
                    + "  ");
        }

        ll_photo_one_text.setText(data.get(position).getTitle());
        // Both branches set visibility because a recycled row may still carry the previous item's
        // state.
        if(!data.get(position).isIsHot()) {
            iv_hot.setVisibility(View.GONE);
            tv_hot.setVisibility(View.GONE);
        } else {
            iv_hot.setVisibility(View.VISIBLE);
            tv_hot.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    class ViewHolder {

        public TextView  ll_photo_one_text;
        public ImageView  iv_one_one;
       public ImageView iv_one_two;
        public ImageView iv_one_three;
        public ImageView imageView;
        public TextView time_source;
        public TextView tv_comment;
        public TextView tv_view_times;
    }
}
