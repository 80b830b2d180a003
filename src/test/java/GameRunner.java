import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.microemu.app.Headless;
import static org.junit.Assert.assertTrue;

/**
 * Starts the game as the emulator does, from a descriptor, and presses the phone's keys.
 */
final class GameRunner
{
    /**
     * Starts the game from the shipped descriptor with the given lines ("KEY: value") in place of
     * its own, closing a game that runs, and waits for the track view.
     */
    static void start(String... lines) throws Exception
    {
        if (GloftA33D.gameCanvas != null) {
            GloftA33D.midlet.destroyApp(true);
            // Three frame times give the old game's loop a chance to stop before another starts.
            Thread.sleep(3 * Game.FRAME_MS);
        }
        String jad = new String(Files.readAllBytes(Paths.get("GloftA33D.jad")), "UTF-8");
        for (String line : lines) {
            // The key and its colon are matched at a line start, so URL-WH does not match
            // URL-WH-SPTM, and a key absent from the descriptor is not added.
            jad = jad.replaceAll("(?m)^" + line.substring(0, line.indexOf(':') + 1) + ".*$", line);
        }
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jad.getBytes("UTF-8"));
        }
        // This is reset first, or the wait below could see the previous game's track state.
        Game.state = Game.STATE_LOADING;
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", file.getPath(), "GloftA33D" });
        waitFor(() -> Game.state == Game.STATE_TRACK);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Opens the link menu from the track view and waits until it has loaded and drawn its labels.
     */
    static void openMenu() throws InterruptedException
    {
        press(Game.SOFT_LEFT);
        waitFor(() -> Game.backKeyLabel == 322);
    }

    /**
     * Presses the phone key and waits until a frame has taken it and the next has been drawn.
     */
    static void press(int keyCode) throws InterruptedException
    {
        long frame = Game.frameCounter;
        GloftA33D.gameCanvas.keyPressed(keyCode);
        // pressedKey back at 0 shows a frame took the key, and a counter past frame + 1 means a
        // further frame has run.
        waitFor(() -> Game.pressedKey == 0 && Game.frameCounter > frame + 1);
    }
}
