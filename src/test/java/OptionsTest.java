/*
 * Seeds a record, toggles sound and vibration twice each in Options, and checks the music player
 * and the buzz count. It then resets the data and checks that the store is erased and Continue has
 * left the Play page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 3: sound, vibration and reset data in Options (the language is LanguageTest's). */
public class OptionsTest extends GameHarness
{
	@Test
	public void soundVibrationAndReset() throws Exception
	{
		byte saved[] = freshRecord();
		// Byte 1 is not 0xf0, so the record holds a saved run and the Play page would offer
		// Continue. The last wait, on page 13, shows that the reset removed it.
		saved[1] = 0x23;
		saved[7 + 2] = 50;
		startSeeded(saved);
		path(2, 7);
		waitFor("sound off", () -> setting(0) == 1);
		frames(1);
		assertEquals("the menu music stops", -1, num("currentSoundIndex"));
		choose(7);
		waitFor("sound on", () -> setting(0) == 0);
		frames(1);
		assertEquals(Player.STARTED, ((Player[])get("soundPlayers"))[0].getState());

		choose(8);
		waitFor("vibration off", () -> setting(1) == 1);
		assertEquals(0, vibrations);
		choose(8);
		waitFor("vibration on", () -> setting(1) == 0);
		frames(1);
		assertEquals("a buzz confirms vibration on", 1, vibrations);

		assertNotNull(record());
		path(10, 12);
		waitFor("the reset text", () -> state() == 4 && get("pageLines") != null);
		assertEquals(withoutSpaces(glyphs(text(28))), pageText());
		assertNull("the record store is erased", record());
		pageKey(SOFT_RIGHT);
		waitFor("the options page", () -> state() == 3 && page() == 2);
		back();
		waitFor("the root page", () -> page() == 0);
		path(0);
		waitFor("the play page without Continue", () -> page() == 13);
	}
}
