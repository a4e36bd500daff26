// Stand-in for android.support.v7.graphics.Palette (support library palette-v7), written for this app.
// Only the members the app calls. The swatches are counted from the bitmap's own pixels: each pixel
// falls into a box of 4 bits per channel, a box's colour is the mean of its pixels, and the swatches
// come most populous first.
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Colours are counted in fixed boxes and sorted by pixel count, unlike the support library's
 * Palette, which splits colours by median cut and by default drops near-black, near-white and
 * similar colours. This stub filters nothing out, so those colours can appear as swatches here.
 */
public final class Palette {

    private final List<Swatch> swatches;

    private Palette(List<Swatch> swatches) {
        this.swatches = swatches;
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    public List<Swatch> getSwatches() {
        return Collections.unmodifiableList(swatches);
    }

    public static final class Builder {
        // About 112 x 112 pixels are looked at, whatever the bitmap's size.
        private static final int SAMPLE_AREA = 112 * 112;

        private final Bitmap bitmap;
        private int maxColors = 16;

        Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Builder maximumColorCount(int colors) {
            maxColors = colors;
            return this;
        }

        public Palette generate() {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int step = Math.max(1, (int) Math.sqrt((double) width * height / SAMPLE_AREA));
            Map<Integer, long[]> boxes = new HashMap<>();
            for (int y = 0; y < height; y += step) {
                for (int x = 0; x < width; x += step) {
                    int pixel = bitmap.getPixel(x, y);
                    int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                    Integer key = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
                    long[] box = boxes.get(key);
                    if (box == null) {
                        box = new long[4];
                        boxes.put(key, box);
                    }
                    box[0]++;
                    box[1] += r;
                    box[2] += g;
                    box[3] += b;
                }
            }
            List<Swatch> swatches = new ArrayList<>();
            for (long[] box : boxes.values()) {
                swatches.add(new Swatch(Color.rgb((int) (box[1] / box[0]), (int) (box[2] / box[0]),
                        (int) (box[3] / box[0])), (int) box[0]));
            }
            Collections.sort(swatches, new Comparator<Swatch>() {
                @Override
                public int compare(Swatch a, Swatch b) {
                    return b.population - a.population;
                }
            });
            if (swatches.size() > maxColors) {
                swatches = new ArrayList<>(swatches.subList(0, maxColors));
            }
            return new Palette(swatches);
        }
    }

    public static final class Swatch {
        private final int rgb;
        private final int population;

        Swatch(int rgb, int population) {
            this.rgb = rgb;
            this.population = population;
        }

        public int getRgb() {
            return rgb;
        }
    }
}
