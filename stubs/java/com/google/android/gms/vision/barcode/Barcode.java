// Stand-in for com.google.android.gms.vision.barcode.Barcode (Google Play services vision), written for this
// app: one code found by BarcodeDetector.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int ALL_FORMATS = 0;
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;

    /**
     * Only format and rawValue are set here, while the library's Barcode also fills displayValue,
     * valueFormat and corner points.
     */
    Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
    }
}
