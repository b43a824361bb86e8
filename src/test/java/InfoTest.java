/*
 * Opens Help from the Info page, turns its text pages forward and back, and checks that Left on
 * the first page stays put. It then opens About and checks its name and version, with no build
 * text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: Help turns its pages and closes; About shows name and version, no build without MIDlet-Build. */
public class InfoTest extends GameHarness
{
	@Test
	public void helpPagesAndAbout() throws Exception
	{
		startToMenu();
		path(3, 19);
		waitFor("the help text", () -> state() == 4 && get("pageLines") != null);
		// Element 0 of pageLines is read as the last page index, so a value above zero means at
		// least two pages.
		int last = ((short[])get("pageLines"))[0];
		assertTrue("help has several pages", last > 0);
		pageKey(RIGHT);
		waitFor("page 2", () -> num("stateStep") == 1);
		press(LEFT);
		waitFor("page 1", () -> num("stateStep") == 0);
		press(LEFT);
		frames(2);
		assertEquals("no page before the first", 0, num("stateStep"));
		press(SOFT_RIGHT);
		waitFor("the info page", () -> state() == 3 && page() == 5);

		path(20);
		waitFor("the about text", () -> state() == 4 && get("pageLines") != null);
		String about = pageText();
		assertTrue(about.startsWith(glyphs("BeatHopper")));
		assertTrue(about.contains(withoutSpaces(glyphs(text(56))) + glyphs("1.0.0")));
		assertFalse(about.contains(glyphs(text(0))));
	}
}
