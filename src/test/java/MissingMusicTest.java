import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** Jobs 1 and 6 without the menu music file: the game starts and plays, silent where the file is missing. */
public class MissingMusicTest extends GameHarness
{
	@Test
	public void startsAndPlaysWithoutTheMenuMusic() throws Exception
	{
		Path music = Paths.get(GameCanvas.class.getResource("/n.mid").toURI());
		Path aside = Files.createTempDirectory("music").resolve("n.mid");
		Files.move(music, aside);
		try
		{
			startToMenu();
			assertEquals("no menu music", -1, num("currentSoundIndex"));
			newGame(24);
			assertEquals("the stage music plays", 0, num("currentSoundIndex"));
		}
		finally
		{
			Files.move(aside, music);
		}
	}
}
