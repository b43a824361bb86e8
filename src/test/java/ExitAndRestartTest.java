import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.app.Common;

/** Jobs 11 and 12: Exit saves the settings and destroys the MIDlet; the next start loads them. */
public class ExitAndRestartTest extends GameHarness
{
	@Test
	public void exitSavesAndTheNextStartLoads() throws Exception
	{
		startToMenu();
		GameMIDlet first = (GameMIDlet)get("midlet");
		path(2, 9, 14);
		waitFor("French", () -> setting(2) == 1);
		path(8);
		waitFor("vibration off", () -> setting(1) == 1);
		back();
		waitFor("the root page", () -> page() == 0);
		path(4, 6);
		waitFor("the MIDlet destroyed", () -> state() == 12 && destroyed());
		byte saved[] = record();
		assertNotNull(saved);
		assertEquals("vibration off, difficulty easy, language 1", 1 | 1 << 3, saved[0] & 0x3f);

		// A phone starts the next run in a new VM. This JVM keeps the static fields, so the thread
		// handle is cleared as a new VM would have it and the loaded settings are scrambled.
		java.lang.reflect.Field thread = GameMIDlet.class.getDeclaredField("gameThread");
		thread.setAccessible(true);
		thread.set(null, null);
		((byte[])get("playerSettings"))[1] = 0;
		((byte[])get("playerSettings"))[2] = 0;
		java.lang.reflect.Method init = Common.class.getMethod("initMIDlet", boolean.class);
		java.lang.reflect.Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		init.invoke(instance.get(null), true);
		waitFor("a new MIDlet", () -> get("midlet") != first && state() == 1 && page() > 10);
		assertEquals("the language wheel is skipped", 12, page());
		assertEquals(1, setting(2));
		assertEquals(1, setting(1));
	}
}
