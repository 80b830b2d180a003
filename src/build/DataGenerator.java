import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes the data files that the game reads into the directory named by the first argument: the
 * math tables, the texts, the fonts, the link menu's pack, the level with its meshes, textures and
 * pictures. All art is a blank placeholder: flat colours and boxes. Run by the build as
 * java src/build/DataGenerator.java target/classes.
 */
public class DataGenerator {
    static File out;

    public static void main(String[] args) throws IOException {
        // The first argument is required; every file is written under that folder.
        out = new File(args[0]);
        // The res folder must exist before level saves its pictures into it.
        new File(out, "res").mkdirs();
        math();
        texts();
        fonts();
        linkMenu();
        level();
    }

    /** A little-endian byte writer. */
    static class Data extends ByteArrayOutputStream {
        Data u8(int v) { write(v); return this; }
        /**
         * Low byte first; write keeps only the low 8 bits, so -1 gives FF FF and values above
         * 65535 lose their top bits.
         */
        Data u16(int v) { write(v); write(v >> 8); return this; }
        Data u32(int v) { u16(v); u16(v >> 16); return this; }
        Data add(byte[] b) { write(b, 0, b.length); return this; }
        /** A sprite behind its 16-bit length, as the link menu reads them. */
        Data sized(byte[] b) { u16(b.length); return add(b); }
    }

    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    /** The pack format that ResourceArchive reads: count, count + 1 offsets, entries. */
    static byte[] pack(byte[]... entries) {
        // Offsets count from the first entry's start: entries of 3 and 5 bytes give the count 2,
        // then the table 0, 3, 8.
        Data d = new Data().u16(entries.length);
        int offset = 0;
        d.u32(0);
        for (byte[] e : entries) {
            d.u32(offset += e.length);
        }
        for (byte[] e : entries) {
            d.add(e);
        }
        return d.toByteArray();
    }

    /**
     * The format that Background reads. modules: {width, height} each; palettes: one ARGB colour a
     * module each; frames: {originX, originY, then module, x, y for each tile} each.
     */
    static byte[] sprite(int[][] modules, int[][] palettes, int[]... frames) {
        Data d = new Data().u8(modules.length);
        for (int[] m : modules) {
            d.u8(m[0]).u8(m[1]);
        }
        d.u8(palettes.length);
        for (int[] p : palettes) {
            for (int c : p) {
                d.u32(c);
            }
        }
        d.u8(frames.length);
        for (int[] f : frames) {
            // A frame's tile count must stay within 255; each frame costs 5 header bytes here.
            d.u8((f.length - 2) / 3).u16(f[0]).u16(f[1]);
        }
        for (int[] f : frames) {
            for (int i = 2; i < f.length; i += 3) {
                // Four bytes a tile, the last always 0, matching the stride Background reads tiles
                // with.
                d.u8(f[i]).u8(f[i + 1]).u8(f[i + 2]).u8(0);
            }
        }
        return d.toByteArray();
    }

    /** One box of width by height in one colour, drawn from its origin. */
    static byte[] box(int width, int height, int color, int originX, int originY) {
        return sprite(new int[][] { { width, height } }, new int[][] { { color } }, new int[] { originX, originY, 0, 0, 0 });
    }

    /**
     * A picture of tiles side by side from the left, each its own module: widths[i] by heights[i]
     * in colors[i], standing on the picture's bottom.
     */
    static byte[] picture(int[] widths, int[] heights, int[] colors) {
        int[][] modules = new int[widths.length][];
        int[] frame = new int[2 + 3 * widths.length];
        // All tiles stand on the tallest one's bottom: heights 20 and 32 put the first tile at y
        // 12.
        int height = 0;
        for (int h : heights) {
            height = Math.max(height, h);
        }
        // x grows after each tile, so tile i starts at the sum of the widths before it: 40, 24, 56
        // give 0, 40, 64.
        for (int i = 0, x = 0; i < widths.length; x += widths[i++]) {
            modules[i] = new int[] { widths[i], heights[i] };
            frame[2 + 3 * i] = i;
            frame[3 + 3 * i] = x;
            frame[4 + 3 * i] = height - heights[i];
        }
        // colors is the single palette, one colour a tile, so it needs as many entries as widths.
        return sprite(modules, new int[][] { colors }, frame);
    }

    /** Entry 0: cos over the quarter turn, 4096 a turn; entry 1: atan(i / 512) halved, up to 255. */
    static void math() throws IOException {
        Data cos = new Data().u16(1025);
        for (int i = 0; i <= 1024; i++) {
            // The 1025 values cover the quarter turn with both ends; i = 512 gives round(4096 cos
            // 45°) = 2896.
            cos.u16((int) Math.round(4096 * Math.cos(i * 2 * Math.PI / 4096)));
        }
        Data atan = new Data().u16(513);
        for (int i = 0; i <= 512; i++) {
            // At i = 512, atan 1 is an eighth of a turn, 512 units, halved to 256, so the top
            // values are clamped to fit a byte.
            atan.u8((int) Math.min(255, Math.round(Math.atan(i / 512.0) * 4096 / (2 * Math.PI) / 2)));
        }
        save("math", pack(cos.toByteArray(), atan.toByteArray()));
    }

    /** Placeholder wording for the texts that the game shows, each ended by a 0 byte. */
    static void texts() throws IOException {
        // Ids 0 to 488. An id left unset is still written as a lone 0 byte, so the reader's count
        // of 0 bytes keeps every later id in place.
        String[] texts = new String[489];
        texts[322] = "Back";
        texts[323] = "Select";
        texts[324] = "Links";
        for (int i = 0; i < 7; i++) {
            texts[469 + i] = "Item " + i;
        }
        texts[476] = "More to see\non the web";
        texts[477] = "Visit the web";
        texts[478] = "Opens on exit";
        texts[479] = "Press select";
        for (int i = 0; i < 5; i++) {
            texts[480 + i] = "Link " + (i + 1) + "\nof group 1";
        }
        for (int i = 0; i < 4; i++) {
            texts[485 + i] = "Link " + (i + 1) + "\nof group 2";
        }
        Data d = new Data();
        for (String t : texts) {
            // One byte a character; a text must hold no 0 byte, which would split it in two.
            d.add(t == null ? new byte[0] : t.getBytes("ISO-8859-1")).u8(0);
        }
        save("text", pack(d.toByteArray()));
    }

    /**
     * Glyphs are boxes: frame 0 for capitals and digits, frame 1 for small letters, frame 2 for
     * other signs. Entry 0 is the main font, entry 1 the link menu's with a second palette, entry
     * 6 the character map.
     */
    static void fonts() throws IOException {
        int[][] modules = { { 5, 8 }, { 4, 6 }, { 2, 8 } };
        // Frame 1 puts the 4 by 6 module 2 pixels down, so small letters end on the same 8-pixel
        // line as capitals.
        int[][] frames = { { 0, 0, 0, 0, 0 }, { 0, 0, 1, 0, 2 }, { 0, 0, 2, 0, 0 } };
        int white = 0xFFFFFFFF;
        byte[] main = sprite(modules, new int[][] { { white, white, white } }, frames);
        byte[] menu = sprite(modules, new int[][] { { white, white, white }, { 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFF00 } }, frames);
        byte[] map = new byte[256];
        for (int c = 0; c < 256; c++) {
            // Character's checks also take the Latin-1 letters above 127; space, control codes and
            // the rest get 0xFF.
            map[c] = (byte) (Character.isUpperCase(c) || Character.isDigit(c) ? 0 : Character.isLowerCase(c) ? 1 : c > 32 && c < 127 ? 2 : 0xFF);
        }
        // The four empty entries keep the map at entry 6, where Game.loadMainFont reads it.
        save("font", pack(main, menu, new byte[0], new byte[0], new byte[0], new byte[0], map));
    }

    /**
     * Entry 0: the arrows (frame 0 left, frame 1 right; palette 1 pressed), the item icon and the
     * icon that ends each group; entries 1-3 the pictures of items 0-2; entries 4 and 5 the row
     * sprites of the two groups; entries 6 and 7 the pictures of items 5 and 6, item 6's with a
     * second frame drawn from its bottom-right corner.
     */
    static void linkMenu() throws IOException {
        int[][] arrowModules = { { 3, 4 }, { 3, 10 }, { 3, 16 } };
        // Tiles of heights 4, 10 and 16 are centred on the origin's row 8. Frame 0 widens to the
        // right, so it points left; frame 1, with its origin at its right edge 9, the reverse.
        byte[] arrows = sprite(arrowModules, new int[][] { { 0xFF00C0FF, 0xFF00C0FF, 0xFF00C0FF }, { 0xFFFF4040, 0xFFFF4040, 0xFFFF4040 } },
                new int[] { 0, 8, 0, 0, 6, 1, 3, 3, 2, 6, 0 }, new int[] { 9, 8, 2, 0, 0, 1, 3, 3, 0, 6, 6 });
        // Origin 16, 0 centres the icon on the given x with its top there; the boxes of origin 0,
        // 10 hang from their left middle.
        byte[] icon = box(32, 32, 0xFF808080, 16, 0);
        byte[] groupEnd = box(20, 20, 0xFFC0C0C0, 0, 10);
        Data rows0 = new Data();
        Data rows1 = new Data();
        int[] rowColors = { 0xFFE04040, 0xFF40E040, 0xFF4040E0, 0xFFE0E040 };
        for (int i = 0; i < 4; i++) {
            rows0.sized(box(20, 20, rowColors[i], 0, 10));
            if (i < 3) {
                // The second group takes three rows in the first group's colours reversed,
                // starting from the fourth.
                rows1.sized(box(20, 20, rowColors[3 - i], 0, 10));
            }
        }
        byte[][] items = new byte[3][];
        for (int i = 0; i < 3; i++) {
            // Red grows by 0x30 an item, so item 2 is 0xFF8060A0. The 32 by 20 inset sits centred
            // in the 64 by 40 box, whose origin is its top middle.
            items[i] = new Data().sized(sprite(new int[][] { { 64, 40 }, { 32, 20 } }, new int[][] { { 0xFF2060A0 + i * 0x300000, 0xFFFFFFFF } },
                    new int[] { 32, 0, 0, 0, 0, 1, 16, 10 })).toByteArray();
        }
        // Frame 1's origin equals module 1's size, 40 by 24, which puts it at the bottom-right
        // corner.
        byte[] item6 = sprite(new int[][] { { 48, 32 }, { 40, 24 } }, new int[][] { { 0xFFA02020, 0xFF20A020 } },
                new int[] { 24, 0, 0, 0, 0 }, new int[] { 40, 24, 1, 0, 0 });
        // Entry 0 holds three sized sprites in a row; every other entry holds one.
        save("dataIGP", pack(new Data().sized(arrows).sized(icon).sized(groupEnd).toByteArray(), items[0], items[1], items[2],
                rows0.toByteArray(), rows1.toByteArray(), new Data().sized(box(64, 48, 0xFFE08020, 32, 0)).toByteArray(),
                new Data().sized(item6).toByteArray()));
    }

    static final int POINTS = 96;
    static final int RADIUS = 6000;
    static final int HALF_WIDTH = 500;

    /**
     * Level 0: a closed loop round a circle, whose last point repeats its first, in four sections
     * of which the second and fourth have side walls; with its backgrounds, textures, meshes and
     * objects.
     */
    static void level() throws IOException {
        Data d = new Data();
        // header: sky and horizon backgrounds, road texture, sun height and place along the sky
        d.u8(0).u8(1).u8(0).u8(10).u16(100);
        d.u16(300).u32(0x80C0FF).u32(0x3A8A2A).u32(0x6090C0);
        int[] starts = { 0, 24, 48, 72 };
        int[] colors = { 0x3A8A2A, 0xC2B280, 0x2E6E22, 0xA0A040 };
        d.u16(starts.length);
        for (int s = 0; s < starts.length; s++) {
            // Odd sections, the second and fourth, get walls; 96 points make 24 a section.
            int wall = s % 2;
            d.u16(starts[s]).u16(HALF_WIDTH).u16(100).u16(0).u16(wall).u16(wall).u16(400).u16(400).u16(50).u16(50);
            d.u8(0).u8(0).u16(0).u16(0).u8(0).u32(colors[s]).u32(0xD02020).u32(0xF0F0F0).u8(0).u8(0);
        }
        // 97 points: the one past the last repeats point 0, which Car.advance counts on to close
        // the lap.
        d.u16(POINTS + 1);
        int[] last = new int[6];
        for (int p = 0; p <= POINTS; p++) {
            // p % POINTS makes the closing point's angle exactly 0, so its rounding matches point
            // 0's.
            double a = 2 * Math.PI * (p % POINTS) / POINTS;
            // Height runs from 0 to 600 and rises twice a lap.
            int z = (int) Math.round(300 + 300 * Math.sin(2 * a));
            for (int edge = 0; edge < 2; edge++) {
                // the left edge lies inside the circle: the track runs anticlockwise
                int r = edge == 0 ? RADIUS - HALF_WIDTH : RADIUS + HALF_WIDTH;
                int x = (int) Math.round(r * Math.cos(a));
                int y = (int) Math.round(r * Math.sin(a));
                // The chord to the same edge's previous point: about 360 on the inner edge and 425
                // on the outer; 0 for the first point.
                int delta = p == 0 ? 0 : (int) Math.round(Math.hypot(x - last[edge * 3], y - last[edge * 3 + 1]));
                // Coordinates down to -6500 go out as their 16-bit two's complement.
                d.u16(delta).u16(x).u16(y).u16(z);
                last[edge * 3] = x;
                last[edge * 3 + 1] = y;
            }
        }
        // objects: kind, flag, model id + 1 or picture id, [extra], x, y, z, scale, angle, point
        d.u16(6);
        // Ids 1 to 3 name meshes 0 to 2. Radius 7800 is 1300 beyond the outer edge; 4800 is 700
        // inside the inner one.
        object(d, 0, 1, 0, 10, RADIUS + 1800);
        object(d, 0, 2, 0, 30, RADIUS - 1200);
        object(d, 0, 3, 0, 60, RADIUS + 900);
        // Flag 1 adds the 16-bit extra field before the place, which object never writes.
        d.u8(0).u8(1).u16(1).u16(0);
        place(d, 45, RADIUS + 1000);
        object(d, 1, 1, 0, 80, RADIUS + 1800);
        d.u8(1).u8(1).u16(1).u16(1);
        place(d, 85, RADIUS - 1000);
        save("levels", pack(d.toByteArray()));

        // 256 by 48, within the 256 by 64 that Game.resourceBuffer is sized for; the horizon below
        // is 256 by 32.
        save("res/bg_hawaii_sky.tex", picture(new int[] { 64, 64, 64, 64 }, new int[] { 48, 48, 48, 48 }, new int[] { 0xFF9AD0FF, 0xFFA8D8FF, 0xFFB8E0FF, 0xFFA0D4FF }));
        save("res/bg_hawaii.tex", picture(new int[] { 40, 24, 56, 32, 48, 56 }, new int[] { 20, 32, 12, 26, 16, 30 },
                new int[] { 0xFF3C7A3C, 0xFF5A9A4A, 0xFF2E6A2E, 0xFF6A8A3A, 0xFF3A8A5A, 0xFF4A7A2A }));
        save("res/tex1_0.tex", picture(new int[] { 4, 4 }, new int[] { 8, 8 }, new int[] { 0xFF505050, 0xFF606060 }));
        save("res/tex2_1.tex", picture(new int[] { 4, 4 }, new int[] { 8, 8 }, new int[] { 0xFFD0D0D0, 0xFFB02020 }));
        // 32 by 32 pixels, which Billboard draws 512 units square at scale 256.
        save("res/bb_1.tex", picture(new int[] { 16, 16 }, new int[] { 32, 24 }, new int[] { 0xFFFFD040, 0xFF4080FF }));

        // models: a building carrying lights, a tree and a sign that faces the view
        int[][] boxes = { { 1000, 1000, 1500 }, { 300, 300, 600 }, { 200, 50, 400 } };
        int[] meshColors = { 0xFFB0A090, 0xFF207020, 0xFF2040C0 };
        int[] sizes = { 2000, 600, 400 };
        int[] flags = { 64, 0, 1 };
        byte[][] meshes = new byte[3][];
        byte[][] props = new byte[3][];
        for (int m = 0; m < 3; m++) {
            Data mesh = new Data().u16(8);
            for (int v = 0; v < 8; v++) {
                // Bit 0 picks -x/2 or +x/2, bit 1 the same for y, bit 2 bottom or top: the box
                // stands on z 0, centred on its place. Building vertex 7 is 500, 500, 1500.
                mesh.u16(boxes[m][0] * ((v & 1) * 2 - 1) / 2).u16(boxes[m][1] * ((v >> 1 & 1) * 2 - 1) / 2).u16(boxes[m][2] * (v >> 2));
            }
            mesh.u32(meshColors[m]).u16(12);
            // Twelve triangles, two a side of the box, by vertex index.
            int[] faces = { 0, 2, 1, 1, 2, 3, 4, 5, 6, 5, 7, 6, 0, 1, 4, 1, 5, 4, 2, 6, 3, 3, 6, 7, 0, 4, 2, 2, 4, 6, 1, 3, 5, 3, 7, 5 };
            for (int i : faces) {
                mesh.u8(i);
            }
            meshes[m] = mesh.toByteArray();
            Data prop = new Data().u16(1).u16(sizes[m]).u16(2).u8(0).u8(flags[m]);
            // the building's top corners carry lights: two always, one more at detail level 1
            if (m == 0) {
                // Vertices 4, 5 and 7 have bit 2 set, so they are top corners.
                prop.u16(2).u16(4).u16(5).u16(1).u16(7);
            } else {
                prop.u16(0).u16(0);
            }
            props[m] = prop.toByteArray();
        }
        // Entry m is model id m, which objects name as m + 1.
        save("mesh", pack(meshes));
        save("meshprop", pack(props));
    }

    /** A model (flag 0) of kind, with id model + 1, at the track point. */
    static void object(Data d, int kind, int id, int flag, int point, int radius) {
        // No extra field is written, so flag must stay 0 here.
        d.u8(kind).u8(flag).u16(id);
        place(d, point, radius);
    }

    /** Placed at radius from the circle's middle beside the point, at scale 256, facing along the track. */
    static void place(Data d, int point, int radius) {
        double a = 2 * Math.PI * point / POINTS;
        d.u16((int) Math.round(radius * Math.cos(a))).u16((int) Math.round(radius * Math.sin(a)));
        // The height uses the track's own formula, so the object sits at road height. The angle is
        // a quarter turn past the point's, along the anticlockwise run: point 80 gives (3413 +
        // 1024) & 0xFFF = 341.
        d.u16((int) Math.round(300 + 300 * Math.sin(2 * a))).u16(256).u16((point * 4096 / POINTS + 1024) & 0xFFF).u16(point);
    }
}
