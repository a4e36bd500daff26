/*
 * Lets the user move a fixed-ratio frame over a picture and saves the framed part. onCreate
 * decodes the picture with decodeFile, down-sampled until neither side exceeds 2000 px. It then
 * builds CropView, which keeps the frame in bitmap pixels and maps it to the screen with the scale
 * and offsets from onSizeChanged. Dragging moves the frame, clamped to the picture. The done
 * button writes getCrop as JPEG at quality 90 into a temp file of the cache folder and returns its
 * path; a failure there returns RESULT_CANCELED.
 */
package dravarex.gayde.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import dravarex.gayde.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crop screen. Shows the picture of the extra "image-path" with a frame of the ratio
 * "aspectX":"aspectY" that the user drags into place. Done writes the framed part as JPEG into the
 * cache folder and returns its path in "image-path"; cancel returns RESULT_CANCELED.
 */
public class CropImage extends Activity {

    CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        Intent intent = getIntent();
        // Missing aspect extras default to 1:1, a square frame.
        cropView = new CropView(this, decodeFile(intent.getStringExtra("image-path")),
                intent.getIntExtra("aspectX", 1), intent.getIntExtra("aspectY", 1));
        ((FrameLayout) findViewById(R.id.crop_image_frame)).addView(cropView);

        findViewById(R.id.crop_image_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.crop_image_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // createTempFile picks a unique name starting with "crop" in the cache folder,
                    // so earlier crops are not overwritten.
                    File outputFile = File.createTempFile("crop", ".jpg", getCacheDir());
                    FileOutputStream fOut = new FileOutputStream(outputFile);
                    cropView.getCrop().compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                    fOut.flush();
                    fOut.close();
                    setResult(RESULT_OK, new Intent().putExtra("image-path", outputFile.getAbsolutePath()));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while writing, including in getCrop, ends as a cancel; the
                    // screen still finishes below.
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
    }

    /**
     * Decodes the picture halved until both sides are at most 2000 px
     */
    static Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Example: 4500x3000 needs 4500 > 2000, so 2; then 2250 > 2000, so 4; 1125x750 fits,
        // giving inSampleSize 4. Sides are compared by integer division.
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > 2000 || options.outHeight / options.inSampleSize > 2000) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The second pass decodes the pixels with the chosen sample size.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The picture, fitted into the view, with the frame; the frame is kept in pixels of the bitmap
     */
    static class CropView extends View {
        Bitmap bitmap;
        RectF crop;
        /**
         * scale, left and top map bitmap pixels to the view and are set in onSizeChanged; lastX
         * and lastY hold the previous touch point in view pixels.
         */
        float scale, left, top, lastX, lastY;
        Paint paint = new Paint();

        CropView(Context context, Bitmap bitmap, int aspectX, int aspectY) {
            super(context);
            this.bitmap = bitmap;
            // The largest frame of the ratio, centred
            float width = bitmap.getWidth();
            // Example: a 1000x800 bitmap at 1:1 first gives 1000x1000. That is taller than 800, so
            // the frame becomes 800x800.
            float height = width * aspectY / aspectX;
            if (height > bitmap.getHeight()) {
                height = bitmap.getHeight();
                width = height * aspectX / aspectY;
            }
            crop = new RectF(0, 0, width, height);
            // Centring the 800x800 example offsets it by (100, 0).
            crop.offset((bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Fits the whole bitmap: a 500x500 view and a 1000x800 bitmap give min(0.5, 0.625) =
            // 0.5, left 0 and top (500 - 400) / 2 = 50.
            scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            left = (w - bitmap.getWidth() * scale) / 2;
            top = (h - bitmap.getHeight() * scale) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Translating and then scaling lets everything below be drawn in bitmap pixels, the
            // same units as crop.
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // Darkens the picture outside the frame
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            canvas.drawRect(0, 0, bitmap.getWidth(), crop.top, paint);
            canvas.drawRect(0, crop.bottom, bitmap.getWidth(), bitmap.getHeight(), paint);
            canvas.drawRect(0, crop.top, crop.left, crop.bottom, paint);
            canvas.drawRect(crop.right, crop.top, bitmap.getWidth(), crop.bottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            // The canvas is scaled, so dividing by scale keeps the border 2 screen pixels wide.
            paint.setStrokeWidth(2 / scale);
            canvas.drawRect(crop, paint);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only moves shift the frame; other actions just record the touch point.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moves the frame by the finger's way, kept inside the picture
                float dx = (event.getX() - lastX) / scale;
                float dy = (event.getY() - lastY) / scale;
                // The step is clamped so the frame stays inside the picture: with left 100 and
                // right 900 on a 1000 px width, dx stays within -100..100.
                dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, dx));
                dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, dy));
                crop.offset(dx, dy);
                invalidate();
            }
            // Saving the point after every event, including the touch-down, makes the first move
            // measure from where the finger landed.
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }

        Bitmap getCrop() {
            // The frame's float edges are truncated to whole pixels, so the result can be a pixel
            // smaller than the frame.
            return Bitmap.createBitmap(bitmap, (int) crop.left, (int) crop.top, (int) crop.width(), (int) crop.height());
        }
    }
}
