// Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (Google Play services vision), written for
// this app. Decoding is handed to ZXing: the frame's pixels go through RGBLuminanceSource and HybridBinarizer to
// ZXing's QR code reader (or to its MultiFormatReader when ALL_FORMATS is asked for), and once more as a pure
// barcode when that finds nothing. Each distinct value keeps the id it was first given, so a code seen on many
// frames is one item.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private final int formats;
    private final Map<String, Integer> ids = new HashMap<>();

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Any mask other than ALL_FORMATS reads QR codes only, unlike the library, which honours
        // each format bit set.
        Reader reader = formats == Barcode.ALL_FORMATS ? new MultiFormatReader() : new QRCodeReader();
        Result result;
        try {
            result = reader.decode(image, hints);
        } catch (ReaderException e) {
            // ZXing's finder misses a few flawless codes; a frame that holds only the code (a ticket on a
            // screen) is read again as a pure barcode
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            try {
                result = reader.decode(image, hints);
            } catch (ReaderException again) {
                return found;
            }
        }
        Integer id = ids.get(result.getText());
        if (id == null) {
            id = ids.size();
            ids.put(result.getText(), id);
        }
        // Codes other than QR are tagged ALL_FORMATS and at most one code per frame is returned;
        // the library gives each code's own format and every code it finds.
        int format = result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? Barcode.QR_CODE : Barcode.ALL_FORMATS;
        found.put(id, new Barcode(format, result.getText()));
        return found;
    }
}
