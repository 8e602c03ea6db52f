/*
 * Stand-in for Google Maps (play-services-maps): the map needs Google Play services on the device,
 * which can't be had here. A plain androidx Fragment (from a <fragment> tag or added in code) with
 * an empty view; it makes its GoogleMap once attached and then hands it, on the main thread, to
 * every callback given to getMapAsync.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (map != null) {
            deliver();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (map == null) {
            map = new GoogleMap(context);
        }
        deliver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    private void deliver() {
        final GoogleMap readyMap = map;
        for (final OnMapReadyCallback callback : pending) {
            mainHandler.post(new Runnable() {
                public void run() {
                    callback.onMapReady(readyMap);
                }
            });
        }
        pending.clear();
    }
}
