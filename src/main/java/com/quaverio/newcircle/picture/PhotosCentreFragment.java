/*
 * Shows selected photos in a four-column grid and lets the user pick or preview them. A click at
 * position photos.size(), or any click while nothing is chosen, opens PhotoPicker for up to nine
 * images; a click on an earlier position opens PhotoPreview at that index. The picker's result
 * replaces the photos list in onActivityResult. Because the adapter holds that same list,
 * notifying it redraws the grid.
 */
package com.quaverio.newcircle.picture;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaverio.R;
import com.quaverio.utils.ToastUtils;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.PhotoPreview;

public class PhotosCentreFragment extends Fragment implements View.OnClickListener{
    private RecyclerView recyclerView;
    private ImgRecyclerAdapter myAdapter;
    private ArrayList<String>photos;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View  view =inflater.inflate(R.layout.fragment_photos_content, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rl_pre_img);
        view.findViewById(R.id.iv_photos_back).setOnClickListener(this);
        view.findViewById(R.id.tv_done).setOnClickListener(this);
        view.findViewById(R.id.ll_choose_topic_photos).setOnClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4)); //布局管理器
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);  //设置为垂直布局，这也是默认的
        recyclerView.setItemAnimator(new DefaultItemAnimator()); //设置Item增加、移除动画
        // This list object is shared with the adapter, so it must be changed in place rather than
        // reassigned.
        photos = new ArrayList<>();
        myAdapter = new ImgRecyclerAdapter(getActivity(),photos);
        myAdapter.setOnItemClickListener(new ImgRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onPositiClick(int position) {
                ToastUtils.showToast(getActivity(),"position"+position);
                // With 3 photos, a click at position 3 opens the picker and positions 0 to 2 open
                // the preview; with no photos, every position opens the picker.
                if (position == photos.size() || photos.size() == 0) {
                    // Allows up to 9 images, includes the camera and GIFs, and turns off the
                    // picker's own preview. The result returns to onActivityResult under
                    // PhotoPicker.REQUEST_CODE.
                    startActivityForResult(PhotoPicker.builder()
                            .setPhotoCount(9)
                            .setShowCamera(true)
                            .setShowGif(true)
                            .setPreviewEnabled(false)
                            .getIntent(getActivity()), PhotoPicker.REQUEST_CODE);
                } else {
                    // The delete button is hidden, so the preview cannot change the photos list.
                    PhotoPreview.builder()
                            .setPhotos(photos)
                            .setCurrentItem(position)
                            .setShowDeleteButton(false)
                            .start(getActivity());
                }
            }

            @Override
            public void onLongClick(int position) {

            }
        });
        recyclerView.setAdapter(myAdapter);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_photos_back:
                break;
            case R.id.tv_done:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from this fragment's picker request is handled; other results
        // leave the grid as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == PhotoPicker.REQUEST_CODE) {
            Logger.e("PhotosPostActivity");
            //重新选择图片走这里
            if (data != null) {
                // The new selection replaces the old one rather than adding to it, so choosing
                // again can also shrink the list.
                photos.clear();
                ArrayList<String> selectedPhotos = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
                photos.clear();
                photos.addAll(selectedPhotos);
                try {
                    myAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
