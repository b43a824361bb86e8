import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: Play, Continue resumes the saved run with its stage, lives, score and difficulty. */
public class ContinueTest extends GameHarness
{
	@Test
	public void resumesTheSavedRun() throws Exception
	{
		start();
		byte saved[] = freshRecord();
		saved[0] = 1 << 1 | 1 << 6;
		saved[1] = 0x43;
		saved[5] = 100;
		saved[6] = 5;
		seed(saved);
		waitFor("the sound wheel", () -> state() == 1 && page() == 12);
		choose(33);
		waitFor("the title", () -> state() == 2);
		press(SELECT);
		path(0);
		waitFor("the play page with Continue", () -> page() == 6);
		turnTo(22);
		waitFor("the saved run's line", () -> get("helpLines") != null);
		path(22);
		waitFor("the stage card", () -> state() == 5);
		assertEquals(4, setting(4));
		assertEquals(1, setting(3));
		assertEquals(3, num("lives"));
		assertEquals(100, num("totalScore"));
		waitFor("play", () -> state() == 6);
	}
}
