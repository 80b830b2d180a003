/*
 * Starts the game as the device would and checks the state after loading: the game canvas is
 * shown, the screen is 176 by 220, all loading steps are done, and the tables, texts, font and
 * links are loaded. It then checks the MIDlet life cycle: pausing halts the frame counter,
 * starting resumes it, and destroying ends the thread running Game.run.
 */
import javax.microedition.lcdui.Display;
import org.junit.Test;
import static org.junit.Assert.*;

public class StartTest
{
    @Test
    public void startsFromTheDescriptorIntoTheTrackView() throws Exception
    {
        GameRunner.start();
        assertSame(GloftA33D.gameCanvas, Display.getDisplay(GloftA33D.midlet).getCurrent());
        assertEquals(176, Game.screenWidth);
        assertEquals(220, Game.screenHeight);
        assertEquals(Game.LOADING_STEPS, Game.loadingProgress);
        assertEquals(4096, FixedMath.cos(0));
        assertEquals("Back", Game.texts[322]);
        assertNotNull(Game.mainFont);
        assertTrue(UrlMenu.hasUrls);
        assertEquals(Game.TEXT_LINKS, Game.selectKeyLabel);

        // pausing stops the loop; resuming starts it again
        GloftA33D.midlet.pauseApp();
        // Waits two frames before sampling the counter so a frame already under way can finish and
        // not count as a frame run while paused.
        Thread.sleep(2 * Game.FRAME_MS);
        long frame = Game.frameCounter;
        Thread.sleep(5 * Game.FRAME_MS);
        assertEquals(frame, Game.frameCounter);
        GloftA33D.midlet.startApp();
        assertFalse(Game.wasPaused);
        GameRunner.waitFor(() -> Game.frameCounter > frame + 2);

        // the loop ends with the MIDlet
        Thread loop = findLoop();
        GloftA33D.midlet.destroyApp(true);
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    /**
     * Finds the loop thread by scanning every live thread's stack for a frame in Game.run, and
     * fails the test if there is none.
     */
    private static Thread findLoop()
    {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("Game") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        throw new AssertionError("no game loop");
    }
}
