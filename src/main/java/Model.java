import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A mesh placed on the track. Its mesh, from the archive getArchiveName names: a 16-bit vertex
 * count, each vertex's 16-bit x, y and z, its ARGB colour, a 16-bit triangle count and each
 * triangle's three vertex indices (bytes). Its properties, from /meshprop, read as arrays: its size;
 * its animation type and flags; the vertices that carry attachments, always drawn and drawn at
 * detail level 1.
 */
final class Model
  extends Prop
{
    static final int MODEL_COUNT = 100;
    static final String MESH_ARCHIVE = "/mesh";
    static final int FLAG_DIRECTIONAL = 1;

    static short[] sizes = new short[MODEL_COUNT];
    static byte[] animTypes = new byte[MODEL_COUNT];
    static byte[] flags = new byte[MODEL_COUNT];
    static short[][][] attachments = new short[MODEL_COUNT][][];
    static short attachX;
    static short attachY;
    static short attachZ;
    static VertexBuffer shadowQuad;
    static IndexBuffer shadowStrip;
    static Appearance shadowAppearance;

    int modelId;
    short[] vertices;
    VertexBuffer vertexBuffer;
    IndexBuffer triangles;
    Appearance appearance;
    int offsetX;
    int offsetY;
    int offsetZ;

    static String getArchiveName(int id)
    {
        return MESH_ARCHIVE;
    }

    void loadMesh(int id, byte[] data)
    {
        modelId = id;
        int pos = 0;
        // The count is little-endian and unsigned, and each vertex takes three shorts, so bytes 04
        // 00 give 4 vertices and 12 shorts.
        vertices = new short[3 * ((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8)];
        for (int i = 0; i < vertices.length; i++, pos += 2) {
            // The high byte is not masked, so coordinates are signed: FF FF reads as -1.
            vertices[i] = (short) ((data[pos] & 0xFF) | data[pos + 1] << 8);
        }
        VertexArray positions = new VertexArray(vertices.length / 3, 3, 2);
        positions.set(0, vertices.length / 3, vertices);
        vertexBuffer = new VertexBuffer();
        // Positions stay in file units; the scale 1 / worldScale turns them into world units when
        // drawn.
        vertexBuffer.setPositions(positions, 1.0f / Options.worldScale, null);
        // The colour's four bytes come lowest first, so the fourth byte in the file is the alpha.
        vertexBuffer.setDefaultColor((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 24);
        // Indices are single unsigned bytes, so a triangle can only use vertices 0 to 255.
        int[] indices = new int[3 * ((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8)];
        int[] lengths = new int[indices.length / 3];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = data[pos++] & 0xFF;
            // Every strip has length 3, so each triangle stands alone.
            lengths[i / 3] = 3;
        }
        triangles = new TriangleStripArray(indices, lengths);
        PolygonMode mode = new PolygonMode();
        // Back faces are dropped, so the winding of each triangle in the file decides which side
        // shows.
        mode.setCulling(PolygonMode.CULL_BACK);
        appearance = new Appearance();
        appearance.setPolygonMode(mode);
    }

    void loadProperties(int id, byte[] data)
    {
        ResourceArchive.beginRead(data);
        sizes[id] = ResourceArchive.readShorts()[0];
        byte[] kinds = ResourceArchive.readBytes();
        animTypes[id] = kinds[0];
        flags[id] = kinds[1];
        // Side 0 lists the always-drawn attachment vertices, and side 1 those drawn at detail
        // level 1.
        attachments[id] = new short[][] { ResourceArchive.readShorts(), ResourceArchive.readShorts() };
        ResourceArchive.endRead();
    }

    /** A model has no sprite. */
    void loadSprite(int id)
    {
    }

    int getAnimType()
    {
        return animTypes[modelId];
    }

    boolean hasFlag(int flag)
    {
        return (flags[modelId] & flag) != 0;
    }

    int getSize()
    {
        // scale is 8.8 fixed point, so size 100 at scale 384 gives 150.
        return sizes[modelId] * scale >> 8;
    }

    int getType()
    {
        return 0;
    }

    boolean isDirectional()
    {
        return hasFlag(FLAG_DIRECTIONAL);
    }

    /**
     * Moves the model to x, y and z, drawn shifted by the offset.
     */
    void setPose(int x, int y, int z, int dx, int dy, int dz)
    {
        posX = (short) x;
        posY = (short) y;
        posZ = (short) z;
        offsetX = dx;
        offsetY = dy;
        offsetZ = dz;
    }

    /**
     * Leaves the model's placement in FixedMath.matrixState: its translation is 16 units to one.
     */
    private void place()
    {
        AffineMatrix m = FixedMath.matrixState;
        m.setTranslation(posX + offsetX, posY + offsetY, posZ + offsetZ);
        m.rotateZ(angle);
        m.rotateX(tilt);
        m.scale(scale, scale, scale);
    }

    void render(Graphics3D g3d)
    {
        place();
        AffineMatrix m = FixedMath.matrixState;
        // The translation is kept at 16 units to one, so >> 4 returns world units: 1600 gives 100.
        FixedMath.toTransform(FixedMath.modelTransform, m.m03 >> 4, m.m13 >> 4, m.m23 >> 4);
        g3d.render(vertexBuffer, triangles, appearance, FixedMath.modelTransform);
    }

    /**
     * Draws a flat square of the model's size in the colour argb on the ground under it, moved by
     * dx and dy.
     */
    void renderShadow(Graphics3D g3d, int dx, int dy, int argb)
    {
        if (shadowQuad == null) {
            VertexArray corners = new VertexArray(4, 3, 1);
            // Corners run from -1 to 1, so after postScale the square's side is twice getSize().
            corners.set(0, 4, new byte[] { -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0 });
            shadowQuad = new VertexBuffer();
            shadowQuad.setPositions(corners, 1.0f, null);
            FixedMath.scratch[0] = 4;
            // One strip of four vertices from index 0 makes the two triangles of the square.
            shadowStrip = new TriangleStripArray(0, FixedMath.scratch);
            CompositingMode mode = new CompositingMode();
            mode.setBlending(CompositingMode.ALPHA);
            shadowAppearance = new Appearance();
            shadowAppearance.setCompositingMode(mode);
        }
        // Every model shares this quad, so its colour is set again on each call.
        shadowQuad.setDefaultColor(argb);
        Transform t = FixedMath.modelTransform;
        t.setIdentity();
        // z + 1 lifts the square one unit above the model's ground point.
        t.postTranslate((posX + dx) / Options.worldScale, (posY + dy) / Options.worldScale, (posZ + 1) / Options.worldScale);
        t.postScale(getSize() / Options.worldScale, getSize() / Options.worldScale, 1);
        g3d.render(shadowQuad, shadowStrip, shadowAppearance, t);
    }

    /**
     * Sets attachX, attachY and attachZ to the attachment's vertex, placed with the model when
     * placed is set, and t to that point.
     */
    void getAttachmentTransform(Transform t, int side, int index, boolean placed, boolean unused)
    {
        int v = attachments[modelId][side][index] * 3;
        int x = vertices[v];
        int y = vertices[v + 1];
        int z = vertices[v + 2];
        if (placed) {
            place();
            AffineMatrix m = FixedMath.matrixState;
            // Rotation entries carry 12 fraction bits (4096 = 1.0) and the translation 4, so m00 =
            // 4096 with x = 10 adds 10.
            attachX = (short) ((m.m00 * x + m.m01 * y + m.m02 * z >> 12) + (m.m03 >> 4));
            attachY = (short) ((m.m10 * x + m.m11 * y + m.m12 * z >> 12) + (m.m13 >> 4));
            attachZ = (short) ((m.m20 * x + m.m21 * y + m.m22 * z >> 12) + (m.m23 >> 4));
        } else {
            attachX = (short) x;
            attachY = (short) y;
            attachZ = (short) z;
        }
        t.setIdentity();
        t.postTranslate(attachX / Options.worldScale, attachY / Options.worldScale, attachZ / Options.worldScale);
    }

    void release()
    {
        vertices = null;
        vertexBuffer = null;
        triangles = null;
        appearance = null;
    }
}
