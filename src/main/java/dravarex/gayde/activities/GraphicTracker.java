package dravarex.gayde.activities;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;

import dravarex.gayde.views.GraphicOverlay;

/**
 * Tracker of one detected item: shows its graphic on the overlay while the item is seen and
 * passes every update of the item to the graphic.
 */
class GraphicTracker<T> extends Tracker<T> {
    private GraphicOverlay mOverlay;
    private GraphicOverlay.Graphic<T> mGraphic;

    GraphicTracker(GraphicOverlay overlay, GraphicOverlay.Graphic<T> graphic) {
        mOverlay = overlay;
        mGraphic = graphic;
    }

    @Override
    public void onUpdate(Detector.Detections<T> detectionResults, T item) {
        // Added again on every update, so the graphic comes back after onMissing took it off the
        // overlay.
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<T> detectionResults) {
        // Only hides the graphic; the tracker lives on and the next onUpdate shows it again.
        mOverlay.remove(mGraphic);
    }

    @Override
    public void onDone() {
        mOverlay.remove(mGraphic);
    }
}
