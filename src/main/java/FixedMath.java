/*
 * Supplies fixed-point math for the program: table-driven sine, cosine and atan2 over 4096-unit
 * angles, angle wrapping and interpolation, linear interpolation, an integer square root, and a
 * seeded xorshift generator. It also holds point-in-triangle tests, conversion of matrixState into
 * a Transform, and camera-relative tilt and position math. loadTables must run before sin, cos or
 * atan2, because both tables stay null until it fills them. computeTilt and computePosition report
 * through the static out fields, and toTransform reuses matrixValues, so none of these is
 * reentrant.
 */
import javax.microedition.m3g.Transform;

// Fixed-point helpers: angles use 4096 units per full turn, values are scaled by 4096.
final class FixedMath
{
    public static Transform identityTransform = new Transform();
    public static Transform modelTransform = new Transform();
    public static AffineMatrix matrixState = new AffineMatrix();
    public static int[] scratch = new int[1];
    public static float[] matrixValues = new float[16];

    /**
     * sin and cos read indices 0 to 1024, so this table needs at least 1025 entries.
     */
    public static short[] sineTable = null;
    public static byte[] arcTable = null;
    /**
     * atan2 multiplies the smaller-over-larger ratio by this value, so its index runs 0 to 512 and
     * arcTable needs at least 513 entries.
     */
    public static int arcTableScale = 512;

    public FixedMath()
    {
    }

    /**
     * Reads entry 0 of the "/math" archive as shorts into sineTable and entry 1 as bytes into
     * arcTable. Each read sits between beginRead and endRead, and the archive is closed
     * afterwards.
     */
    public static void loadTables()
    {
        ResourceArchive.open("/math", true);
        byte[] sineData = ResourceArchive.readEntry(0, false);
        ResourceArchive.beginRead(sineData);
        sineTable = ResourceArchive.readShorts();
        ResourceArchive.endRead();
        byte[] arcData = ResourceArchive.readEntry(1, false);
        ResourceArchive.beginRead(arcData);
        arcTable = ResourceArchive.readBytes();
        ResourceArchive.endRead();
        ResourceArchive.close();
    }

    /**
     * Moves the angle back a quarter turn and then does the same quadrant lookup as cos, so sin(a)
     * equals cos(a - 1024).
     */
    public static int sin(int angle)
    {
        angle -= 1024;
        // The mask wraps any int, negative ones included, into 0..4095. For example, angle 0
        // becomes -1024 and then 3072.
        int idx = angle & 0xFFF;
        if (idx < 0) {
            idx += 4096;
        }
        if (idx <= 1024) {
            return sineTable[idx];
        }
        if (idx <= 2048) {
            return -sineTable[2048 - idx];
        }
        if (idx <= 3072) {
            return -sineTable[idx - 2048];
        }
        if (idx <= 4096) {
            return sineTable[4096 - idx];
        }
        return 0;
    }

    public static int cos(int angle)
    {
        int idx = angle & 0xFFF;
        if (idx < 0) {
            idx += 4096;
        }
        // Only the first quarter turn is stored. The second quadrant mirrors around 2048 and
        // negates, the third negates without mirroring, and the fourth mirrors around 4096. For
        // example, idx 3000 returns -sineTable[952].
        if (idx <= 1024) {
            return sineTable[idx];
        }
        if (idx <= 2048) {
            return -sineTable[2048 - idx];
        }
        if (idx <= 3072) {
            return -sineTable[idx - 2048];
        }
        if (idx <= 4096) {
            return sineTable[4096 - idx];
        }
        return 0;
    }

    /**
     * Picks an octant from the signs of y and x and from which magnitude is larger, then doubles
     * the unsigned table byte for the smaller-over-larger ratio as an offset from that octant's
     * base. For example, y = 100, x = 50 uses index 50 * 512 / 100 = 256 and returns 2 *
     * arcTable[256]. The products stay in int, so magnitudes must stay below about 4194304.
     */
    public static int atan2(int y, int x)
    {
        if (y == 0)
        {
            if (x >= 0) {
                return 1024;
            }
            return 3072;
        }

        if (y > 0)
        {
            if (x >= 0)
            {
                if (y >= x)
                {
                    int tableIdx = x * arcTableScale / y;
                    return 2 * (arcTable[tableIdx] & 0xFF);
                }
                int tableIdx = y * arcTableScale / x;
                return 1024 - 2 * (arcTable[tableIdx] & 0xFF);
            }

            int absX = -x;
            if (y >= absX)
            {
                int tableIdx = absX * arcTableScale / y;
                // The mask turns a result of 4096, which comes from a zero table entry, into 0.
                return (4096 - 2 * (arcTable[tableIdx] & 0xFF)) & 4095;
            }
            int tableIdx = y * arcTableScale / absX;
            return 3072 + 2 * (arcTable[tableIdx] & 0xFF);
        }
        int absY = -y;
        if (x >= 0)
        {
            if (absY >= x)
            {
                int tableIdx = x * arcTableScale / absY;
                return 2048 - 2 * (arcTable[tableIdx] & 0xFF);
            }
            int tableIdx = absY * arcTableScale / x;
            return 1024 + 2 * (arcTable[tableIdx] & 0xFF);
        }

        int absX = -x;
        if (absY >= absX)
        {
            int tableIdx = absX * arcTableScale / absY;
            int result = 2 * (arcTable[tableIdx] & 0xFF);
            return 2048 + result;
        }
        int tableIdx = absY * arcTableScale / absX;
        return 3072 - 2 * (arcTable[tableIdx] & 0xFF);
    }

    /**
     * Adds or subtracts whole turns until the magnitude is at most 2048. So 5000 becomes 904,
     * -3000 becomes 1096, and both 2048 and -2048 are kept.
     */
    static int normalizeSigned(int v)
    {
        int absV = v >= 0 ? v : -v;
        while (absV > 2048) {
            if (v < 0) v += 4096; else {
                v -= 4096;
            }
            absV = v >= 0 ? v : -v;
        }
        return v;
    }

    /**
     * Returns the middle slot of the circular span from start to end over count slots, adding
     * count to end when end does not lie after start. For example, start 8, end 2, count 10 gives
     * end 12, then midpoint 10, which wraps to 0.
     */
    static int wrapMidpoint(int start, int end, int count) {
        int idx;
        if (start == end) {
            idx = start;
        } else {
            if (end <= start) end += count;
            idx = start + end >> 1;
        }
        int wrapped = idx;
        if (wrapped > count - 1) wrapped -= count;
        if (wrapped < 0) wrapped += count;
        return wrapped;
    }

    /**
     * Moves from a toward b by t percent along the shorter arc: a gap over half a turn is taken
     * the other way with sign -1. When a is the larger value, the fraction is flipped so the
     * result still starts from a. Because t * 10 is over 1024, t = 100 reaches only about 97.7
     * percent. For example, a = 100, b = 300, t = 50 gives 100 + (200 * 500 >> 10) = 197.
     */
    static int interpolateAngle(int a, int b, int t) {
        int low = a < b ? a : b;
        int high = a > b ? a : b;
        int sign = 1;
        int diff = high - low;
        if (diff > 2048)
        {
            diff = 4096 - diff;
            sign = -1;
        }
        int scaled = t * 10;
        if (a == high) scaled = 1024 - scaled;
        return normalizeSigned(low + sign * (diff * scaled >> 10));
    }

    /**
     * Uses the same percent scale without wrapping, so a = 0, b = 1000, t = 100 gives 976, not
     * 1000.
     */
    static int lerpPercent(int a, int b, int t)
    {
        return a + ((b - a) * (t * 10) >> 10);
    }

    /**
     * t is a fraction in 4096 units, so t = 2048 gives the midpoint and t = 4096 gives b.
     */
    static int lerpFixed(int a, int b, int t)
    {
        return a + ((b - a) * t >> 12);
    }

    static int addAngles(int a, int b)
    {
        return normalizeSigned(a + b);
    }

    static int subtractAngles(int a, int b)
    {
        return normalizeSigned(a - b);
    }

    static int angleDistance(int a, int b)
    {
        int d = normalizeSigned(a - b);
        // normalizeSigned keeps d within -2048..2048, so only its sign is dropped.
        if (d < 0) d = -d;
        return d;
    }

    /**
     * Returns 0..4095. For example, -5000 becomes -904 and then 3192.
     */
    static int wrapPositive(int v)
    {
        while (v < 0) v += 4096;
        return v & 0xFFF;
    }

    /**
     * Subtracts 0, 1, 2 and so on from (v + 1) / 2 until the remainder no longer exceeds the
     * count. For example, v = 10 goes through remainders 5, 5, 4, 2 and returns 3. A v of 0 or
     * below returns 0.
     */
    public static int isqrt(int v)
    {
        int result = 0;
        for (int remaining = v + 1 >> 1; remaining > result; ) {
            remaining -= result++;
        }
        return result;
    }

    /**
     * Produces identity except elements 2, 6 and 10, which become scale * sxX / 4096, scale * syY
     * / 4096 and scale / 4096. Those products are int and must fit before the float division.
     */
    public static void buildMatrix(int scale, int sxX, int syY, float[] out) {
        out[0] = 1.0F;
        out[1] = 0.0F;
        out[2] = (scale * sxX) / 4096.0F;
        out[3] = 0.0F;
        out[4] = 0.0F;
        out[5] = 1.0F;
        out[6] = (scale * syY) / 4096.0F;
        out[7] = 0.0F;
        out[8] = 0.0F;
        out[9] = 0.0F;
        out[10] = scale / 4096.0F;
        out[11] = 0.0F;
        out[12] = 0.0F;
        out[13] = 0.0F;
        out[14] = 0.0F;
        out[15] = 1.0F;
    }

    /**
     * Sets t to matrixState's rotation and scale and a translation of x, y and z.
     */
    public static void toTransform(Transform t, int x, int y, int z)
    {
        // Each matrix row fills three elements divided by 4096, and the fourth element of the row
        // is the translation divided by Options.worldScale. Elements 12 to 14 are never written
        // and keep their initial 0.
        AffineMatrix m = FixedMath.matrixState;
        float[] f = matrixValues;
        f[0] = m.m00 / 4096f;
        f[1] = m.m01 / 4096f;
        f[2] = m.m02 / 4096f;
        f[3] = x / Options.worldScale;
        f[4] = m.m10 / 4096f;
        f[5] = m.m11 / 4096f;
        f[6] = m.m12 / 4096f;
        f[7] = y / Options.worldScale;
        f[8] = m.m20 / 4096f;
        f[9] = m.m21 / 4096f;
        f[10] = m.m22 / 4096f;
        f[11] = z / Options.worldScale;
        f[15] = 1;
        t.set(f);
    }

    static long rngStateA;
    static long rngStateB;
    static long rngStateC;
    static long rngStateD;

    /**
     * The same seed always reproduces the same sequence, because the other three state words
     * restart at fixed values.
     */
    static void seedRandom(int seed)
    {
        rngStateA = seed;
        rngStateB = 842502087L;
        rngStateC = 3579807591L;
        rngStateD = 273326509L;
    }

    // Xorshift step; yields a non-negative value below 2147483647.
    static int nextRandom()
    {
        long t = rngStateA ^ rngStateA << 11;

        rngStateA = rngStateB;
        rngStateB = rngStateC;
        rngStateC = rngStateD;

        rngStateD ^= rngStateD >> 19;
        rngStateD ^= t ^ t >> 8;

        long val = rngStateD & 0x7FFFFFFF;
        if (val == 2147483647L) val = nextRandom();
        return (int)val;
    }

    static int randomInRange(int a, int b)
    {
        int low = a;
        int high = b;
        if (low > high) {
            low = b;
            high = a;
        }
        // Orders the bounds, then scales a value below 2^31 by the span and shifts right 31,
        // giving low up to high - 1. For example, bounds 10 and 20 give 10..19, and equal bounds
        // return that value. The long product cannot overflow.
        return (int)(low + ((long)nextRandom() * (high - low) >> 31));
    }

    // Tests whether point (ax, ay) lies inside triangle b-c-d.
    private static boolean insideTriangle(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        // Each d is the cross product of an edge with the vector to the point, computed in long.
        // Its sign tells which side of that edge the point is on.
        long d1 = (long) (ay - by) * (cx - bx) - (long) (ax - bx) * (cy - by);
        long d2 = (long) (ay - cy) * (dx - cx) - (long) (ax - cx) * (dy - cy);
        long d3 = (long) (ay - dy) * (bx - dx) - (long) (ax - dx) * (by - dy);
        // Near any edge line, within 5000, an even-odd crossing count over the three edges
        // replaces the sign test. Each half-open y check ensures the edge's endpoints differ in y
        // before the division.
        if ((d2 < 5000L && d2 > -5000L) || (d1 < 5000L && d1 > -5000L) || (d3 < 5000L && d3 > -5000L)) {
            boolean inside = false;
            if (((by <= ay && ay < dy) || (dy <= ay && ay < by)) && ax < (long) (dx - bx) * (ay - by) / (dy - by) + bx) inside = true;
            if (((cy <= ay && ay < by) || (by <= ay && ay < cy)) && ax < (long) (bx - cx) * (ay - cy) / (by - cy) + cx) inside = !inside;
            if (((dy <= ay && ay < cy) || (cy <= ay && ay < dy)) && ax < (long) (cx - dx) * (ay - dy) / (cy - dy) + dx) inside = !inside;
            return inside;
        }
        // Otherwise the point is inside only when all three signs agree, checked as d1 with d2 and
        // d2 with d3.
        if (d1 * d2 <= 0L) return false;
        if (d2 * d3 <= 0L) return false;
        return true;
    }

    /**
     * Tests the point against the two triangles b-c-d and c-e-d, which share the edge c-d.
     */
    static boolean insideEitherTriangle(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy, int ex, int ey)
    {
        boolean inside = insideTriangle(ax, ay, bx, by, cx, cy, dx, dy);
        // The second triangle is tested only when the first misses, so a point on the shared edge
        // is decided by b-c-d.
        if (!inside) inside = insideTriangle(ax, ay, cx, cy, ex, ey, dx, dy);
        return inside;
    }

    public static int outTiltX = 0;
    public static int outTiltY = 0;
    public static int outPosX = 0;
    public static int outPosY = 0;
    public static int outPosZ = 0;

    /**
     * Projects the object's offset from the camera onto the right axis as depth. Beyond range, it
     * removes that part, projects the rest onto the front axis and then the remainder onto the up
     * axis. Each component is scaled by range * 128 and divided by hit box times depth. hitBoxX
     * and hitBoxY must be nonzero.
     */
    public static void computeTilt(
            int range,
            int hitBoxX,
            int hitBoxY,
            int scaleX,
            int scaleY,
            int rightX, int rightY, int rightZ,
            int upX, int upY, int upZ,
            int frontX, int frontY, int frontZ,
            int camX, int camY, int camZ,
            int objX, int objY, int objZ)
    {
        int dx = objX - camX;
        int dy = objY - camY;
        int dz = objZ - camZ;

        int frontDot = (dx * rightX >> 12) + (dy * rightY >> 12) + (dz * rightZ >> 12);

        // At or inside range, no projection is done and both tilts become -2 times their scale.
        if (frontDot <= range)
        {
            outTiltX = -2 * scaleX;
            outTiltY = -2 * scaleY;
        }
        else
        {
            int frontClampX = rightX * frontDot >> 12;
            int frontClampY = rightY * frontDot >> 12;
            int frontClampZ = rightZ * frontDot >> 12;

            int upDot = ((dx - frontClampX) * frontX >> 12) + ((dy - frontClampY) * frontY >> 12) + ((dz - frontClampZ) * frontZ >> 12);

            int horizPlaneX = frontClampX + (frontX * upDot >> 12);
            int horizPlaneY = frontClampY + (frontY * upDot >> 12);
            int horizPlaneZ = frontClampZ + (frontZ * upDot >> 12);

            int vertComponent = ((dx - horizPlaneX) * upX >> 12) + ((dy - horizPlaneY) * upY >> 12) + ((dz - horizPlaneZ) * upZ >> 12);

            // For example, scaleX 1, upDot 100, range 10, hitBoxX 10, frontDot 100 gives 128000 /
            // 1000 = 128.
            outTiltX = (scaleX * upDot * range << 7) / (hitBoxX * frontDot);
            outTiltY = (scaleY * vertComponent * range << 7) / (hitBoxY * frontDot);
        }
    }

    /**
     * Places a point velocity * 100 along the right axis from the camera. It then offsets that
     * point along the front axis by tiltX and along the up axis by tiltY, each times 100 and its
     * hit box, divided by its scale, and shifted right 7. scaleX and scaleY must be nonzero.
     */
    public static void computePosition(
            int velocity,
            int hitBoxX, int hitBoxY,
            int scaleX, int scaleY,
            int rightX, int rightY, int rightZ,
            int upX, int upY, int upZ,
            int frontX, int frontY, int frontZ,
            int camX, int camY, int camZ,
            int tiltX, int tiltY)
    {
        int fwdX = (velocity * 100) * rightX >> 12;
        int fwdY = (velocity * 100) * rightY >> 12;
        int fwdZ = (velocity * 100) * rightZ >> 12;

        int sideTiltX = (tiltX * 100 * hitBoxX / scaleX) >> 7;
        int upTiltX = frontX * sideTiltX >> 12;
        int frontTiltX = frontY * sideTiltX >> 12;
        int frontTiltZ = frontZ * sideTiltX >> 12;

        int upDownTiltY = (tiltY * 100 * hitBoxY / scaleY) >> 7;
        int upTiltY = upX * upDownTiltY >> 12;
        int upTiltYY = upY * upDownTiltY >> 12;
        int upTiltYZ = upZ * upDownTiltY >> 12;

        outPosX = camX + fwdX + (upTiltX + upTiltY);
        outPosY = camY + fwdY + (frontTiltX + upTiltYY);
        outPosZ = camZ + fwdZ + (frontTiltZ + upTiltYZ);
    }
}
