// Stand-in for the Umeng share SDK: an image from a URL or from the app's drawables.
package com.umeng.socialize.media;

import android.content.ContentResolver;
import android.content.Context;

public class UMImage extends BaseMediaObject {

    public UMImage(Context context, String url) {
        super(url);
    }

    public UMImage(Context context, int resId) {
        super(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId);
    }
}
