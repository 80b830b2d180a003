import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.app.ui.Message;
import static org.junit.Assert.*;

public class LinkMenuTest
{
    @Test
    public void browsesTheLinksAndHandsTheChosenOneToThePhoneOnExit() throws Exception
    {
        final List<String> requests = new ArrayList<String>();
        // The link handed to the phone on exit arrives as one of these messages.
        Message.addListener((level, title, text, error) -> requests.add(title + " " + text));
        GameRunner.start();
        // This is kept to show later that the track loads a new object list.
        Object level = TrackRenderer.objects;

        // the track view's left soft key opens the menu, which loads a stage a frame under its bar
        GameRunner.press(Game.SOFT_LEFT);
        assertEquals(Game.STATE_MENU, Game.state);
        // The track's objects are dropped while the menu is open.
        assertNull(TrackRenderer.objects);
        GameRunner.waitFor(() -> Game.backKeyLabel == 322);
        assertEquals(UrlMenu.frameLimit, Game.loadingProgress);
        assertEquals(323, Game.selectKeyLabel);
        assertEquals(322, Game.backKeyLabel);

        // left and right go through the items, with the side arrow pressed
        GameRunner.press(Canvas.KEY_NUM6);
        assertEquals(1, UrlMenu.currentItem);
        assertTrue(UrlMenu.rightPressed);
        GameRunner.press(-3);
        // Two steps left from item 1 wrap past item 0 to the last item, 6.
        GameRunner.press(-3);
        assertEquals(6, UrlMenu.currentItem);
        assertTrue(UrlMenu.leftPressed);
        GameRunner.press(-3);
        GameRunner.press(-3);
        assertEquals(4, UrlMenu.currentItem);
        GameRunner.press(-3);
        assertEquals(3, UrlMenu.currentItem);

        // up and down move through the group's rows, which scroll past the fourth
        GameRunner.press(-2);
        GameRunner.press(Canvas.KEY_NUM8);
        assertEquals(2, UrlMenu.selectedRow);
        GameRunner.press(-1);
        assertEquals(1, UrlMenu.selectedRow);
        GameRunner.press(-2);
        GameRunner.press(-2);
        GameRunner.press(-2);
        GameRunner.press(-2);
        assertEquals(4, UrlMenu.selectedRow);
        // Only four rows show, so row 4 scrolls the list by one.
        assertEquals(1, UrlMenu.scrollOffset);

        // select records the row's link; back returns to the track view, which loads again
        GameRunner.press(-5);
        // Select only records the link, which reaches the phone when the game exits.
        assertEquals("http://example.com/wh", UrlMenu.selectedUrl);
        GameRunner.press(Game.SOFT_RIGHT);
        GameRunner.waitFor(() -> Game.state == Game.STATE_TRACK);
        assertNotNull(TrackRenderer.objects);
        assertNotSame(level, TrackRenderer.objects);
        assertEquals(Game.TEXT_LINKS, Game.selectKeyLabel);
        assertEquals(-1, Game.backKeyLabel);

        // the soft key without a label gives nothing
        GameRunner.press(Game.SOFT_RIGHT);
        assertEquals(Game.STATE_TRACK, Game.state);

        GloftA33D.midlet.destroyApp(true);
        GameRunner.waitFor(() -> requests.toString().contains("http://example.com/wh"));
    }
}
