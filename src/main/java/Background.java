import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite, picture or font. The data, little-endian: a module count, then each module's width and
 * height (bytes); a palette count, then for each palette one ARGB colour a module; a frame count,
 * then for each frame its tile count and the 16-bit x and y of its origin; then every frame's
 * tiles, 4 bytes each: the module, its x and y from the frame's top-left, and a reserved byte.
 * A frame is drawn with its origin at the given point. A font is a sprite with one frame a glyph,
 * whose character map, fontMap, gives each character code its frame (0xFF: none, a space).
 */
final class Background
{
    /**
     * Must be set before prepareFont, which takes it as the font's map.
     */
    static byte[] fontMap;
    static int textWidth;
    static int textHeight;

    byte[] moduleWidth;
    byte[] moduleHeight;
    /** The kept data: one ARGB colour a module, per palette. */
    int[][] palettes;
    short[] tileStart;
    byte[] tileData;
    short[] originX;
    short[] originY;
    short[] frameWidth;
    short[] frameHeight;
    /** Cached images, per palette and frame. */
    Image[][] images;
    int palette;
    int loadMode;
    boolean keepData;

    byte[] charMap;
    int lineHeight;
    int lineSpacing;

    /**
     * Type 3 keeps the data to draw from and caches nothing. Once a load mode is set, the load ends
     * with finishLoad.
     */
    void setLoadMode(int type, boolean keep)
    {
        loadMode = type;
        keepData = keep;
    }

    /**
     * Copies what it keeps, so the data may be overwritten afterwards.
     */
    void load(byte[] data, int offset)
    {
        int pos = offset;
        // Counts are unsigned bytes, so there are at most 255 modules, palettes and frames.
        int modules = data[pos++] & 0xFF;
        moduleWidth = new byte[modules];
        moduleHeight = new byte[modules];
        for (int m = 0; m < modules; m++) {
            // Kept signed; every reader masks with 0xFF.
            moduleWidth[m] = data[pos++];
            moduleHeight[m] = data[pos++];
        }
        palettes = new int[data[pos++] & 0xFF][modules];
        for (int p = 0; p < palettes.length; p++) {
            for (int m = 0; m < modules; m++, pos += 4) {
                palettes[p][m] = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
            }
        }
        int frames = data[pos++] & 0xFF;
        tileStart = new short[frames + 1];
        originX = new short[frames];
        originY = new short[frames];
        for (int f = 0; f < frames; f++, pos += 5) {
            // Running tile totals: counts 3 and 3 give 0, 3, 6, so frame f's tiles run from
            // tileStart[f] up to tileStart[f + 1].
            tileStart[f + 1] = (short) (tileStart[f] + (data[pos] & 0xFF));
            // The high byte is left signed, so negative origins survive.
            originX[f] = (short) ((data[pos + 1] & 0xFF) | data[pos + 2] << 8);
            originY[f] = (short) ((data[pos + 3] & 0xFF) | data[pos + 4] << 8);
        }
        tileData = new byte[tileStart[frames] * 4];
        System.arraycopy(data, pos, tileData, 0, tileData.length);
        // cacheImages fills each palette's row on first use.
        images = new Image[palettes.length][];
        // Other modes leave the frame sizes unset until finishLoad runs.
        if (loadMode == 0) {
            finishLoad();
        }
    }

    /**
     * Measures the frames: each spans its tiles from its top-left corner.
     */
    void finishLoad()
    {
        int frames = originX.length;
        frameWidth = new short[frames];
        frameHeight = new short[frames];
        for (int f = 0; f < frames; f++) {
            for (int t = 0; t < getTileCount(f); t++) {
                // Tile offsets are unsigned, so frames start at 0. The font's module 1, 4 by 6 at
                // 0, 2, gives a 4 by 8 frame.
                frameWidth[f] = (short) Math.max(frameWidth[f], getTileX(f, t) + getTileWidth(f, t));
                frameHeight[f] = (short) Math.max(frameHeight[f], getTileY(f, t) + getTileHeight(f, t));
            }
        }
    }

    /**
     * Caches the images of frames first..last (-1: the last frame) in palette p, on backColor
     * (-1: transparent).
     */
    void cacheImages(int p, int first, int last, int backColor)
    {
        if (last < 0) {
            last = originX.length - 1;
        }
        if (images[p] == null) {
            images[p] = new Image[originX.length];
        }
        for (int f = first; f <= last; f++) {
            int width = frameWidth[f];
            int[] argb = new int[width * frameHeight[f]];
            for (int i = 0; i < argb.length; i++) {
                // With alpha processing on, a backColor whose top byte is 0 is transparent as
                // well.
                argb[i] = backColor == -1 ? 0 : backColor;
            }
            for (int t = 0; t < getTileCount(f); t++) {
                // Later tiles overwrite earlier ones where they overlap.
                int color = palettes[p][tileData[(tileStart[f] + t) << 2] & 0xFF];
                for (int y = getTileY(f, t); y < getTileY(f, t) + getTileHeight(f, t); y++) {
                    for (int x = getTileX(f, t); x < getTileX(f, t) + getTileWidth(f, t); x++) {
                        argb[y * width + x] = color;
                    }
                }
            }
            images[p][f] = Image.createRGBImage(argb, width, frameHeight[f], true);
        }
    }

    /**
     * Drops the kept data; the cached images and the sizes stay.
     */
    void releaseData()
    {
        // Only the palettes go; after this, only frames with a cached image can be painted.
        palettes = null;
    }

    void release()
    {
        releaseData();
        images = null;
        tileData = null;
        tileStart = null;
    }

    void setPalette(int p)
    {
        palette = p;
    }

    /**
     * Draws the frame's cached image in the current palette, or else draws it from the kept data.
     */
    void paintFrame(Graphics g, int frame, int x, int y, int flags)
    {
        x -= originX[frame];
        y -= originY[frame];
        // A palette that was never cached has a null row.
        if (images[palette] != null && images[palette][frame] != null) {
            g.drawImage(images[palette][frame], x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int t = 0; t < getTileCount(frame); t++) {
            int color = palettes[palette][tileData[(tileStart[frame] + t) << 2] & 0xFF];
            // A tile with alpha 0 is skipped; any other alpha fills solid, since setColor ignores
            // the top byte.
            if ((color >>> 24) != 0) {
                g.setColor(color);
                g.fillRect(x + getTileX(frame, t), y + getTileY(frame, t), getTileWidth(frame, t), getTileHeight(frame, t));
            }
        }
    }

    int getFrameWidth(int frame)
    {
        return frameWidth[frame];
    }

    int getFrameHeight(int frame)
    {
        return frameHeight[frame];
    }

    int getModuleHeight(int module)
    {
        return moduleHeight[module] & 0xFF;
    }

    int getTileCount(int frame)
    {
        return tileStart[frame + 1] - tileStart[frame];
    }

    int getTileX(int frame, int tile)
    {
        return tileData[((tileStart[frame] + tile) << 2) + 1] & 0xFF;
    }

    int getTileY(int frame, int tile)
    {
        return tileData[((tileStart[frame] + tile) << 2) + 2] & 0xFF;
    }

    int getTileWidth(int frame, int tile)
    {
        return moduleWidth[tileData[(tileStart[frame] + tile) << 2] & 0xFF] & 0xFF;
    }

    int getTileHeight(int frame, int tile)
    {
        return moduleHeight[tileData[(tileStart[frame] + tile) << 2] & 0xFF] & 0xFF;
    }

    /**
     * Writes the module's pixels in the current palette into buffer, row by row, as RGB bytes or,
     * with alpha, RGBA bytes.
     */
    void decodeTile(byte[] buffer, int module, boolean alpha, boolean unused)
    {
        // buffer must hold width × height × 3 bytes, or × 4 with alpha: 10240 for a 64 by 40
        // module with alpha.
        int color = palettes[palette][module];
        int pos = 0;
        for (int i = (moduleWidth[module] & 0xFF) * (moduleHeight[module] & 0xFF); i > 0; i--) {
            buffer[pos++] = (byte) (color >> 16);
            buffer[pos++] = (byte) (color >> 8);
            buffer[pos++] = (byte) color;
            if (alpha) {
                buffer[pos++] = (byte) (color >>> 24);
            }
        }
    }

    /**
     * Takes the current character map as this font's and measures its lines from its glyphs.
     */
    void prepareFont()
    {
        charMap = fontMap;
        for (int f = 0; f < frameHeight.length; f++) {
            // Needs the frame sizes, which survive releaseData; the 8-pixel font gives lineHeight
            // 8 and lineSpacing 2.
            lineHeight = Math.max(lineHeight, frameHeight[f]);
        }
        lineSpacing = lineHeight >> 2;
    }

    int getLineHeight()
    {
        return lineHeight;
    }

    int getLineSpacing()
    {
        return lineSpacing;
    }

    /**
     * How far a glyph moves the pen: its width and a pixel; no glyph (0xFF) moves it half a line.
     */
    private int advance(int glyph)
    {
        // A 5-pixel capital moves the pen 6; with lineHeight 8 a space moves it 5.
        return (glyph == 0xFF ? lineHeight >> 1 : frameWidth[glyph]) + 1;
    }

    private int lineWidth(String text, int start, int end)
    {
        int width = 0;
        for (int i = start; i < end; i++) {
            // Characters above 255 use their low byte in the map.
            width += advance(charMap[text.charAt(i) & 0xFF] & 0xFF);
        }
        return width;
    }

    /**
     * Sets textWidth to the widest line of the text and textHeight to its lines and the spacing
     * between them.
     */
    void measureString(int textId)
    {
        String text = Game.texts[textId];
        textWidth = 0;
        // Each newline adds a spacing and a line: two lines of the 8-pixel font give 18.
        textHeight = lineHeight;
        int start = 0;
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            textWidth = Math.max(textWidth, lineWidth(text, start, end));
            textHeight += lineSpacing + lineHeight;
        }
        textWidth = Math.max(textWidth, lineWidth(text, start, text.length()));
    }

    /**
     * Draws the text with MIDP's anchor bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
     * BOTTOM 32) placing its box at x, y; each line is aligned within the box the same way.
     */
    void drawString(Graphics g, int textId, int x, int y, int anchor)
    {
        measureString(textId);
        String text = Game.texts[textId];
        if ((anchor & Graphics.VCENTER) != 0) {
            // Without VCENTER or BOTTOM, y is the top; without HCENTER or RIGHT, x is the left
            // edge.
            y -= textHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        }
        // start may equal the length, so a text ending in a newline still draws its empty last
        // line; the loop ends once start passes the length.
        for (int start = 0; start <= text.length(); y += lineHeight + lineSpacing) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                // Each line is centred by its own width, not the widest.
                left -= lineWidth(text, start, end) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= lineWidth(text, start, end);
            }
            for (; start < end; start++) {
                int glyph = charMap[text.charAt(start) & 0xFF] & 0xFF;
                if (glyph != 0xFF) {
                    // Font frames have their origin at the top-left, so y is the line's top.
                    paintFrame(g, glyph, left, y, 0);
                }
                left += advance(glyph);
            }
            start = end + 1;
        }
    }
}
