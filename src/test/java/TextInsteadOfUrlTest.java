import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 14 and 15 with ms-demoMode 1 and ms-upSell 1: Get full game and More games show text pages and open nothing. */
public class TextInsteadOfUrlTest extends GameHarness
{
	@Test
	public void textPages() throws Exception
	{
		startToMenu("ms-demoMode: 1", "ms-demoUrl: http://localhost/full", "ms-upSell: 1", "ms-upSellUrl: http://localhost/more");
		assertEquals("[44, 41, 42, 47, 2, 3, 4]", java.util.Arrays.toString(((byte[][])get("menuLayouts"))[0]));
		path(41);
		waitFor("the full-game text", () -> state() == 4 && get("pageLines") != null);
		assertEquals(withoutSpaces(glyphs(text(13))), pageText());
		pageKey(SOFT_RIGHT);
		path(47);
		waitFor("the more-games text", () -> state() == 4 && get("pageLines") != null);
		assertEquals(withoutSpaces(glyphs(text(11))), pageText());
		frames(16);
		assertEquals(0, requests.size());
	}
}
