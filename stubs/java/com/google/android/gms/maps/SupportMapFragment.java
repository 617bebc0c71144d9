// Stand-in for the Google Maps SDK: a fragment showing a plain "Map" panel instead of map tiles.
// A tap on it becomes a map click at the LatLng under the finger (see GoogleMap.tap).
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private boolean viewCreated;
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

    public SupportMapFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        map = new GoogleMap(requireContext());

        final FrameLayout panel = new FrameLayout(requireContext());
        panel.setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE0));
        TextView label = new TextView(requireContext());
        label.setText("Map");
        panel.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        final int touchSlop = ViewConfiguration.get(requireContext()).getScaledTouchSlop();
        panel.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getX() - downX) <= touchSlop
                        && Math.abs(event.getY() - downY) <= touchSlop) {
                    // A tap, not a drag.
                    v.performClick();
                    if (map != null) {
                        map.tap(event.getX(), event.getY(), v.getWidth(), v.getHeight());
                    }
                }
                return true;
            }
        });
        return panel;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        for (OnMapReadyCallback callback : pending) {
            deliver(callback);
        }
        pending.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
        map = null;
    }

    /** The callback gets the map on the main looper, once this fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (viewCreated && map != null) {
            deliver(callback);
        } else {
            pending.add(callback);
        }
    }

    /** The map behind the current view, or null while there is no view. */
    public GoogleMap getMap() {
        return map;
    }

    private void deliver(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The view may have gone meanwhile; the callback then waits for the next one.
                if (map != null) {
                    callback.onMapReady(map);
                } else {
                    pending.add(callback);
                }
            }
        });
    }
}
