/**
 * Stores one pose record: a slot and weight, a 16-bit offset, a direction and a gradient built
 * from 4096-unit angles through FixedMath, per-axis scales defaulting to 4096, a depth and a dirty
 * flag.
 */
public final class ObjectPose
{
    public short slot = -1;
    public short weight = 1;

    public short offsetU = 0;
    public short offsetV = 0;
    public short offsetW = 0;

    public int angle = 0;

    public int deltaX = 0;
    public int deltaY = 0;
    public int deltaZ = 0;

    public int gradX = 0;
    public int gradY = 0;
    public int gradZ = 0;

    public short flags = 0;
    public int scaleX = 4096;
    public int scaleY = 4096;
    public int scaleZ = 4096;
    public int depth = 0;
    public boolean dirty = false;
    public static int instanceCount = 0;

    /**
     * Each value is truncated to 16 bits, so 40000 is stored as -25536.
     */
    public final void setOffset(int u, int v, int w) {
        offsetU = ((short)u);
        offsetV = ((short)v);
        offsetW = ((short)w);
    }

    /**
     * The products are not shifted, so a table value of 4096 with scale 3 stores 12288.
     * FixedMath.loadTables must have run first.
     */
    public final void setPolarDirection(int scale, int angleXY, int angleZ) {
        angle = angleXY;
        deltaX = (scale * FixedMath.cos(angle));
        deltaY = (scale * FixedMath.sin(angle));
        deltaZ = (scale * FixedMath.sin(angleZ));
    }

    public final void setGradient(int scale, int angleXY, int angleZ) {
        gradX = (scale * FixedMath.cos(angleXY));
        gradY = (scale * FixedMath.sin(angleXY));
        gradZ = (scale * FixedMath.sin(angleZ));
    }
}
