/*
 * Pauses play with the right soft key and checks that the beat phase freezes. It changes sound and
 * vibration on the pause wheel and resumes within one frame of the stored phase. It then leaves
 * through Menu and later through Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the pause wheel: Continue on the same beat, sound, vibration, Menu and Exit. */
public class PauseTest extends GameHarness
{
	@Test
	public void pauseWheel() throws Exception
	{
		startToMenu();
		newGame(24);
		frames(5);
		press(SOFT_RIGHT);
		waitFor("the pause wheel", () -> state() == 7 && page() == 8);
		int phase = num("stageResumePhase");
		int frozen = num("beatPhase");
		frames(20);
		assertEquals("the beat stands still", frozen, num("beatPhase"));
		choose(7);
		waitFor("sound off", () -> setting(0) == 1);
		choose(8);
		waitFor("vibration off", () -> setting(1) == 1);
		choose(27);
		waitFor("play again", () -> state() == 6 && num("awaitingInput") == 1, 60000);
		// Adding 16 before the modulo keeps the gap non-negative when the phase wrapped: stored 15
		// and current 0 give 1.
		assertTrue("play goes on at the beat it left", (num("beatPhase") - phase + 16) % 16 <= 1);
		assertEquals("no music with sound off", -1, num("currentSoundIndex"));

		press(SOFT_RIGHT);
		path(28, 29);
		waitFor("the menu", () -> state() == 3);
		assertEquals("the stage is lost", null, get("objects"));

		newGame(24);
		press(SOFT_RIGHT);
		path(4, 6);
		waitFor("the MIDlet destroyed", () -> state() == 12 && destroyed());
	}
}
