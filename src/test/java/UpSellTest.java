import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15: with ms-upSell 2 the main menu gains More games, which opens ms-upSellUrl and exits. */
public class UpSellTest extends GameHarness
{
	@Test
	public void moreGamesOpensTheUrl() throws Exception
	{
		startToMenu("ms-upSell: 2", "ms-upSellUrl: http://localhost/more");
		assertEquals("[44, 0, 1, 47, 2, 3, 4]", java.util.Arrays.toString(((byte[][])get("menuLayouts"))[0]));
		path(47);
		waitFor("the URL", () -> requests.size() == 1 && destroyed());
		assertEquals("http://localhost/more", requests.get(0));
	}
}
