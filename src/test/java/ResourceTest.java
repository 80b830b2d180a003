/*
 * Checks FixedMath's fixed-point arithmetic, where a full turn is 4096 angle units and 1.0 is
 * 4096, and the opening and closing of resource packs through Game. The trigonometric tables must
 * be loaded once before any test runs, which loadTables does. The pack test is ordered: each
 * openPack, closePack and closeArchive call leaves ResourceArchive's shared static fields in the
 * state the next assertion checks.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

public class ResourceTest
{
    @BeforeClass
    public static void loadTables()
    {
        FixedMath.loadTables();
    }

    /**
     * Converts radians to 4096-per-turn units, rounded and masked into 0..4095; for example -π/2
     * gives -1024, and -1024 & 0xFFF is 3072.
     */
    private static int turns(double radians)
    {
        return (int) Math.round(radians * 4096 / (2 * Math.PI)) & 0xFFF;
    }

    @Test
    public void sinAndCosAtAndBetweenTheQuarterTurns()
    {
        // Angles run from -4096 to 8192 in steps of 128, so negative angles and angles past one
        // turn are checked too, each within one unit of 4096.
        for (int a = -4096; a <= 8192; a += 128) {
            assertEquals("cos " + a, 4096 * Math.cos(a * 2 * Math.PI / 4096), FixedMath.cos(a), 1);
            assertEquals("sin " + a, 4096 * Math.sin(a * 2 * Math.PI / 4096), FixedMath.sin(a), 1);
        }
        assertEquals(4096, FixedMath.sin(1024));
        assertEquals(-4096, FixedMath.cos(2048));
        assertEquals(0, FixedMath.sin(2048));
    }

    @Test
    public void atan2GivesTheHeadingOfAStep()
    {
        // atan2(dx, dy) is the angle of the step (dx, dy) from the x axis, as loadTrack uses it
        int[][] steps = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 }, { 300, 100 }, { 100, 300 }, { -100, 300 }, { -300, -100 }, { 100, -300 }, { 7, 7 } };
        for (int[] s : steps) {
            int expected = turns(Math.atan2(s[1], s[0]));
            // The masked difference treats wrap-around as close: expected 0 and a result of 4095
            // give 4095, which passes as within 3 of a full turn.
            int diff = (FixedMath.atan2(s[0], s[1]) - expected) & 0xFFF;
            assertTrue(s[0] + "," + s[1] + ": " + FixedMath.atan2(s[0], s[1]) + " for " + expected, diff <= 3 || diff >= 4093);
        }
    }

    @Test
    public void angleDistanceIsNeverNegative()
    {
        assertEquals(100, FixedMath.angleDistance(0, 100));
        assertEquals(100, FixedMath.angleDistance(100, 0));
        // From 4000 the near way to 0 crosses the wrap, 4096 - 4000 = 96, not 4000.
        assertEquals(96, FixedMath.angleDistance(4000, 0));
        assertEquals(-100, FixedMath.subtractAngles(0, 100));
    }

    @Test
    public void aPackThatIsNotThereDoesNotOpen()
    {
        assertFalse(Game.openPack("/nothing", false));
        assertNull(ResourceArchive.packData);
        assertTrue(Game.openPack("/dataIGP", false));
        assertNull(ResourceArchive.packData);
        // a pack that is opened with its data hands out copies of its entries
        assertTrue(Game.openPack("/font", true));
        byte[] map = Game.readPackData(6, false);
        assertEquals(256, map.length);
        // Entry 2 comes back as an empty array rather than null.
        assertEquals(0, Game.readPackData(2, false).length);
        map[0] = 1;
        // Writing into the returned array does not change a later read, so each read hands out its
        // own copy.
        assertNotEquals(1, Game.readPackData(6, false)[0]);
        Game.closePack();
        Game.closeArchive();
        assertNull(ResourceArchive.entryOffsets);
    }
}
