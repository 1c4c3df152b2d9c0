/*
 * Pager adapter that inflates one full-size photo page per entry in images and hands each page to
 * SetImageBitmap, which loads the photo and wires the close button.
 */
package com.kv.popupimageview.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.kv.popupimageview.R;

import java.util.ArrayList;

/**
 * One full-size page per image; a non-null baseUrl is put in front of each image's path.
 */
public class CustomPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<String> images;
    private final String baseUrl;

    public CustomPagerAdapter(Context context, ArrayList<String> images, String baseUrl) {
        this.context = context;
        this.images = images;
        this.baseUrl = baseUrl;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key object, so identity is the
        // match.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.popup_photo_full, container, false);
        // With baseUrl "img/" and entry "a.jpg" the load path is "img/a.jpg"; a null baseUrl uses
        // the entry as is.
        String url = baseUrl == null ? images.get(position) : baseUrl + images.get(position);
        new SetImageBitmap(context, page, url);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key object is the page view, so it can be cast and removed directly.
        container.removeView((View) object);
    }
}
