package com.kv.popupimageview.helper;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.kv.popupimageview.R;
import com.kv.popupimageview.listener.OnDismiss_Listener;
import com.squareup.picasso.Picasso;

/**
 * Loads one image into a popup_photo_full view and wires its close button to the popup that
 * registered itself through setInterface.
 */
public class SetImageBitmap {
    /**
     * This is static, so all pages share one listener and the latest setInterface call wins.
     */
    private static OnDismiss_Listener onDismissListener;

    public SetImageBitmap(Context context, View contentView, String imageUrl) {
        ImageView image = contentView.findViewById(R.id.image);
        Picasso.get().load(imageUrl).into(image);
        contentView.findViewById(R.id.btn_close).setOnClickListener(v -> {
            // Until a popup has registered, the close button does nothing.
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        });
    }

    public static void setInterface(OnDismiss_Listener listener) {
        onDismissListener = listener;
    }
}
