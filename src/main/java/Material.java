import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/**
 * A texture of the track: kind 1 a road's, kind 2 a side wall's, read from the picture
 * /res/tex<kind>_<id>.tex.
 */
final class Material
{
    public Texture2D texture;

    static Material create(int kind, int textureId, boolean filtered, boolean alpha, int wrapS, int wrapT, boolean unused1, boolean unused2)
    {
        Material material = new Material();
        // The picture is read from /res/tex<kind>_<id>.tex, so kind and textureId must name a
        // shipped resource.
        material.texture = new Texture2D(loadImage("/res/tex" + kind + "_" + textureId + ".tex", alpha));
        material.texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, filtered ? Texture2D.FILTER_LINEAR : Texture2D.FILTER_NEAREST);
        material.texture.setWrapping(wrapS, wrapT);
        // FUNC_REPLACE makes the texel colour replace the mesh's own colour instead of being mixed
        // with it.
        material.texture.setBlending(Texture2D.FUNC_REPLACE);
        return material;
    }

    /**
     * Frame 0 of a picture resource as a 3D image, RGB or, with alpha, RGBA.
     */
    static Image2D loadImage(String name, boolean alpha)
    {
        Background picture = new Background();
        Game.loadResource(name);
        picture.load(Game.resourceBuffer, 0);
        picture.cacheImages(0, 0, 0, -1);
        return new Image2D(alpha ? Image2D.RGBA : Image2D.RGB, picture.images[0][0]);
    }

    void release()
    {
        texture = null;
    }
}
