/*
 * Stand-in for Google Maps (play-services-maps): the map needs Google Play services on the device,
 * which can't be had here. The callback that SupportMapFragment.getMapAsync calls with the map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
