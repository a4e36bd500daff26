// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps), written for this app.
// No map is drawn: the object keeps its markers and camera, which a test can read through getMarkers()
// and getCameraPosition(); the MapFragment showing it lists the markers' titles as text.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<MarkerOptions> markers = Collections.synchronizedList(new ArrayList<MarkerOptions>());
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private final MapFragment fragment;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        fragment.showMarkers();
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target != null ? update.target : camera.target, update.zoom);
    }

    // The move is done at once; the callback then hears that it finished.
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // durationMs is ignored; the Maps API moves the camera over that many milliseconds,
        // calling onFinish afterwards.
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public List<MarkerOptions> getMarkers() {
        synchronized (markers) {
            return new ArrayList<>(markers);
        }
    }
}
