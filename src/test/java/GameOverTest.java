import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: with no lives and no combo left, the next hit ends the game, then the menu. */
public class GameOverTest extends GameHarness
{
	@Test
	public void lastHitEndsTheGame() throws Exception
	{
		startToMenu("special: debug");
		newGame(24);
		press(POUND);
		assertEquals(0, num("lives"));
		waitFor("the game over screen", () -> state() == 9 && num("stateStep") == 2);
		press(SOFT_LEFT);
		waitFor("the play page", () -> state() == 3 && page() == 13);
	}
}
