import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: with MIDlet-Build in the descriptor, About adds "build" and its value after the version. */
public class AboutBuildTest extends GameHarness
{
	@Test
	public void aboutShowsTheBuild() throws Exception
	{
		startToMenu("MIDlet-Build: 42b");
		path(3, 20);
		waitFor("the about text", () -> state() == 4 && get("pageLines") != null);
		assertTrue(pageText().contains(glyphs("1.0.0") + glyphs(text(0)) + glyphs("42b")));
	}
}
