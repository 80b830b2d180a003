// Stand-in for the phone's 3D API (JSR-184): lets the game run in the emulator and draws nothing.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    /**
     * Nothing is kept; the real Sprite3D throws on a null image.
     */
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
    }

    public void setAppearance(Appearance appearance) {
    }
}
