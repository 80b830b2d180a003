// Stand-in for the phone's 3D API (JSR-184): lets the game run in the emulator and draws nothing.
package javax.microedition.m3g;

/**
 * Keeps no matrix; the real Transform stores and combines a 4x4 matrix.
 */
public class Transform {
    public void setIdentity() {
    }

    public void set(float[] matrix) {
    }

    public void postTranslate(float tx, float ty, float tz) {
    }

    public void postScale(float sx, float sy, float sz) {
    }
}
