/*
 * Stand-in for Google Maps (play-services-maps): the map needs Google Play services on the device,
 * which can't be had here. A camera move made by CameraUpdateFactory: a new centre, a new zoom,
 * or both (null / NaN = keep the current one).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
