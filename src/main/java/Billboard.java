import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;

/**
 * A sprite drawn at transform. It is built as a light of a few pixels on the screen, in the colour
 * that extra names; loadSprite gives a track billboard its picture /res/bb_<id>.tex instead, drawn
 * 16 units to a pixel of it at scale 256.
 */
final class Billboard
  extends Prop
{
    /**
     * extra picks one of these, so it may only be 0 or 1.
     */
    static final int[] LIGHT_COLORS = { 0xFFFFE0, 0xFF2020 };
    static final int LIGHT_SIZE = 4;

    public Transform transform = new Transform();
    Sprite3D sprite;
    Appearance appearance = new Appearance();
    int width;

    Billboard(int id, int extra)
    {
        CompositingMode mode = new CompositingMode();
        mode.setBlending(CompositingMode.ALPHA);
        appearance.setCompositingMode(mode);
        Image light = Image.createImage(LIGHT_SIZE, LIGHT_SIZE);
        Graphics g = light.getGraphics();
        g.setColor(LIGHT_COLORS[extra]);
        g.fillRect(0, 0, LIGHT_SIZE, LIGHT_SIZE);
        // Unscaled, the light keeps LIGHT_SIZE pixels on screen at any distance; Image2D.RGB drops
        // alpha.
        sprite = new Sprite3D(false, new Image2D(Image2D.RGB, light), appearance);
    }

    void loadSprite(int id)
    {
        Image2D picture = Material.loadImage("/res/bb_" + id + ".tex", true);
        // Scaled, so its size comes from transform.
        sprite = new Sprite3D(true, picture, appearance);
        // A 32-pixel picture at scale 256 gives 512 units; at scale 128 it gives 256.
        width = (picture.getWidth() << 4) * scale >> 8;
        int height = (picture.getHeight() << 4) * scale >> 8;
        // it stands on its place: its middle is half its height up
        transform.setIdentity();
        transform.postTranslate(posX / Options.worldScale, posY / Options.worldScale, (posZ + (height >> 1)) / Options.worldScale);
        // Depth scale 1: the sprite is flat.
        transform.postScale(width / Options.worldScale, height / Options.worldScale, 1);
    }

    /** A billboard has no mesh. */
    void loadMesh(int id, byte[] data)
    {
    }

    int getSize()
    {
        return width;
    }

    int getType()
    {
        return 1;
    }

    boolean isDirectional()
    {
        return false;
    }

    void render(Graphics3D g3d)
    {
        g3d.render(sprite, transform);
    }

    void release()
    {
        sprite.setAppearance(null);
        sprite = null;
    }
}
