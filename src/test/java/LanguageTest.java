import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3, language: the first-run wheel and Options load the chosen text file, and the next start loads it too. */
public class LanguageTest extends GameHarness
{
	// String 55 ("Play") in languages 0-5, and the Options entry of each language.
	static final String PLAY[] = {"Play", "Jouer", "Spielen", "Jugar", "Gioca", "Jogar"};
	static final int ENTRY[] = {13, 14, 15, 16, 17, 18};

	@Test
	public void choosesEachLanguage() throws Exception
	{
		start();
		waitFor("the language wheel", () -> state() == 1 && page() == 11);
		choose(37);
		waitFor("German", () -> setting(2) == 2);
		frames(1);
		assertEquals(glyphs(PLAY[2]), glyphs(text(55)));
		soundOnToMenu();
		for (int language = 0; language < 6; language++)
		{
			int chosen = language;
			path(2, 9, ENTRY[chosen]);
			waitFor("language " + chosen, () -> setting(2) == chosen && page() == 2);
			frames(1);
			assertEquals(glyphs(PLAY[chosen]), glyphs(text(55)));
			back();
		}
		path(4, 6);
		waitFor("the MIDlet destroyed", GameHarness::destroyed);
		restart();
		assertEquals(5, setting(2));
		assertEquals(glyphs(PLAY[5]), glyphs(text(55)));
	}
}
