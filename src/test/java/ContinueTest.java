/*
 * Seeds a saved run, picks Continue on the Play page and checks that the stage card restores the
 * stored stage, difficulty, lives and score.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: Play, Continue resumes the saved run with its stage, lives, score and difficulty. */
public class ContinueTest extends GameHarness
{
	@Test
	public void resumesTheSavedRun() throws Exception
	{
		byte saved[] = freshRecord();
		saved[0] = 1 << 1 | 1 << 6;
		// The high nibble 4 comes back as stage index 4 and the low nibble 3 as three lives.
		saved[1] = 0x43;
		saved[5] = 100;
		saved[6] = 5;
		startSeeded(saved);
		path(0);
		waitFor("the play page with Continue", () -> page() == 6);
		turnTo(22);
		waitFor("the saved run's line", () -> get("overlayLines") != null);
		path(22);
		waitFor("the stage card", () -> state() == 5);
		frames(1);
		assertEquals(4, setting(4));
		assertEquals(1, setting(3));
		assertEquals(3, num("lives"));
		assertEquals(100, num("totalScore"));
		waitFor("play", () -> state() == 6);
	}
}
