// Stand-in for the Umeng share SDK: hands the text and media on through Android's own share intent
// (ACTION_SEND in a chooser titled with the platform); UMShareAPI.onActivityResult reports how it
// went to the listener.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {
    static final int REQUEST_CODE = 10103;

    private final Activity activity;
    private final List<BaseMediaObject> media = new ArrayList<>();
    private SHARE_MEDIA platform;
    private String text;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(BaseMediaObject object) {
        media.add(object);
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        Intent send = new Intent(Intent.ACTION_SEND);
        StringBuilder body = new StringBuilder();
        append(body, text);
        boolean link = false;
        UMImage image = null;
        UMImage thumb = null;
        for (BaseMediaObject object : media) {
            if (object instanceof UMImage) {
                image = image == null ? (UMImage) object : image;
                continue;
            }
            link = true;
            send.putExtra(Intent.EXTRA_SUBJECT, object.getTitle());
            append(body, object.getTitle());
            append(body, object.getDescription());
            append(body, object.toUrl());
            thumb = thumb == null ? object.getThumbImage() : thumb;
        }
        image = image == null ? thumb : image;
        send.setType(link || image == null ? "text/plain" : "image/*");
        if (body.length() > 0) {
            send.putExtra(Intent.EXTRA_TEXT, body.toString());
        }
        if (image != null && image.toUrl() != null) {
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse(image.toUrl()));
        }
        UMShareAPI.get(activity).pending = this;
        if (listener != null) {
            listener.onStart(platform);
        }
        activity.startActivityForResult(Intent.createChooser(send, platform.toString()), REQUEST_CODE);
    }

    private static void append(StringBuilder body, String line) {
        if (line != null) {
            body.append(body.length() > 0 ? "\n" : "").append(line);
        }
    }

    /** The chooser's answer: OK is a share made, CANCELED one given up, anything else a failure. */
    void report(int resultCode) {
        if (listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            listener.onResult(platform);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel(platform);
        } else {
            listener.onError(platform, new Exception("share to " + platform + " failed: result " + resultCode));
        }
    }
}
