/*
 * Starts the game once for all tests and checks the shipped level's track data and the queries
 * TrackRenderer answers about it. All tests share that one running game and change its state: the
 * query test pauses the loop while it places the view, and the movement test drives the player car
 * with key presses and also sets its track point directly.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

public class TrackTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        GameRunner.start();
    }

    @Test
    public void loadsTheShippedLevel()
    {
        assertEquals(97, TrackRenderer.pointCount);
        assertEquals(4, TrackRenderer.sectionCount);
        assertEquals(24, TrackRenderer.stripCount);
        assertEquals(256, TrackRenderer.skyWidth);
        assertEquals(32, TrackRenderer.horizonHeight);
        assertEquals(Game.screenHeight / 2, TrackRenderer.horizonBaseY);
        assertEquals(100, Game.sunSkyX);
        assertNotNull(TrackRenderer.sideTextures[0][1]);
        assertNull(TrackRenderer.sideTextures[0][0]);
        // a kind above Options.objectDetail is left out
        assertEquals(6, TrackRenderer.objectCount);
        assertNull(TrackRenderer.objects[4]);
        assertNull(TrackRenderer.objects[5]);
        Model building = (Model) TrackRenderer.objects[0];
        // Size 1200 is the line the assertions draw between object 0's model and object 1's.
        assertTrue(Model.sizes[building.modelId] > 1200);
        assertTrue(Model.sizes[((Model) TrackRenderer.objects[1]).modelId] <= 1200);
        assertEquals(2, Model.attachments[building.modelId][0].length);
        assertTrue(TrackRenderer.objects[3] instanceof Billboard);
        assertTrue(TrackRenderer.objects[2].isDirectional());
        // Models 0 and 2 come from the same archive.
        assertEquals(Model.getArchiveName(0), Model.getArchiveName(2));
    }

    @Test
    public void answersQuestionsAboutTheTrack() throws Exception
    {
        // the loop places the view each frame: stop it while the view is placed here
        GloftA33D.midlet.pauseApp();
        // Waits two frames so a frame already under way cannot move the view after setPosition.
        Thread.sleep(2 * Game.FRAME_MS);
        // the inner edge's points lie 360 apart; the last point repeats the first
        assertEquals(720, TrackRenderer.trackDistance(95, 1));
        assertEquals(94 * 360, TrackRenderer.trackDistance(1, 95));
        assertEquals(720, TrackRenderer.shortestDistance(1, 95));
        // Covering 700 takes two gaps of 360 in either direction: 94 to 96 forward, and 1 back
        // through 0, which equals 96, to 95.
        assertEquals(96, TrackRenderer.findTrackPoint(94, 700, true));
        assertEquals(95, TrackRenderer.findTrackPoint(1, 700, false));
        // X falls by 125 for each step of the first argument: 6500 at 0, 6000 at 4, 5500 at 8.
        assertEquals(6500, TrackRenderer.interpolateX(0, 0));
        assertEquals(6250, TrackRenderer.interpolateX(2, 0));
        assertEquals(6000, TrackRenderer.interpolateX(4, 0));
        assertEquals(5500, TrackRenderer.interpolateX(8, 0));
        assertEquals(300, TrackRenderer.interpolateZ(4, 0));

        // With the view at point 10, a point on the radius-6000 circle at 10/96 of a turn is
        // expected at height 300 + 300 sin(2a), within 3; the centre and a point at twice that
        // radius lie off the track and give -999999.
        TrackRenderer.setPosition(10);
        double a = 2 * Math.PI * 10 / 96;
        int x = (int) (6000 * Math.cos(a));
        int y = (int) (6000 * Math.sin(a));
        assertEquals(300 + 300 * Math.sin(2 * a), TrackRenderer.heightAt(x, y), 3);
        assertEquals(-999999, TrackRenderer.heightAt(0, 0));
        assertEquals(-999999, TrackRenderer.heightAt(x * 2, y * 2));
        GloftA33D.midlet.startApp();
    }

    @Test
    public void movesAlongTheTrackAndTurnsRound() throws Exception
    {
        Car car = Game.playerCar;
        assertEquals(0, car.trackPoint);
        assertEquals(TrackRenderer.headings[0], Game.heading);
        assertEquals(1, TrackRenderer.sideSign);
        // Key -2 steps back from point 0 to 95, which wraps the lap to -1 and the section to 3;
        // KEY_NUM2 then steps forward to 0 again, lap 0, section 0.
        GameRunner.press(-2);
        assertEquals(95, car.trackPoint);
        assertEquals(-1, car.lap);
        assertEquals(3, car.section);
        assertEquals(0xA0A040, TrackRenderer.groundColor);
        GameRunner.press(javax.microedition.lcdui.Canvas.KEY_NUM2);
        assertEquals(0, car.trackPoint);
        assertEquals(0, car.lap);
        assertEquals(0, car.section);
        // From point 23, one press of key -1 puts the car in section 1.
        car.trackPoint = 23;
        GameRunner.press(-1);
        assertEquals(1, car.section);

        // facing forward the view draws from two strips behind and lists the objects ahead
        car.trackPoint = 0;
        GameRunner.press(-4);
        assertEquals(1, TrackRenderer.sideSign);
        assertEquals(TrackRenderer.prevStripTable[0], TrackRenderer.currentStrip);
        assertTrue(lists(TrackRenderer.leftObjectIndices[0], 0));
        assertFalse(lists(TrackRenderer.rightObjectIndices[0], 0));
        // After eight presses of KEY_NUM4 the side sign flips to -1, the view starts from the next
        // strip instead of the previous one, and object 0 moves from the left list of strip 0 to
        // the right list of strip 20.
        for (int i = 0; i < 8; i++) {
            GameRunner.press(javax.microedition.lcdui.Canvas.KEY_NUM4);
        }
        assertEquals(-1, TrackRenderer.sideSign);
        assertEquals(TrackRenderer.nextStripTable[0], TrackRenderer.currentStrip);
        assertTrue(lists(TrackRenderer.rightObjectIndices[20], 0));
        assertFalse(lists(TrackRenderer.leftObjectIndices[20], 0));
    }

    @Test
    public void findsAPointInsideAWideTriangle()
    {
        // the edges span 64000 units, so their cross products need more than an int
        assertTrue(FixedMath.insideEitherTriangle(0, 20000, -32000, -32000, 32000, -32000, 0, 32000, 32000, 32000));
    }

    /**
     * Reports whether the object index appears in the list; a null list counts as not listing it.
     */
    private static boolean lists(short[] indices, int object)
    {
        for (int i = 0; indices != null && i < indices.length; i++) {
            if (indices[i] == object) {
                return true;
            }
        }
        return false;
    }
}
