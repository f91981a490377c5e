/*
 * Shows the "url" addresses in a pager that opens on the page named by the "Index" extra.
 */
package com.quaverio.photoactivity;

import android.app.Activity;
import android.os.Bundle;

import com.quaverio.R;

/**
 * 按地址浏览图片，从第 Index 张开始（从 1 数起）
 */
public class ViewPagerActivityIndex extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager_index);
        MyViewPager viewPager = (MyViewPager) findViewById(R.id.vp_photos_index);
        viewPager.setAdapter(new UrlPagerAdapter(getIntent().getStringArrayExtra("url")));
        // "Index" is a one-based number in string form, so "3" opens page 2, with no animation; a
        // missing or non-numeric value makes parseInt throw NumberFormatException.
        viewPager.setCurrentItem(Integer.parseInt(getIntent().getStringExtra("Index")) - 1, false);
    }
}
