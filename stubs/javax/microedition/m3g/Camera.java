// Stand-in for the phone's 3D API (JSR-184): lets the game run in the emulator and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    /**
     * Nothing is stored here; the real Camera keeps the projection.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
