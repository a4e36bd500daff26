package dravarex.gayde.activities;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import com.google.android.gms.vision.barcode.Barcode;

import dravarex.gayde.views.GraphicOverlay;

/**
 * Graphic of one tracked barcode: draws its value on the overlay and sends each new value to the
 * scanning screen through the handler (the tracker runs on the detector's thread).
 */
class BarcodeGraphic extends GraphicOverlay.Graphic<Barcode> {
    /**
     * Volatile because updateItem writes it on the detector's thread and draw reads it on the UI
     * thread.
     */
    private volatile Barcode mBarcode;
    private Handler mHandler;
    private String mLastValue;
    private Paint mTextPaint;

    BarcodeGraphic(GraphicOverlay overlay, Handler handler) {
        super(overlay);
        mHandler = handler;
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(36.0f);
    }

    @Override
    public void updateItem(Barcode barcode) {
        mBarcode = barcode;
        // Only a changed value is sent, so a code held in view gives one message, not one per
        // frame. mLastValue starts null, so the first value is always sent.
        if (!barcode.rawValue.equals(mLastValue)) {
            mLastValue = barcode.rawValue;
            mHandler.obtainMessage(0, barcode.rawValue).sendToTarget();
        }
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local so the null check and the drawing see the same barcode.
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }
        // The value is drawn 16 px from the left edge, halfway down the canvas.
        canvas.drawText(barcode.rawValue, 16, canvas.getHeight() / 2, mTextPaint);
    }
}
