/*
 * Map cluster item for one customer, built once and immutable. Its position places the marker, and
 * the customer name serves as the title.
 */
package com.zaldetia.asis.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class CustomerMarker implements ClusterItem {
    private final LatLng position;
    private final String customerName;
    private final String customerLogo;

    public CustomerMarker(LatLng position, String customerName, String customerLogo) {
        this.position = position;
        this.customerName = customerName;
        this.customerLogo = customerLogo;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return customerName;
    }

    /**
     * No snippet is given, so any info window built from this item shows only the title.
     */
    @Override
    public String getSnippet() {
        return null;
    }

    public String getCustomerName() {
        return customerName;
    }

    /**
     * Kept for callers; the ClusterItem methods above do not use it.
     */
    public String getCustomerLogo() {
        return customerLogo;
    }
}
