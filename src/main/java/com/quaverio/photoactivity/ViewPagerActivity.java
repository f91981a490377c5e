/*
 * Opens in one of two modes, chosen by the "url" string-array extra. With it, a pager over those
 * addresses shows together with the "des" text. Without it, a PhotoViewFragment built from the
 * same extras fills fl_photo_view.
 */
package com.quaverio.photoactivity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.quaverio.R;

/**
 * 图片浏览：有 url 时按地址浏览并显示描述，否则按图集 id 显示 PhotoViewFragment
 */
public class ViewPagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);
        Bundle extras = getIntent().getExtras();
        String[] urls = extras.getStringArray("url");
        if (urls == null) {
            // Only on a first creation: after recreation the fragment manager restores the
            // fragment already added, and replacing it again would rebuild it.
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.fl_photo_view, PhotoViewFragment.getFragment(extras)).commit();
            }
            return;
        }
        ((MyViewPager) findViewById(R.id.vp_photos)).setAdapter(new UrlPagerAdapter(urls));
        ((TextView) findViewById(R.id.tv_des)).setText(extras.getString("des"));
    }
}
