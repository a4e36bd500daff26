// Stand-in for com.google.android.gms.maps.MapFragment (Google Play services maps), written for this app.
// A framework Fragment whose view is a plain light panel listing the markers' titles; no map is drawn.
// The GoogleMap exists from construction, so getMap() answers as soon as the layout is inflated.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap(this);
    private TextView label;

    /**
     * The Maps MapFragment gives null here until its view exists; this one always returns its map.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout panel = new FrameLayout(getActivity());
        panel.setBackgroundColor(Color.rgb(0xE8, 0xEA, 0xE0));
        label = new TextView(getActivity());
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.DKGRAY);
        panel.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        showMarkers();
        return panel;
    }

    // Markers may be added from any thread, so the text is set on the view's own thread.
    void showMarkers() {
        final TextView view = label;
        if (view == null) {
            return;
        }
        final StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : map.getMarkers()) {
            if (marker.getTitle() != null) {
                text.append(text.length() > 0 ? "\n" : "").append(marker.getTitle());
            }
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }
}
