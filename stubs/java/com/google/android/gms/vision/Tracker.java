// Stand-in for com.google.android.gms.vision.Tracker (Google Play services vision), written for this app:
// follows one detected item; MultiProcessor calls these as the item appears, is seen again, goes missing
// and is gone.
package com.google.android.gms.vision;

public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
