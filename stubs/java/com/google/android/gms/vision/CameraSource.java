// Stand-in for com.google.android.gms.vision.CameraSource (Google Play services vision), written for this app.
// The camera is a device, so the frames come from an image file instead: the Java system property
// "gayde.camera.image" names a PNG or JPEG. While started, a background thread decodes that file (again when
// the property or the file changes) and hands it to the detector 30 times a second. With the
// property unset, or the file unreadable, no frames arrive. Nothing is drawn on the preview surface.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

public class CameraSource {

    /** The system property naming the image file that stands for the camera's picture. */
    public static final String IMAGE_PROPERTY = "gayde.camera.image";

    private final Detector<?> detector;
    private final float fps = 30f;
    private Thread thread;
    private volatile boolean running;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public static class Builder {
        private final CameraSource source;

        /**
         * context is ignored; the Vision builder uses it to open the device camera.
         */
        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public CameraSource build() {
            return source;
        }
    }

    public CameraSource start() throws IOException {
        synchronized (this) {
            if (thread != null) {
                return this;
            }
            running = true;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    feedFrames();
                }
            }, "CameraSource");
            thread.start();
        }
        return this;
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
            running = false;
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        stop();
    }

    private void feedFrames() {
        String path = null;
        long modified = 0;
        Bitmap bitmap = null;
        while (running) {
            String wanted = System.getProperty(IMAGE_PROPERTY);
            if (wanted == null) {
                bitmap = null;
            } else if (!wanted.equals(path) || new File(wanted).lastModified() != modified) {
                modified = new File(wanted).lastModified();
                bitmap = BitmapFactory.decodeFile(wanted);
            }
            path = wanted;
            if (bitmap != null && running) {
                detector.receiveFrame(new Frame.Builder().setBitmap(bitmap).build());
            }
            try {
                Thread.sleep((long) (1000 / fps));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
