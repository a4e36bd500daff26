/*
 * Turns pictures into circular crops, resized copies and a full-screen viewer. getCircularBitmap
 * paints the source through a clamped shader onto a new square, and getImgSize only reads a file's
 * header. getResizedBitmap takes the height before the width. showZoomableImage decodes through
 * GaydeActivity.decodeSampledBitmapFromFile and hands the ImageView to ZoomTouchListener. That
 * listener keeps its own matrix: pinches scale it about the fingers' focus, one-finger moves
 * translate it, and after every event the matrix is written back into the view.
 */
package dravarex.gayde.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import dravarex.gayde.activities.GaydeActivity;

/**
 * Picture helpers: sizes, scaling, circular crops and a full-screen zoomable view.
 */
public class ImageUtils {

    /**
     * The largest centred circle of the bitmap, on a transparent square; null stays null.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Side of the square output is the shorter edge, so the circle touches both sides of the
        // square.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix centre = new Matrix();
        // Shifts the shader so the square's centre meets the picture's centre; for a 300x200
        // bitmap size is 200 and the shift is (-50, 0), so columns 50 to 249 are painted.
        centre.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(centre);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // Only pixels inside the circle are painted; the corners keep the transparent start of the
        // new ARGB_8888 bitmap.
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Width and height of the picture file, read without decoding it.
     */
    public static Dimensions getImgSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read, so decodeFile returns no bitmap and just fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Dimensions(options.outWidth, options.outHeight);
    }

    /**
     * The bitmap scaled to newWidth x newHeight (note the order: height first).
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        Matrix matrix = new Matrix();
        // Each axis is scaled separately, so the aspect ratio can change; a 400x300 bitmap with
        // newWidth 200 and newHeight 150 gets factors 0.5 and 0.5.
        matrix.postScale(((float) newWidth) / bm.getWidth(), ((float) newHeight) / bm.getHeight());
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
    }

    /**
     * Shows the picture file full screen; two fingers zoom, one finger moves it, back closes it.
     */
    public static void showZoomableImage(String filePath, Context context) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(GaydeActivity.decodeSampledBitmapFromFile(filePath));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnTouchListener(new ZoomTouchListener(imageView));
        dialog.setContentView(imageView);
        dialog.show();
    }

    /**
     * Pinch zoom and drag on an ImageView through its image matrix, starting from the fitted picture.
     */
    private static class ZoomTouchListener implements View.OnTouchListener {
        private final ImageView imageView;
        private final Matrix matrix = new Matrix();
        private final ScaleGestureDetector scaleDetector;
        private float lastX, lastY;

        ZoomTouchListener(ImageView view) {
            imageView = view;
            scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On the first touch the view still fits the picture; its current image matrix is
            // copied before switching to MATRIX, so the picture does not jump.
            if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
                matrix.set(imageView.getImageMatrix());
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
            }
            // The detector sees every event, so it can follow a pinch that starts in the middle of
            // a gesture.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Go on moving with the finger that stays.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    // Index 1 takes over when the lifted pointer is index 0, otherwise index 0.
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Panning happens only with a single finger and no pinch running.
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    }
                    // Updated on every move, even while pinching, so the next drag starts from
                    // where the finger is now instead of jumping.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
            }
            // Returning true keeps the following events of the gesture coming to this listener.
            imageView.setImageMatrix(matrix);
            return true;
        }
    }
}
