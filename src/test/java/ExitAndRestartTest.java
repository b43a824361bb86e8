/*
 * Sets French and vibration off in Options, then exits through the menu and checks the saved
 * record. It then restarts the MIDlet and checks that it opens on the sound wheel with both
 * settings loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Jobs 11 and 12: Exit saves the settings and destroys the MIDlet; the next start loads them. */
public class ExitAndRestartTest extends GameHarness
{
	@Test
	public void exitSavesAndTheNextStartLoads() throws Exception
	{
		startToMenu();
		path(2, 9, 14);
		waitFor("French", () -> setting(2) == 1);
		path(8);
		waitFor("vibration off", () -> setting(1) == 1);
		back();
		waitFor("the root page", () -> page() == 0);
		path(4, 6);
		waitFor("the MIDlet destroyed", () -> state() == 12 && destroyed());
		byte saved[] = record();
		assertNotNull(saved);
		// The low six bits: 1 is vibration off, 1 << 3 is language 1, and difficulty adds 0.
		assertEquals("vibration off, difficulty easy, language 1", 1 | 1 << 3, saved[0] & 0x3f);

		restart();
		assertEquals("the language wheel is skipped", 12, page());
		assertEquals(1, setting(2));
		assertEquals(1, setting(1));
	}
}
