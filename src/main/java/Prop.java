import javax.microedition.m3g.Graphics3D;

/**
 * An object placed along the track: a Model (type 0) or a Billboard (type 1).
 */
abstract class Prop
{
    /** How far ahead along the track an object is listed beyond its own size. */
    static final int VIEW_RANGE = 12000;

    short posX;
    short posY;
    short posZ;
    /** The heading, 4096 a turn, and the tilt about the object's own x axis. */
    int angle;
    int tilt;
    /** 256 = 1.0 */
    int scale = 256;

    /**
     * Places the object at x, y and z + lift, turned by angle and tilted by tilt, at scale.
     */
    void setPlacement(int x, int y, int z, int angle, int tilt, int lift, int scale)
    {
        posX = (short) x;
        posY = (short) y;
        // All three are kept as shorts, so values outside -32768 to 32767 wrap.
        posZ = (short) (z + lift);
        this.angle = angle;
        this.tilt = tilt;
        this.scale = scale;
    }

    void setRotation(int angle)
    {
        this.angle = angle;
    }

    /** The object's size along the track. */
    abstract int getSize();

    int getRangeBack()
    {
        return getSize();
    }

    int getRangeFront()
    {
        // An object is listed from its size behind the view to 12000 beyond its size ahead, so
        // size 300 gives 300 and 12300.
        return getSize() + VIEW_RANGE;
    }

    abstract int getType();

    /** A directional object is turned to face the way the view looks along the track. */
    abstract boolean isDirectional();

    abstract void loadMesh(int id, byte[] data);

    abstract void loadSprite(int id);

    abstract void render(Graphics3D g3d);

    abstract void release();
}
