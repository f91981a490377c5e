// Stand-in for the Umeng share SDK: a video link with title, description and thumbnail.
package com.umeng.socialize.media;

public class UMVideo extends BaseMediaObject {

    public UMVideo(String url) {
        super(url);
    }
}
