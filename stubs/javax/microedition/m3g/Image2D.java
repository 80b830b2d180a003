// Stand-in for the phone's 3D API (JSR-184): lets the game run in the emulator and draws nothing.
package javax.microedition.m3g;

public class Image2D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int width;
    private final int height;

    /**
     * Format and sizes go unchecked here; the real Image2D rejects invalid ones.
     */
    public Image2D(int format, int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** image is a javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image) {
        this(format, ((javax.microedition.lcdui.Image) image).getWidth(), ((javax.microedition.lcdui.Image) image).getHeight());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Pixels are discarded; the real set copies them into the image.
     */
    public void set(int x, int y, int width, int height, byte[] image) {
    }
}
