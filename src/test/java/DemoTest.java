/*
 * Starts the game as a demo and checks its menu. It checks that the demo plays stage 1 on Easy and
 * ends on the demo-over text. Leaving that page by the right soft key opens nothing, while its
 * left soft key, or entry 41 after a restart, hands ms-demoUrl to the platform.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the demo descriptor: its menu, stage 1 on Easy, "Demo over" and Get full game opening ms-demoUrl. */
public class DemoTest extends GameHarness
{
	static final String URL = "http://localhost/full";

	@Test
	public void demoMenuStageAndUrl() throws Exception
	{
		startToMenu("ms-demoMode: 2", "ms-demoUrl: " + URL, "special: debug");
		assertTrue(num("demoMode") == 1);
		byte menu[][] = (byte[][])get("menuLayouts");
		// Element 0 of a layout is not an entry: turnTo and path read entries from index 1 on.
		assertEquals("Get full game, Play demo, Options, Info, Exit", "[44, 41, 42, 2, 3, 4]", java.util.Arrays.toString(menu[0]));
		playDemo();
		press(SOFT_RIGHT);
		waitFor("the demo pause wheel", () -> state() == 7);
		frames(1);
		assertEquals("Menu and Buy game", "[48, 27, 7, 8, 43, 45]", java.util.Arrays.toString(menu[page()]));
		choose(27);
		endDemo();
		press(SOFT_RIGHT);
		waitFor("the menu", () -> state() == 3 && page() == 0);
		// The right soft key on the demo-over page only returns to the menu, so the emulator has
		// reported no URL yet.
		assertEquals(0, requests.size());

		playDemo();
		endDemo();
		press(SOFT_LEFT);
		// Both must hold, because destroyed() reads the MIDlet's own flag, which is set by
		// notifyDestroyed after the request.
		waitFor("the URL", () -> requests.size() == 1 && destroyed());
		assertEquals(URL, requests.get(0));

		restart();
		soundOnToMenu();
		path(41);
		waitFor("the URL again", () -> requests.size() == 2 && destroyed());
	}

	private static void playDemo() throws Exception
	{
		path(42);
		waitFor("the demo intro", () -> state() == 10 && num("menuTransition") == 0);
		assertEquals(glyphs(text(16)), glyphs((byte[])get("titleText")));
		press(SOFT_LEFT);
		waitFor("play", () -> state() == 6 && num("awaitingInput") == 1, 60000);
		assertEquals("stage 1 on Easy", 0, setting(4) + setting(3));
	}

	private static void endDemo() throws Exception
	{
		waitFor("play", () -> state() == 6 && num("awaitingInput") == 1, 60000);
		press(STAR);
		waitFor("the results", GameHarness::resultsShown);
		press(SOFT_LEFT);
		waitFor("demo over", () -> state() == 10 && num("menuTransition") == 0);
		assertEquals(glyphs(text(17)), glyphs((byte[])get("titleText")));
	}
}
