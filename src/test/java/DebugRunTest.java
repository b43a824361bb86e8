import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 16 with jobs 6 and 10: under "special: debug", 0 climbs and * ends each stage; a Normal run
 * unlocks each stage it reaches, and after stage 10 come the ending story, the picture and the menu.
 */
public class DebugRunTest extends GameHarness
{
	@Test
	public void runsToTheEnding() throws Exception
	{
		startToMenu("special: debug");
		newGame(25);
		int row = num("playerRowTarget");
		down(ZERO);
		frames(3);
		up(ZERO);
		assertEquals("holding 0 climbs a row each frame", true, num("playerRowTarget") <= row - 3);
		for (int stage = 1; stage < 10; stage++)
		{
			int next = stage;
			press(STAR);
			waitFor("the results", () -> state() == 8 && num("stateStep") == 2);
			press(SOFT_LEFT);
			waitFor("stage card " + (next + 1) + " saying it is unlocked", () -> state() == 5 && setting(4) == next && get("titleText") != null);
			assertEquals(next + 1, ((byte[])get("settingsTable"))[32 * 4 + 2] & 0xf);
			waitFor("play", () -> state() == 6 && num("awaitingInput") == 1, 60000);
		}
		press(STAR);
		waitFor("the results", () -> state() == 8 && num("stateStep") == 2);
		assertEquals("the run is over", 10, record()[1] >> 4 & 0xf);
		press(SOFT_LEFT);
		waitFor("the ending story", () -> state() == 10 && num("menuTransition") == 0);
		assertEquals(glyphs(text(67)), glyphs((byte[])get("titleText")));
		press(SOFT_LEFT);
		waitFor("the ending picture", () -> state() == 11 && num("menuTransition") == 0);
		press(SOFT_LEFT);
		waitFor("the menu", () -> state() == 3 && page() == 0);
	}
}
