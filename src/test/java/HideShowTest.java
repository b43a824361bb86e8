/*
 * Calls hideNotify and showNotify directly on the canvas, on the menu, during a stage card and in
 * play, and checks the playing sound index and the pause state.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: hiding stops the music and pauses play; showing restarts the menu music. */
public class HideShowTest extends GameHarness
{
	@Test
	public void hideAndShow() throws Exception
	{
		startToMenu();
		GameMIDlet.s_oGame.hideNotify();
		assertEquals(-1, num("currentSoundIndex"));
		GameMIDlet.s_oGame.showNotify();
		assertEquals("the menu music again", 0, num("currentSoundIndex"));

		path(0, 21, 24);
		waitFor("the story", () -> state() == 10 && num("menuTransition") == 0);
		press(SOFT_LEFT);
		waitFor("the stage card", () -> state() == 5 && num("stateStep") > 0);
		GameMIDlet.s_oGame.hideNotify();
		GameMIDlet.s_oGame.showNotify();
		// A hide and show during the stage card lead to the pause wheel once the stage opens, so
		// Continue (27) is needed to reach play.
		waitFor("the stage opens paused", () -> state() == 7, 60000);
		choose(27);
		waitFor("play", () -> state() == 6 && num("awaitingInput") == 1, 60000);
		assertEquals(0, num("currentSoundIndex"));
		GameMIDlet.s_oGame.hideNotify();
		assertEquals(-1, num("currentSoundIndex"));
		waitFor("pause", () -> state() == 7);
	}
}
