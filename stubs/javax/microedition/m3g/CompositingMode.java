// Stand-in for the phone's 3D API (JSR-184): lets the game run in the emulator and draws nothing.
package javax.microedition.m3g;

public class CompositingMode {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    /**
     * Any mode is accepted; the real setBlending throws on an unknown one.
     */
    public void setBlending(int mode) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
