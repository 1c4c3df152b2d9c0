/*
 * Callback SetImageBitmap runs when a photo page's close button is tapped.
 */
package com.kv.popupimageview.listener;

public interface OnDismiss_Listener {
    void onDismiss();
}
