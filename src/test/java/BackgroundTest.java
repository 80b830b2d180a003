/*
 * Tests the Background picture and font code inside the running game, which is started once with
 * font mode 2 and left in the link menu for all tests. The tests measure and draw texts in the
 * main font, check the menu's own row font, paint frames in two palettes and from kept data, and
 * decode tiles of a loaded texture. The drawing tests paint onto a black offscreen image and read
 * single pixels back. Key presses in one test change UrlMenu state that the others share.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

public class BackgroundTest
{
    @BeforeClass
    public static void openTheLinkMenu() throws Exception
    {
        // at font mode 2 the link menu loads a font of its own
        Game.fontMode = 2;
        GameRunner.start();
        GameRunner.openMenu();
    }

    /**
     * Masks off alpha, so pixel colours compare as 0xRRGGBB whatever alpha the image holds.
     */
    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Filled black, so any nonzero pixel read back was drawn by the code under test.
     */
    private static Image blank(int width, int height)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        return image;
    }

    @Test
    public void measuresAndDrawsTexts()
    {
        Game.mainFont.measureString(322);
        // "Back": a capital of 5, three small letters of 4, each with a pixel after it
        assertEquals(21, Background.textWidth);
        assertEquals(8, Background.textHeight);
        Game.mainFont.measureString(480);
        // two lines, "Link 1" and the wider "of group 1", with the spacing between them
        assertEquals(51, Background.textWidth);
        assertEquals(8 + 2 + 8, Background.textHeight);

        Image image = blank(100, 40);
        // Centred at (50, 20), the 21 by 8 box starts at x 50 - 21/2 = 40 and y 20 - 8/2 = 16, so
        // (40, 16) is the capital's top-left pixel and the pixels left of it and above it stay
        // black.
        Game.mainFont.drawString(image.getGraphics(), 322, 50, 20, Graphics.HCENTER | Graphics.VCENTER);
        assertEquals(0xFFFFFF, pixel(image, 40, 16));
        assertEquals(0, pixel(image, 39, 16));
        assertEquals(0, pixel(image, 40, 15));
        // a small letter's box starts two pixels lower
        assertEquals(0, pixel(image, 46, 17));
        assertEquals(0xFFFFFF, pixel(image, 46, 18));
    }

    @Test
    public void theLinkMenuDrawsItsRowsInItsOwnFont() throws Exception
    {
        // The menu's item font is a separate object from the main font, and its frame 1 image is
        // already cached.
        assertNotSame(Game.mainFont, UrlMenu.itemSprite);
        assertNotNull(UrlMenu.itemSprite.images[1]);
        // Three presses of key code -4 reach an item with group rows; waiting for four visible
        // rows lets that list settle before its line height is read.
        GameRunner.press(-4);
        GameRunner.press(-4);
        GameRunner.press(-4);
        assertTrue(UrlMenu.isGroupItem);
        GameRunner.waitFor(() -> UrlMenu.visibleCount == 4);
        assertEquals(8, UrlMenu.itemSprite.getLineHeight());
    }

    @Test
    public void paintsCachedImagesInEitherPalette()
    {
        Background arrows = UrlMenu.iconSprites[0];
        // With palettes null here, setPalette 0 and 1 still paint the arrow blue and then red.
        assertNull(arrows.palettes);
        Image image = blank(40, 40);
        arrows.setPalette(0);
        // the left arrow's origin is its left edge at half height; its tallest part is on the right
        arrows.paintFrame(image.getGraphics(), 0, 10, 20, 0);
        assertEquals(0x00C0FF, pixel(image, 17, 20));
        assertEquals(0x00C0FF, pixel(image, 11, 20));
        assertEquals(0, pixel(image, 11, 13));
        arrows.setPalette(1);
        arrows.paintFrame(image.getGraphics(), 0, 10, 20, 0);
        assertEquals(0xFF4040, pixel(image, 17, 20));
        // Frame 1 is 9 pixels wide and frame 0 is 16 high.
        assertEquals(9, arrows.getFrameWidth(1));
        assertEquals(16, arrows.getFrameHeight(0));
    }

    @Test
    public void paintsFromKeptData()
    {
        Background item = UrlMenu.sprites[0];
        // No cached image for frame 0, so paintFrame has to draw from the picture's kept data.
        assertNull(item.images[0]);
        Image image = blank(64, 40);
        item.paintFrame(image.getGraphics(), 0, 32, 0, 0);
        assertEquals(0x2060A0, pixel(image, 1, 1));
        assertEquals(0xFFFFFF, pixel(image, 20, 12));
        assertEquals(40, item.getFrameHeight(0));
    }

    @Test
    public void decodesTilesFromItsOwnCopy()
    {
        Background sky = new Background();
        Game.loadResource("/res/bg_hawaii_sky.tex");
        sky.load(Game.resourceBuffer, 0);
        // Zeroing the shared load buffer after load shows that the tile decoding below reads from
        // the Background's own copy.
        java.util.Arrays.fill(Game.resourceBuffer, (byte) 0);
        assertEquals(256, sky.getFrameWidth(0));
        assertEquals(4, sky.getTileCount(0));
        assertEquals(128, sky.getTileX(0, 2));
        assertEquals(64, sky.getTileWidth(0, 2));
        // Tile 2 is 64 wide, and the test uses 48 rows of 4 bytes a pixel; one spare byte after
        // them must stay zero, so the decoder writes no further.
        byte[] buffer = new byte[64 * 48 * 4 + 1];
        sky.decodeTile(buffer, 2, true, false);
        // The last pixel of tile 2 starts at (64 * 48 - 1) * 4 = 12284.
        int last = (64 * 48 - 1) * 4;
        assertArrayEquals(new byte[] { (byte) 0xB8, (byte) 0xE0, (byte) 0xFF, (byte) 0xFF }, java.util.Arrays.copyOfRange(buffer, last, last + 4));
        assertEquals(0, buffer[last + 4]);
        sky.decodeTile(buffer, 0, false, false);
        assertArrayEquals(new byte[] { (byte) 0x9A, (byte) 0xD0, (byte) 0xFF, (byte) 0x9A }, java.util.Arrays.copyOfRange(buffer, 0, 4));
    }
}
