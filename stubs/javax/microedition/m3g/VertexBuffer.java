// Stand-in for the phone's 3D API (JSR-184): lets the game run in the emulator and draws nothing.
package javax.microedition.m3g;

public class VertexBuffer {
    /**
     * Nothing is kept or checked; the real setPositions needs three components per vertex.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }

    public void setColors(VertexArray colors) {
    }

    public void setDefaultColor(int argb) {
    }
}
