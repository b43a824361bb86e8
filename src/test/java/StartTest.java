import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 1 and 2: the start on a fresh record store, and the menu wheel. */
public class StartTest extends GameHarness
{
	@Test
	public void startsThroughLanguageAndSoundToTheMenuWheel() throws Exception
	{
		start();
		waitFor("the language wheel", () -> state() == 1 && page() == 11);
		assertEquals("the fresh store has no language yet, English is offered first", 0, setting(2));
		choose(35);
		waitFor("the sound wheel", () -> page() == 12);
		choose(33);
		waitFor("the title", () -> state() == 2);
		frames(1);
		assertEquals("menu music plays", 0, num("currentSoundIndex"));
		press(LEFT);
		waitFor("the main menu", () -> state() == 3 && page() == 0);

		// Left and right turn the wheel both ways round.
		waitFor("the wheel", GameHarness::settled);
		press(LEFT);
		waitFor("the wheel", GameHarness::settled);
		assertEquals(4, selectedEntry());
		press(RIGHT);
		waitFor("the wheel", GameHarness::settled);
		press(RIGHT);
		waitFor("the wheel", GameHarness::settled);
		assertEquals(1, selectedEntry());

		// Back on the root page does nothing.
		press(SOFT_RIGHT);
		frames(40);
		assertEquals(0, page());
		assertEquals(0, num("pendingAction"));

		// Select opens a page, back returns to the root.
		choose(2);
		waitFor("options", () -> page() == 2);
		back();
		waitFor("the root page", () -> page() == 0);
	}
}
