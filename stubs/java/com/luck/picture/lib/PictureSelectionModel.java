// Stand-in for PictureSelector 2.x's PictureSelectionModel (com.luck.picture.lib): the picker's
// settings, handed to PictureSelectorActivity by forResult.
package com.luck.picture.lib;

import android.content.Intent;

public class PictureSelectionModel {
    private final PictureSelector selector;
    private final Intent intent;

    PictureSelectionModel(PictureSelector selector, int mimeType) {
        this.selector = selector;
        this.intent = new Intent(selector.activity, PictureSelectorActivity.class).putExtra("mimeType", mimeType);
    }

    public PictureSelectionModel theme(int themeStyleId) {
        intent.putExtra("theme", themeStyleId);
        return this;
    }

    public PictureSelectionModel imageSpanCount(int imageSpanCount) {
        intent.putExtra("spanCount", imageSpanCount);
        return this;
    }

    public PictureSelectionModel previewImage(boolean enablePreview) {
        intent.putExtra("preview", enablePreview);
        return this;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        intent.putExtra("maxSelectNum", maxSelectNum);
        return this;
    }

    public void forResult(int requestCode) {
        selector.activity.startActivityForResult(intent, requestCode);
    }
}
