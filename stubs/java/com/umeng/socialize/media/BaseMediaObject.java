// Stand-in for the Umeng share SDK: what a shared image, link or video has in common.
package com.umeng.socialize.media;

public class BaseMediaObject {
    protected String url;
    private String title;
    private String description;
    private UMImage thumb;

    public BaseMediaObject(String url) {
        this.url = url;
    }

    public String toUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UMImage getThumbImage() {
        return thumb;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }
}
