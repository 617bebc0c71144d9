package com.raldaro.towaiter.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that reports when a touch starts on the map, so a scrolling parent can be told
 * to leave the gesture to the map.
 */
public class MapFragment extends SupportMapFragment {

    public interface OnTouchListener {
        void onTouch();
    }

    private OnTouchListener mListener;

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout frameLayout = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN && mListener != null) {
                    mListener.onTouch();
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        if (layout != null) {
            frameLayout.addView(layout);
        }
        return frameLayout;
    }
}
