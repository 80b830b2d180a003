/*
 * Tests how the game builds its link menu from the descriptor's URL- lines. Each test restarts the
 * game through GameRunner.start with some lines replaced, then reads from UrlMenu the listed item
 * ids, the links and the group row counts. The listed helper cuts itemIds down to itemCount.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class LoadUrlsTest
{
    private static int[] listed()
    {
        return java.util.Arrays.copyOf(UrlMenu.itemIds, UrlMenu.itemCount);
    }

    @Test
    public void delHidesNoKeepsWithoutALinkAndGroupsKeepTheirKeyPositions() throws Exception
    {
        // Items 0, 4 and 5 drop out, 1 and 2 stay listed with no link, and 6 keeps its link. With
        // the group's first two keys set to DEL and no, its remaining rows keep key positions 2, 3
        // and 4.
        GameRunner.start("URL-MMN: DEL", "URL-GANG: NO", "URL-RF07: x", "URL-ACTION: NO", "URL-WH-SPTM: DEL", "URL-WH-AMAR: no",
                "URL-BS-BBRK: DEL", "URL-BS-MDPL: DEL", "URL-BS-BRBO: NO", "URL-BS: DEL");
        assertArrayEquals(new int[] { 1, 2, 3, 6 }, listed());
        assertNull(UrlMenu.urls[1]);
        assertNull(UrlMenu.urls[2]);
        assertEquals("http://example.com/operator", UrlMenu.urls[6]);
        assertEquals(3, UrlMenu.group3Count);
        assertArrayEquals(new int[] { 2, 3, 4 }, java.util.Arrays.copyOf(UrlMenu.itemUrlIndices[0], 3));
        assertEquals("http://example.com/wh/lost", UrlMenu.itemUrls[0][0]);
        assertFalse(UrlMenu.extendedMode);
    }

    @Test
    public void itemFiveNeedsALinkOfMoreThanTwoCharacters() throws Exception
    {
        // "ab" leaves item 5 unlisted while "abc" lists it, and that restart gives group 4 four
        // rows.
        GameRunner.start("URL-ACTION: ab");
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 6 }, listed());
        GameRunner.start("URL-ACTION: abc");
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6 }, listed());
        assertEquals(4, UrlMenu.group4Count);
    }

    @Test
    public void extendedModeListsItemSixWithItsOwnPicture() throws Exception
    {
        // URL-ORANGE set to 1 turns on extended mode, which lists items 0, 1, 2 and 6.
        GameRunner.start("URL-ORANGE: 1");
        assertTrue(UrlMenu.extendedMode);
        assertArrayEquals(new int[] { 0, 1, 2, 6 }, listed());
        assertEquals("http://example.com/operator", UrlMenu.urls[6]);
        GameRunner.openMenu();
        GameRunner.press(-4);
        GameRunner.press(-4);
        GameRunner.press(-4);
        assertEquals(6, UrlMenu.currentItem);
        assertNotSame(UrlMenu.iconSprites[1], UrlMenu.sprites[6]);
        assertEquals(24, UrlMenu.sprites[6].getFrameHeight(1));
        GameRunner.press(-5);
        assertEquals("http://example.com/operator", UrlMenu.selectedUrl);
    }

    @Test
    public void aDescriptorWithEveryLinkDeletedHasNoMenu() throws Exception
    {
        String[] lines = { "URL-MMN", "URL-GANG", "URL-RF07", "URL-ACTION", "URL-OPERATOR", "URL-WH-SPTM", "URL-WH-AMAR", "URL-WH-LOST",
                "URL-WH-TO07", "URL-WH", "URL-BS-BBRK", "URL-BS-MDPL", "URL-BS-BRBO", "URL-BS" };
        for (int i = 0; i < lines.length; i++) {
            lines[i] += ": DEL";
        }
        // With every link key set to DEL there is no menu: the select key has no label, and key -5
        // leaves the track view as it was.
        GameRunner.start(lines);
        assertFalse(UrlMenu.hasUrls);
        assertEquals(-1, Game.selectKeyLabel);
        GameRunner.press(-5);
        assertEquals(Game.STATE_TRACK, Game.state);
        assertTrue(UrlMenu.handleKey(25));
    }
}
