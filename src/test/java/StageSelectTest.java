/*
 * Seeds two unlocked stages and checks that the stage wheel wraps to stage 1 after the last
 * unlocked one. It plays stage 2 on Normal to its results and checks that the stored best includes
 * the 5000 bonus. It then browses the stage tables both ways with wrap-around.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 10: Stage select plays one unlocked stage, stores its best with the 5000 bonus, and browses the stage tables. */
public class StageSelectTest extends GameHarness
{
	@Test
	public void playsOneStage() throws Exception
	{
		byte saved[] = freshRecord();
		// With 2 here, stage index 1 is the last that can be chosen, so choosing stage once more
		// wraps back to index 0.
		saved[6] = 2;
		startSeeded(saved);
		path(1, 32);
		waitFor("stage 2 with the unlock hint", () -> setting(4) == 1 && get("overlayLines") != null);
		choose(32);
		waitFor("only two stages are unlocked", () -> setting(4) == 0);
		waitFor("the wheel", GameHarness::settled);
		assertNull("no hint before the last unlocked stage", get("overlayLines"));
		choose(32);
		path(31);
		waitFor("Normal", () -> setting(3) == 1);
		path(30);
		while (state() != 8)
			onBeat(SELECT);
		int points = num("pointsAccum");
		waitFor("the results", () -> state() == 8 && num("stateStep") == 2);
		for (int row = 0; row < 3; row++)
			assertEquals("every pickup taken", num("stageCounts", 3 + row), num("stageCounts", 9 + row));
		int best = num("totalScore");
		assertEquals("the points and the bonus", points + 5000, best);
		byte stored[] = record();
		assertNotNull(stored);
		// A stage best sits at 7 + ((s + 1) * 3 + d) * 3, after the three run bests; stage index 1
		// on Normal gives 7 + 21 = 28.
		int offset = 7 + ((1 + 1) * 3 + 1) * 3;
		assertEquals("stage 2's best on Normal", best, (stored[offset] & 0xff) << 16 | (stored[offset + 1] & 0xff) << 8 | stored[offset + 2] & 0xff);
		press(SOFT_LEFT);
		waitFor("the stage select page", () -> state() == 3 && page() == 10);

		path(23);
		waitFor("stage 1's table", () -> state() == 4 && num("stateStep") == 0);
		pageKey(LEFT);
		waitFor("stage 10's table", () -> num("stateStep") == 9);
		pageKey(RIGHT);
		waitFor("stage 1's table", () -> num("stateStep") == 0);
	}
}
