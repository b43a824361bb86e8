import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the real GameMIDlet in MicroEmulator's headless emulator, in this JVM, and drives it by the
 * default device's key codes. GameCanvas keeps its state in static fields, so each test class gets
 * a JVM of its own (see the surefire settings).
 */
public abstract class GameHarness
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = '*', POUND = '#', ZERO = '0';

	// URLs the MIDlet handed to platformRequest, as the emulator reports them.
	static final List requests = new Vector();
	static int vibrations;

	/** The emulator's own device, counting the buzzes the game asks for. */
	public static class BuzzCounter extends J2SEDevice
	{
		public boolean vibrate(int duration)
		{
			vibrations++;
			return super.vibrate(duration);
		}
	}

	/** Starts the game with the descriptor's attributes plus the given "Name: value" lines. */
	static void start(String... attributes) throws Exception
	{
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		writer.write("MIDlet-Name: Beat Hopper\nMIDlet-Vendor: Beat Hopper team\nMIDlet-Version: 1.0.0\nMIDlet-1: Beat Hopper, , GameMIDlet\n");
		for (String attribute : attributes)
			writer.write(attribute + "\n");
		writer.close();
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				String prefix = "MIDlet requests that the device handle the following URL: ";
				if (text != null && text.startsWith(prefix))
					requests.add(text.substring(prefix.length()));
			}
		});
		Headless.main(new String[] {"--device", BuzzCounter.class.getName(), "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "GameMIDlet"});
		waitFor("the logo", () -> state() == 0);
	}

	/** From a fresh start: the language wheel (English), sound on, the title, the main menu. */
	static void startToMenu(String... attributes) throws Exception
	{
		start(attributes);
		waitFor("the language wheel", () -> state() == 1 && page() == 11);
		choose(35);
		soundOnToMenu();
	}

	/** Starts with the given record already in "FBnB": no language wheel, sound on, the title, the main menu. */
	static void startSeeded(byte saved[]) throws Exception
	{
		start();
		seed(saved);
		waitFor("the sound wheel", () -> state() == 1 && page() == 12);
		soundOnToMenu();
	}

	/** On the sound wheel: sound on, the title, any key, the main menu. */
	static void soundOnToMenu() throws Exception
	{
		choose(33);
		waitFor("the title", () -> state() == 2);
		press(SELECT);
		waitFor("the main menu", () -> state() == 3 && page() == 0);
	}

	static Object get(String name)
	{
		try
		{
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		}
		catch (ReflectiveOperationException exception)
		{
			throw new AssertionError(exception);
		}
	}

	static void set(String name, Object value) throws Exception
	{
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static int num(String name)
	{
		Object value = get(name);
		return value instanceof Boolean ? ((Boolean)value ? 1 : 0) : ((Number)value).intValue();
	}

	static int num(String name, int index)
	{
		return ((Number)Array.get(get(name), index)).intValue();
	}

	/** The new state shows here before its init has run: wait a frame before reading what init sets. */
	static int state()
	{
		return num("currentState");
	}

	static int page()
	{
		return num("menuPage");
	}

	static int setting(int index)
	{
		return num("playerSettings", index);
	}

	/** The text of string id in the loaded language, as glyph codes. */
	static byte[] text(int id)
	{
		return ((byte[][])get("stringTable"))[id];
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception
	{
		waitFor(what, condition, 30000);
	}

	static void waitFor(String what, Condition condition, long millis) throws Exception
	{
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", page " + page() + ")");
			Thread.sleep(5);
		}
	}

	/** Waits until the game has drawn count more frames. */
	static void frames(int count) throws Exception
	{
		int target = num("frameCounter") + count;
		waitFor(count + " frames", () -> num("frameCounter") >= target);
	}

	static void down(int key)
	{
		GameMIDlet.s_oGame.keyPressed(key);
	}

	static void up(int key)
	{
		GameMIDlet.s_oGame.keyReleased(key);
	}

	/** Presses a key and holds it across at least one whole frame. */
	static void press(int key) throws Exception
	{
		down(key);
		frames(2);
		up(key);
		frames(1);
	}

	/** The wheel has stopped turning and reads keys: the selected item stands at the top. */
	static boolean settled()
	{
		byte layout[] = ((byte[][])get("menuLayouts"))[page()];
		int position = num("wheelAngle") + 256 / (layout.length - 1) * num("wheelEntry");
		return num("wheelProgress") == 256 && num("pendingAction") == 0 && (position & 0xff) == 0 && num("cameraY") == num("targetCameraY");
	}

	static int selectedEntry()
	{
		return ((byte[][])get("menuLayouts"))[page()][1 + num("wheelEntry")];
	}

	/** Turns the wheel of the current page to the entry, then selects it. */
	static void choose(int entry) throws Exception
	{
		turnTo(entry);
		press(SELECT);
	}

	static void turnTo(int entry) throws Exception
	{
		waitFor("the wheel", GameHarness::settled);
		while (selectedEntry() != entry)
		{
			press(RIGHT);
			waitFor("the wheel", GameHarness::settled);
		}
	}

	/** Chooses entries one after another, each once its page is on the wheel. */
	static void path(int... entries) throws Exception
	{
		for (int entry : entries)
		{
			waitFor("entry " + entry, () -> state() == 3 || state() == 1 || state() == 7);
			waitFor("entry " + entry, () -> contains(((byte[][])get("menuLayouts"))[page()], entry));
			choose(entry);
		}
	}

	private static boolean contains(byte layout[], int entry)
	{
		for (int i = 1; i < layout.length; i++)
		{
			if (layout[i] == entry)
				return true;
		}
		return false;
	}

	/** The MIDlet has called notifyDestroyed. */
	static boolean destroyed() throws Exception
	{
		Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		return destroyed.getBoolean(get("midlet"));
	}

	/** In play, presses a key so that the game sees it on the last frame of a beat; not once play has ended. */
	static void onBeat(int key) throws Exception
	{
		waitFor("play", () -> state() != 6 || num("awaitingInput") == 1 && num("beatPhase") == 14, 60000);
		if (state() == 6)
			press(key);
	}

	/** In play, presses a key in the middle of a beat, outside the input window. */
	static void offBeat(int key) throws Exception
	{
		waitFor("play", () -> state() == 6 && num("awaitingInput") == 1 && num("beatPhase") == 7);
		press(key);
	}

	/** From the main menu: Play, New game, the difficulty, the story, the stage card, play. */
	static void newGame(int difficultyEntry) throws Exception
	{
		path(0, 21, difficultyEntry);
		waitFor("the story", () -> state() == 10 && num("menuTransition") == 0);
		press(SOFT_LEFT);
		waitFor("play", () -> state() == 6 && num("awaitingInput") == 1, 60000);
	}

	/** The results page has tallied everything and waits for the left soft key. */
	static boolean resultsShown()
	{
		for (int row = 0; row < 3; row++)
		{
			if (num("stageCounts", 9 + row) < num("stageCounts", 6 + row))
				return false;
		}
		return state() == 8 && num("stateStep") == 2 && num("pointsAccum") == 0 && num("dialogOffset") == num("dialogTargetOffset");
	}

	/** The text page has opened and reads keys. */
	static boolean pageOpen()
	{
		return state() == 4 && num("dialogOffset") == num("dialogTargetOffset") && num("dialogY") == num("dialogOpenY");
	}

	/** Presses a key once the text page reads keys. */
	static void pageKey(int key) throws Exception
	{
		waitFor("the text page", GameHarness::pageOpen);
		press(key);
	}

	/** Turns back a page once the wheel reads keys. */
	static void back() throws Exception
	{
		waitFor("the wheel", GameHarness::settled);
		press(SOFT_RIGHT);
	}

	/** Puts a record into "FBnB" while the logo shows, before the game loads its settings. */
	static void seed(byte data[]) throws Exception
	{
		RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("FBnB", true);
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}

	/** A fresh record: English, sound and vibration settings as a first run leaves them. */
	static byte[] freshRecord()
	{
		byte data[] = new byte[106];
		data[1] = -16;
		data[6] = 1;
		return data;
	}

	/** Glyph codes as GameCanvas encodes descriptor strings: digits, letters, '.', else a space. */
	static String glyphs(String text)
	{
		StringBuilder codes = new StringBuilder();
		for (char ch : text.toCharArray())
			codes.append((char)(ch >= '0' && ch <= '9' ? ch - '0' : ch >= 'A' && ch <= 'Z' ? ch - 'A' + 10 : ch >= 'a' && ch <= 'z' ? ch - 'a' + 36 : ch == '.' ? 113 : 255));
		return codes.toString();
	}

	static String glyphs(byte text[])
	{
		StringBuilder codes = new StringBuilder();
		for (byte code : text)
			codes.append((char)(code & 0xff));
		return codes.toString();
	}

	static String withoutSpaces(String glyphs)
	{
		return glyphs.replace("\u00ff", "");
	}

	/** The glyph codes of the text page being shown (GameCanvas.pageLines), without spaces. */
	static String pageText()
	{
		short lines[] = (short[])get("pageLines");
		StringBuilder codes = new StringBuilder();
		for (int i = 3; i < lines.length; i += 2)
		{
			if (lines[i] >= 264)
				codes.append((char)(lines[i] - 264));
		}
		return codes.toString();
	}

	/**
	 * Starts the MIDlet again in the same emulator, as its MIDlet menu does, after it has destroyed
	 * itself. A phone starts a new run in a new VM; this JVM keeps the static fields, so the thread
	 * handle is cleared as a new VM would have it, and the settings that a start loads are scrambled.
	 */
	static void restart() throws Exception
	{
		Object first = get("midlet");
		waitFor("the emulator's MIDlet menu", () -> MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
		Field thread = GameMIDlet.class.getDeclaredField("gameThread");
		thread.setAccessible(true);
		thread.set(null, null);
		byte settings[] = (byte[])get("playerSettings");
		settings[1] = settings[2] = settings[3] = 0;
		Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Common.class.getMethod("initMIDlet", boolean.class).invoke(instance.get(null), true);
		waitFor("a new MIDlet", () -> get("midlet") != first && state() == 1 && page() > 10);
		// The state changes before its page has loaded; two more frames see that done.
		frames(2);
	}

	/** The one record of the store "FBnB", or null when the store is empty or gone. */
	static byte[] record() throws Exception
	{
		RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("FBnB", true);
		byte data[] = store.getNumRecords() == 0 ? null : store.getRecord(1);
		store.closeRecordStore();
		return data;
	}
}
