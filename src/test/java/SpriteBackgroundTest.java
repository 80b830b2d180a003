/*
 * Runs the game with sprite backgrounds switched on and checks that the sky is built as sprites,
 * that opening the menu frees them, and that going back to the track with the right soft key
 * builds them again.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class SpriteBackgroundTest
{
    @Test
    public void buildsTheBackgroundAs3dSpritesInTheResourceBuffer() throws Exception
    {
        Options.spriteBackgrounds = true;
        GameRunner.start();
        assertEquals(256, TrackRenderer.skyWidth);
        assertNotNull(TrackRenderer.skyFillSprite);
        long frame = Game.frameCounter;
        GameRunner.waitFor(() -> Game.frameCounter > frame + 2);
        // leaving for the menu frees the sprites, coming back builds them again
        GameRunner.openMenu();
        assertNull(TrackRenderer.skySprite);
        GameRunner.press(Game.SOFT_RIGHT);
        GameRunner.waitFor(() -> Game.state == Game.STATE_TRACK);
        assertNotNull(TrackRenderer.skySprite);
    }
}
