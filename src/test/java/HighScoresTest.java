/*
 * Seeds bytes into the run table of the record and checks that the scores page shows the run
 * table, not a stage's, and closes back to the Play page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 5: Play, High scores shows the stored best run score of each difficulty. */
public class HighScoresTest extends GameHarness
{
	@Test
	public void showsTheRunTable() throws Exception
	{
		byte saved[] = freshRecord();
		// Each best is three bytes, big-endian, from byte 7 (Easy 7 to 9, as NewGameTest reads).
		// Normal's best becomes 0x001234, or 4660, and byte 13 makes Hard's 0x010000.
		saved[7 + 3 + 1] = 0x12;
		saved[7 + 3 + 2] = 0x34;
		saved[7 + 6] = 1;
		startSeeded(saved);
		path(0, 23);
		waitFor("the scores page", () -> state() == 4);
		frames(1);
		assertNull(get("pageLines"));
		assertEquals("the run table, not a stage's", -1, num("stateStep"));
		byte shown[] = (byte[])get("saveData");
		assertEquals(0x1234, (shown[7 + 4] & 0xff) << 8 | (shown[7 + 5] & 0xff));
		assertEquals(0x10000, (shown[7 + 6] & 0xff) << 16);
		pageKey(SOFT_RIGHT);
		waitFor("the play page", () -> state() == 3 && page() == 13);
	}
}
