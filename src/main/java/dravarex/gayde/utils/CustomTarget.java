/*
 * Receives a bitmap from Picasso and writes it to the path given at construction by calling
 * GaydeActivity.saveBitmap, while failed and pending loads are ignored.
 */
package dravarex.gayde.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import dravarex.gayde.activities.GaydeActivity;

//Picasso target that saves the loaded bitmap to path
public class CustomTarget implements Target {

    public String path;
    public CustomTarget(String path){
        this.path = path;
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

        // Saving runs on a new thread started for each loaded bitmap, so the file write stays off
        // the thread that delivers the callback.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                GaydeActivity.saveBitmap(bitmap,path);
            }
        });
        thread.start();

    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
