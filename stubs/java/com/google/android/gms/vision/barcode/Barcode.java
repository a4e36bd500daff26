// Stand-in for com.google.android.gms.vision.barcode.Barcode (Google Play services vision), written for this
// app: one code found by BarcodeDetector.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

public class Barcode {

    public static final int ALL_FORMATS = 0;
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;

    private final Rect boundingBox;

    Barcode(int format, String rawValue, Rect boundingBox) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = rawValue;
        this.boundingBox = boundingBox;
    }

    /** Where the code is in the frame, in the frame's pixels. */
    public Rect getBoundingBox() {
        return new Rect(boundingBox);
    }
}
