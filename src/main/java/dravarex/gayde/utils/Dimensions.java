package dravarex.gayde.utils;

/**
 * Width and height of a picture, in pixels.
 */
public class Dimensions {
    /**
     * Public and mutable, no checks; getImgSize gives -1 for both when the file cannot be read.
     */
    public int width;
    public int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
