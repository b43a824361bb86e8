/*
 * Plays a new Easy run through stage 1 by pressing Select on the beat. It checks pickup points,
 * the doubling after five hits on the beat, the extra life at 20000 stage points and a miss off
 * the beat. It then checks the tallied results, the stored best, the saved run and the next stage
 * card.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: a new game from the menu through the story, the stage card, play and the results to the next stage. */
public class NewGameTest extends GameHarness
{
	@Test
	public void playsAStageToItsResultsAndOn() throws Exception
	{
		startToMenu();
		newGame(24);
		// The high nibble of byte 1 holds the saved stage; 0xf0 is the cleared value, the same
		// that freshRecord seeds.
		assertEquals("a new run clears the saved run", 0xf0, record()[1] & 0xf0);
		assertEquals(0, setting(4));
		assertEquals(4, num("lives"));
		for (int beat = 0; beat < 5; beat++)
			onBeat(SELECT);
		assertTrue("pickups score", num("pointsAccum") > 3000);
		frames(10);
		assertTrue("five hits on the beat double the points", num("pointsDoubled") == 1);
		assertEquals("no life below 20000 stage points", 4, num("lives"));
		onBeat(SELECT);
		onBeat(SELECT);
		waitFor("20000 stage points", () -> num("pointsAccum") >= 20000);
		frames(1);
		assertEquals("20000 stage points give a life", 5, num("lives"));

		offBeat(LEFT);
		assertFalse("a press off the beat is a miss", num("inputUnlocked") == 1);
		// The miss gives the first buzz, since vibrations counts from zero in this JVM.
		assertEquals(1, vibrations);
		waitFor("damage", () -> num("combo") < 6);

		while (state() == 6)
			onBeat(SELECT);
		waitFor("the results saved", () -> state() == 8 && num("stateStep") == 2);
		assertEquals("every 100 pickup was tallied", num("stageCounts", 3), num("stageCounts", 9));
		assertEquals(0, num("pointsAccum"));
		int total = num("totalScore");
		assertTrue(total > 3000);
		byte saved[] = record();
		assertEquals("a new best for Easy", total, (saved[7] & 0xff) << 16 | (saved[8] & 0xff) << 8 | saved[9] & 0xff);
		assertEquals("the run is saved at stage 2", 0x10, saved[1] & 0xf0);
		assertEquals(num("lives"), saved[1] & 0xf);
		press(SOFT_LEFT);
		waitFor("the next stage card", () -> state() == 5);
		frames(1);
		assertEquals(1, setting(4));
	}
}
