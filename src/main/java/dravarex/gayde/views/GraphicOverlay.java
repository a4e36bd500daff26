package dravarex.gayde.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * View laid over the camera picture of the ticket scanner. The barcode trackers add and remove
 * their graphics here, from the detector's thread; every graphic is drawn on each pass.
 */
public class GraphicOverlay extends View {
    /**
     * Guards mGraphics, which trackers change from the detector's thread while onDraw reads it on
     * the UI thread.
     */
    private final Object mLock = new Object();
    /**
     * A set: adding the same graphic twice draws it once, and the drawing order is unspecified.
     */
    private Set<Graphic> mGraphics = new HashSet<>();

    /**
     * One item drawn on the overlay, updated with the detected item T
     */
    public static abstract class Graphic<T> {
        private GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public abstract void updateItem(T item);

        public void postInvalidate() {
            // postInvalidate may be called from any thread.
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        // Invalidates outside the lock; onDraw takes the lock itself.
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
