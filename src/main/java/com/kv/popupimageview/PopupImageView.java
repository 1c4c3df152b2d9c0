/*
 * A full-screen popup that shows either one image or a swipeable gallery of images over an anchor
 * view. Each constructor inflates its own layout as the popup content and calls init, which shows
 * the popup right away and registers a dismiss callback through the static
 * SetImageBitmap.setInterface. Only after that does the constructor fill the content, with a
 * single-image loader or a ViewPager adapter.
 */
package com.kv.popupimageview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.kv.popupimageview.helper.CustomPagerAdapter;
import com.kv.popupimageview.helper.SetImageBitmap;
import com.kv.popupimageview.listener.OnDismiss_Listener;

import java.util.ArrayList;

public class PopupImageView extends PopupWindow {

    /**
     * Set by init from getContentView, so the constructors can find child views in the inflated
     * layout after the super call.
     */
    private View contentView;

    // It is used for normal ImageView
    public PopupImageView(Context context, View view, String imageUrl) {
        super(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_photo_full, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        init(view);

        // Runs after init, so the popup is already on screen when the image and content view are
        // handed to SetImageBitmap.
        new SetImageBitmap(context, contentView, imageUrl);
    }

    // It is used for gallery view
    public PopupImageView(Context context, View view, ArrayList<String> imagesArr) {
        super(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_photo_pager, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        init(view);

        ViewPager viewPager = contentView.findViewById(R.id.view_pager);
        // The null third argument passes no base URL to the adapter.
        viewPager.setAdapter(new CustomPagerAdapter(context, imagesArr, null));
    }

    // It is used for gallery view
    public PopupImageView(Context context, View view, ArrayList<String> imagesArr, int pos) {
        super(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_photo_pager, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        init(view);

        ViewPager viewPager = contentView.findViewById(R.id.view_pager);
        viewPager.setAdapter(new CustomPagerAdapter(context, imagesArr, null));
        // Set after the adapter, because ViewPager needs an adapter before it can move to a page;
        // for example, pos 2 opens on the third image.
        viewPager.setCurrentItem(pos);
    }

    // It is used for gallery view
    public PopupImageView(Context context, View view, ArrayList<String> imagesArr, int pos, String baseUrl) {
        super(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_photo_pager, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        init(view);

        ViewPager viewPager = contentView.findViewById(R.id.view_pager);
        // An empty baseUrl becomes null, as in the other gallery constructors; baseUrl must not be
        // null, since equalsIgnoreCase is called on it.
        baseUrl = baseUrl.equalsIgnoreCase("") ? null : baseUrl;
        viewPager.setAdapter(new CustomPagerAdapter(context, imagesArr, baseUrl));
        viewPager.setCurrentItem(pos);
    }

    /**
     * Must run before any findViewById on contentView, because it is what assigns the field.
     */
    private void init(View view) {
        contentView = getContentView();
        setElevation(5.0f);

        //Make Inactive Items Outside Of PopupWindow
        setFocusable(true);
        //Make Outside Touchable
        setOutsideTouchable(true);
        //Show Popup Window
        showAtLocation(view, Gravity.CENTER, 0, 0);

        //Set Event To Dismiss Popup Window
        SetImageBitmap.setInterface(new OnDismiss_Listener() {
            @Override
            public void onDismiss() {
                // Closes this popup when SetImageBitmap fires the dismiss event.
                dismiss();
            }
        });
    }

}
