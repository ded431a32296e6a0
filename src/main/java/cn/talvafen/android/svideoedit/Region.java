package cn.talvafen.android.svideoedit;

/** A rectangle in view pixels, top-left origin; -1 width or height means the source's own size. */
public class Region {
    public int x;
    public int y;
    public int width;
    public int height;

    public Region(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
