// Stand-in for the phone's 3D API (JSR-184): lets the game run in the emulator and draws nothing.
package javax.microedition.m3g;

public class Appearance {
    /**
     * Nothing is kept here; the real Appearance stores each component.
     */
    public void setCompositingMode(CompositingMode mode) {
    }

    public void setPolygonMode(PolygonMode mode) {
    }

    public void setMaterial(Material material) {
    }

    public void setTexture(int index, Texture2D texture) {
    }
}
