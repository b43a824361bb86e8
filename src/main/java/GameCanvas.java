/*
 * Runs a MIDP rhythm game on one full-screen canvas. Each paint is one frame: it advances a beat
 * clock, then a state machine whose init, update and unload methods draw each screen and read key
 * bit masks. run repaints and then waits until 62 ms have passed since the previous frame, and
 * paint queues run again through callSerially, so frames chain at about 16 a second. All game data
 * lives in static fields shared by the states. Sprite sets, the string table, music players and
 * the record store are loaded by index and released in the unload steps, which the state switch
 * calls before the next init.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Held statically so the static helpers can read application properties, open URLs through
	 * platformRequest and end the app with notifyDestroyed.
	 */
	private static MIDlet midlet;

	/**
	 * The Graphics passed to paint; every draw helper writes through it, so the helpers may only
	 * run inside updateState during a paint call.
	 */
	private static Graphics screenGraphics;

	/**
	 * Set when ms-demoMode parses to 1 or 2 and ms-demoUrl is present; it swaps the main and pause
	 * menu layouts and makes drawHud print text 16 in the corner.
	 */
	private static boolean demoMode;
	private static String demoUrl;

	/**
	 * Kept only for up-sell mode 2; initTextPage case 5 opens it and exits.
	 */
	private static String upSellUrl;

	/**
	 * Incremented at the start of each paint; background sway, blinking, object animation and the
	 * jump lock are all timed in these frames.
	 */
	private static int frameCounter;

	/**
	 * Time taken at the end of run's wait loop; the next run waits until 62 ms past it.
	 */
	private static long lastFrameTime;

	/**
	 * A 176 by 240 off-screen image: in menus it holds the tiled backdrop that drawBackground
	 * scrolls, and in play it is the ring buffer of map rows that drawBackgroundTiles fills.
	 */
	private static Image backBufferImage;
	private static Graphics backBufferGraphics;

	private static boolean debugMode;

	/**
	 * Bits of the keys held right now, kept current by keyPressed and keyReleased.
	 */
	private static int keyState;
	/**
	 * Complement of keyState taken at the start of a frame's update, used to keep only new
	 * presses.
	 */
	private static int keyMask;
	/**
	 * After updateKeys, pressedKeys holds keys that are down now but were up when the previous
	 * frame started, so a held key counts as pressed once; releasedKeys likewise holds keys let go
	 * since then.
	 */
	private static int pressedKeys;
	private static int releasedKeys;

	/**
	 * Sine over a 256-step circle, scaled so the peak is 256: index 64 is a quarter turn, 128 a
	 * half turn.
	 */
	private static final short sineTable[];

	/**
	 * Slot 0 plays menu and stage music, slot 1 the results and game-over tunes; currentSoundIndex
	 * is the playing slot or -1.
	 */
	private static final Player soundPlayers[] = new Player[3];
	private static int currentSoundIndex = -1;

	/**
	 * Nine sprite sets loaded by index, as used below: 0 logo, 1 font glyphs, 2 menu backdrop and
	 * border, 3 menu wheel and icons, 4 game HUD, 5 player and effects, 6 stage intro, 7 fades and
	 * panels, 8 the stage's objects. Each set has an image plus seven shorts per frame.
	 */
	private static final Image spriteImages[] = new Image[9];
	private static final short spriteData[][] = new short[9][];

	/**
	 * Filled by loadText with 88 strings of glyph codes in the form drawTextBytes reads, not
	 * characters.
	 */
	private static byte stringTable[][];

	/**
	 * Fade level from 0 to 4: 0 draws nothing, 1 to 3 are drawFade's sprite frames, and 4 is solid
	 * black.
	 */
	private static int menuTransition;

	/**
	 * Width in frames of the input window around each beat, chosen by playerSettings[3]; a wider
	 * window accepts presses further from the beat.
	 */
	private static final int beatWindows[] = {8, 6, 4};

	private static int tempo;

	private static int beatPeriod;

	private static int beatPhase;

	private static int beatCountdown;

	private static int beatFlash;

	private static boolean inBeatWindow;

	private static int windowAfterBeat;

	private static int windowBeforeBeat;

	/**
	 * The 106-byte record: bytes 0 to 6 hold settings and the saved run, and bytes 7 to 105 hold
	 * 33 three-byte high scores read by getStat.
	 */
	private static byte saveData[];

	/**
	 * savedDifficulty, savedLives, savedStage and savedScore describe the run to resume and are
	 * written by updateResults after each stage. savedStage 15 means none: any value of 10 or more
	 * makes initMenu pick menu page 13, which lacks entry 22, instead of page 6.
	 */
	private static int savedDifficulty;

	private static int savedLives;

	private static int savedStage;

	private static int savedScore;

	/**
	 * Lets init methods see where they came from; for example, initMainMenu keeps the menu as it
	 * was when coming back from the text page.
	 */
	private static int previousState = -1;
	private static int currentState = -1;

	/**
	 * Set by setNextState. The switch happens at the start of the next updateState, so the current
	 * update still finishes on the old state.
	 */
	private static int nextState = -1;

	/**
	 * Per-state counter reused by each state: logo frame, text or story page, stage intro phase,
	 * play countdown, results and game-over steps.
	 */
	private static int stateStep;

	/**
	 * Its meaning depends on the state. In play it turns true once the countdown lets the game
	 * run. At the end of the stage intro, false means going to pause. In the text page, true means
	 * the dialog is closing. In the story and end screens, true means still waiting for a key.
	 */
	private static boolean awaitingInput;

	private static byte titleText[];

	private static short pageLines[];

	/**
	 * min(240, 224) is 224: the height of the backdrop band tiled by drawBackdrop and the period
	 * of drawBackground's vertical scroll.
	 */
	private static final int maxScrollY;

	/**
	 * Index 0 nonzero turns music off; index 1 at zero lets the game vibrate; 2 picks the text
	 * file; 3 is the difficulty; 4 the stage; 5 the start mode read by initStage and later states;
	 * 6 which page initTextPage builds.
	 */
	private static final byte playerSettings[] = new byte[7];

	// Menu entries, four bytes each: text id, sprite frame, flags, parameter.
	private static final byte settingsTable[];

	// Menu pages: title text id followed by the entries shown on the wheel.
	private static final byte menuLayouts[][];

	/**
	 * Y of the backdrop's centre sprite; drawHud eases it toward targetCameraY, and drawFrame
	 * slides the border with it.
	 */
	private static int cameraY;

	private static int targetCameraY;

	/**
	 * Screen y of the menu wheel's centre: 139 in pause, 154 in the main menu, 127 in the intro.
	 */
	private static int menuCenterY;

	private static int menuPage;

	/**
	 * Parent pages, four bits each, with the latest in the low nibble. A page that equals that
	 * nibble is the root, and back does nothing there.
	 */
	private static int menuStack;

	/**
	 * Flags byte of the chosen entry; updateMenu acts on it once the wheel has closed.
	 */
	private static int pendingAction;

	/**
	 * Position of the selected entry in the page's list.
	 */
	private static int wheelEntry;

	/**
	 * Rotation added to every entry's angle, so the selected entry can be turned to the top.
	 */
	private static int wheelAngle;

	/**
	 * From 0 to 256 the wheel opens, at 256 it holds open, and from 256 to 512 it closes, in steps
	 * of 16 a frame.
	 */
	private static int wheelProgress;

	/**
	 * Wrapped panel text for the selected entry; null makes updateMenu rebuild it for entries with
	 * flag 0x80.
	 */
	private static short overlayLines[];

	/**
	 * The dialog's height animates between dialogStartOffset and dialogTargetOffset, while its
	 * centre y animates between dialogClosedY and dialogOpenY.
	 */
	private static int dialogStartOffset;

	private static int dialogTargetOffset;

	private static int dialogOffset;

	private static int dialogClosedY;

	private static int dialogOpenY;

	private static int dialogY;

	/**
	 * Heads of the three draw lists built by sortObjects, drawn in order 0, 1, 2.
	 */
	private static final short sortHeads[] = new short[3];

	/**
	 * Spare lives, 0 to 9; damage uses one only after combo is empty.
	 */
	private static int lives;

	/**
	 * Health from 0 to 6 shown by the HUD bar; damage takes one, and pickups of kind 64 and 96
	 * restore it.
	 */
	private static int combo;

	/**
	 * Run score; updateResults moves pointsAccum into it.
	 */
	private static int totalScore;

	/**
	 * Points earned in the current stage; they drive the extra-life threshold.
	 */
	private static int pointsAccum;

	private static int nextBonusThreshold;

	/**
	 * Three shorts per node: sort key, next node index or -1, and object index or -1 for the
	 * player.
	 */
	private static short sortedList[];

	/**
	 * Wrapped hint text, shown only on stage 0, with the page on screen and the frames it has
	 * left.
	 */
	private static short hintLines[];

	private static int hintTimer;

	private static int hintPage;

	/**
	 * Map height in 16-pixel tile rows, and the two tile values at or above which a tile hurts,
	 * both read from the .bkg file.
	 */
	private static int backgroundRows;
	private static int backgroundMinHeight;
	private static int backgroundMaxHeight;

	private static Image backgroundImage;

	/**
	 * Sprite transform for each tile, 11 per row.
	 */
	private static byte tileFlags[];

	/**
	 * Tile number per cell: it picks the 16-pixel column of backgroundImage and is compared with
	 * the two limits for damage.
	 */
	private static byte tileHeights[];

	/**
	 * Tile rows already drawn into the back buffer's ring, end exclusive.
	 */
	private static int drawnStartRow;
	private static int drawnEndRow;

	/**
	 * Starting scroll row, counted in 32-pixel rows.
	 */
	private static int horizonY;

	/**
	 * Top of the view in 32-pixel rows; it falls by one each beat.
	 */
	private static int scrollRow;

	/**
	 * Top of the view in pixels: scrollRow times 32 plus the slide within the current beat.
	 */
	private static int scrollPixelY;

	/**
	 * Three bytes per object type: base sprite frame in set 8; frame count in the low nibble with
	 * frames per step in the high nibble; and behaviour flags.
	 */
	private static byte trackData[];

	/**
	 * Type values already shifted into bits 26 to 30; objects of type A become type B when the
	 * player comes near.
	 */
	private static int trackTypeMaskA;
	private static int trackTypeMaskB;

	/**
	 * Three ints per object: the packed word described at cullObjects, then x and y in pixels
	 * times 256.
	 */
	private static int objects[];

	/**
	 * Bounds of the objects currently processed, as indexes into objects in steps of three;
	 * cullObjects moves them as the view rises.
	 */
	private static int objectStart;
	private static int objectEnd;

	/**
	 * Lives at the start of a run for difficulty 0, 1 and 2.
	 */
	private static final int startingLives[] = {4, 2, 0};

	private static int beatStreak;

	private static boolean pointsDoubled;

	/**
	 * frameCounter at the last press, whether it hit or missed.
	 */
	private static int lastJumpFrame;

	private static boolean inputUnlocked;

	/**
	 * Frames left without damage after a hit, starting at 48; while above 0 the player may also
	 * step onto high tiles.
	 */
	private static int invulnerableFrames;

	/**
	 * Grid cell the player moves toward; the cell maps to x = column * 32 + 24 and y = row * 32 +
	 * 8 pixels.
	 */
	private static int playerColumn;
	private static int playerRowTarget;

	/**
	 * Position in pixels times 256.
	 */
	private static int playerX;
	private static int playerY;

	private static boolean playerJumping;

	/**
	 * animStep counts frames within a pose; playerPose 0 to 2 are climb frames and 3 is resting.
	 */
	private static int animStep;

	private static int playerPose;

	/**
	 * Four popups of three shorts each: age, x, y.
	 */
	private static final short effectQueue[] = new short[4 * 3];

	/**
	 * Frame of the pickup sparkle; 4 means none is showing.
	 */
	private static int effectTimer;

	private static int effectX;
	private static int effectY;

	/**
	 * effectHead is the next write slot, or -1 when the queue is empty; effectTail is the oldest
	 * entry.
	 */
	private static int effectHead;
	private static int effectTail;

	/**
	 * RGB components the logo box fades to from white.
	 */
	private static final byte flashColors[] = {(byte)156, 0, 16};

	/**
	 * x, y pairs of the stage intro decorations.
	 */
	private static final int menuPositions[] = {20, 45, 130, 60, 40, 125};

	/**
	 * Earliest time the stage intro may fade into play, 2.5 seconds after it starts.
	 */
	private static long introDeadline;

	/**
	 * Beat phase at which a running game was left; updateGame waits for the same phase again
	 * before play resumes.
	 */
	private static int stageResumePhase;

	private static final byte stageCounts[] = new byte[4 * 3];

	/**
	 * Top of the story text, chosen to centre the title and page.
	 */
	private static int storyY;

	public GameCanvas(MIDlet midletApp)
	{
		GameCanvas.midlet = midletApp;

		loadDebugFlag();

		String demoMode;
		// ms-demoMode 2 keeps ms-demoUrl for later platformRequest calls and 1 drops it; any other
		// number leaves demo mode off, and a non-number is logged. Both modes need ms-demoUrl to
		// be set at all.
		if ((demoMode = midlet.getAppProperty("ms-demoMode")) != null)
		{
			demoUrl = midlet.getAppProperty("ms-demoUrl");

			if (demoUrl != null)
			{
				try
				{
					int mode;

					if ((mode = Integer.parseInt(demoMode)) == 2)
						GameCanvas.demoMode = true;
					else if (mode == 1)
					{
						GameCanvas.demoMode = true;
						demoUrl = null;
					}
				}
				catch (Throwable exception)
				{
					System.err.println("Exception in the GameCanvas constructor: " + exception);
				}
			}
		}

		boolean upSell = false;

		String mode;
		// The up-sell properties follow the same rule, but only a local flag is kept, used to pick
		// layouts below.
		if ((mode = midlet.getAppProperty("ms-upSell")) != null)
		{
			upSellUrl = midlet.getAppProperty("ms-upSellUrl");

			if (upSellUrl != null)
			{
				try
				{
					int upSellFlag;

					if ((upSellFlag = Integer.parseInt(mode)) == 2)
						upSell = true;
					else if (upSellFlag == 1)
					{
						upSell = true;
						upSellUrl = null;
					}
				}
				catch (Throwable exception)
				{
					System.err.println("Exception in the GameCanvas constructor: " + exception);
				}
			}
		}

		// Swaps menu pages before any menu is built. Page 0 becomes layout 18 with demo and
		// up-sell, 16 with demo only, or 17 with up-sell only; demo mode also replaces pause page
		// 8 with layout 19.
		if (GameCanvas.demoMode)
		{
			if (upSell)
				menuLayouts[0] = menuLayouts[18];
			else
				menuLayouts[0] = menuLayouts[16];

			menuLayouts[8] = menuLayouts[19];
		}
		else if (upSell)
			menuLayouts[0] = menuLayouts[17];

		resetKeys();

		// playerSettings[3] is still 0 here, so the first window uses beatWindows[0].
		setTempo(60);

		setFullScreenMode(true);

		// State 0 shows the logo. Its init runs in the first paint's updateState, since nextState
		// then differs from currentState -1.
		setNextState(0);
	}

	private static final void loadDebugFlag()
	{
		String special;

		debugMode = (special = midlet.getAppProperty("special")) != null && special.equals("debug");
	}

	private static final void resetKeys()
	{
		keyState = 0;

		keyMask = ~keyState;

		pressedKeys = 0;
		releasedKeys = 0;
	}

	private static final void updateKeys()
	{
		// Called at the start of each updateState. A key held since the previous frame had its bit
		// cleared by copyKeys and stays clear; a key pressed since then gets its bit set.
		keyMask = ~keyState;

		pressedKeys &= keyState;
		releasedKeys &= keyMask;
	}

	private static final void copyKeys()
	{
		// Runs after the state's update. It primes pressedKeys with the keys that were up at this
		// frame's start and releasedKeys with those down now, for the next updateKeys to mask.
		pressedKeys = keyMask;
		releasedKeys = keyState;
	}

	// Bits 0x1-0x100: device keys, 0x200-0x40000: digits 0-9, 0x80000: '#', 0x100000: '*'.
	private static int keyCodeToBit(int keyCode)
	{
		switch (keyCode)
		{
			case -11:
				return 0x100;

			case -8:
				return 0x80;

			case -7:
				return 0x40;

			case -6:
				return 0x20;

			case -5:
				return 0x10;

			case -4:
				return 0x8;

			case -3:
				return 0x4;

			case -2:
				return 0x2;

			case -1:
				return 0x1;

			case KEY_POUND:
				return 0x80000;

			case KEY_STAR:
				return 0x100000;

			case KEY_NUM0:
				return 0x200;

			case KEY_NUM1:
				return 0x400;

			case KEY_NUM2:
				return 0x800;

			case KEY_NUM3:
				return 0x1000;

			case KEY_NUM4:
				return 0x2000;

			case KEY_NUM5:
				return 0x4000;

			case KEY_NUM6:
				return 0x8000;

			case KEY_NUM7:
				return 0x10000;

			case KEY_NUM8:
				return 0x20000;

			case KEY_NUM9:
				return 0x40000;

			default:
				return 0;
		}
	}

	public final void keyPressed(int keyCode)
	{
		// Runs on the event thread; the game sees the change when the next frame's updateKeys
		// takes its snapshot.
		keyState |= keyCodeToBit(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		keyState &= ~keyCodeToBit(keyCode);
	}

	private static final int max(int first, int second)
	{
		if (first >= second)
			return first;

		return second;
	}

	private static final int min(int first, int second)
	{
		if (first < second)
			return first;

		return second;
	}

	private static final int sineAt(int angle)
	{
		// Masking wraps any angle, negative ones too: sineAt(-64) reads index 192, which holds
		// -256.
		return sineTable[angle & 0xff];
	}

	private static final int cosineAt(int angle)
	{
		// Reads a quarter turn ahead: cosineAt(0) reads index 64, which holds 256.
		return sineTable[(angle + 64) & 0xff];
	}

	private static final void loadMusic(int index, char letter)
	{
		// With music off no player is created, so playSound later finds an empty slot.
		if (playerSettings[0] != 0)
			return;

		// A slot that already holds a player keeps it.
		if (soundPlayers[index] != null)
			return;

		try
		{
			InputStream stream;

			// The file is named after the letter; stage music passes '0' plus the stage, so stage
			// 2 reads "/2.mid".
			stream = GameMIDlet.s_oGame.getClass().getResourceAsStream("/" + letter + ".mid");

			// A missing file leaves the slot empty, and the game goes on without this music.
			if (stream != null)
				soundPlayers[index] = Manager.createPlayer(stream, "audio/midi");
		}
		catch (MediaException exception)
		{
			System.err.println("Exception in GameCanvas.loadMusic: " + exception);
		}
		catch (IOException exception)
		{
			System.err.println("Exception in GameCanvas.loadMusic: " + exception);
		}

		// Retries prefetch until the player is prefetched and does not return before that. A slot
		// left empty by a failed load is skipped.
		while (soundPlayers[index] != null && soundPlayers[index].getState() != Player.PREFETCHED)
		{
			try
			{
				soundPlayers[index].prefetch();
			}
			catch (MediaException exception)
			{
				System.err.println("Exception in GameCanvas.loadMusic: " + exception);
			}
		}
	}

	private static final void playSound(int index, int loops)
	{
		try
		{
			// The playing player is stopped and closed and its slot emptied, so a tune must be
			// reloaded with loadMusic before it can play again.
			if (currentSoundIndex != -1 && soundPlayers[currentSoundIndex] != null)
			{
				soundPlayers[currentSoundIndex].stop();
				soundPlayers[currentSoundIndex].deallocate();
				soundPlayers[currentSoundIndex].close();
				soundPlayers[currentSoundIndex] = null;
			}

			// Sound off, or no player in the slot: nothing plays.
			if (playerSettings[0] != 0 || soundPlayers[index] == null)
			{
				currentSoundIndex = -1;
				return;
			}

			currentSoundIndex = index;

			// A count of -1 loops forever, and 1 plays once.
			soundPlayers[currentSoundIndex].setLoopCount(loops);
		}
		catch (MediaException exception)
		{
			System.err.println("Exception in GameCanvas.playSound: " + exception);
		}

		// These two loops spin until the player reaches PREFETCHED and then STARTED, ignoring
		// errors along the way.
		while (soundPlayers[index].getState() != Player.PREFETCHED)
		{
			try
			{
				soundPlayers[index].prefetch();
			}
			catch (MediaException exception) {}
		}

		while (soundPlayers[index].getState() != Player.STARTED)
		{
			try
			{
				soundPlayers[currentSoundIndex].start();
			}
			catch (MediaException exception) {}
		}
	}

	private static final void stopSound()
	{
		try
		{
			// Closing and dropping the player means the next use of this slot needs loadMusic
			// first.
			if (currentSoundIndex != -1 && soundPlayers[currentSoundIndex] != null)
			{
				soundPlayers[currentSoundIndex].stop();
				soundPlayers[currentSoundIndex].close();
				soundPlayers[currentSoundIndex] = null;
				currentSoundIndex = -1;
			}
		}
		catch (MediaException exception)
		{
			System.err.println("Exception in GameCanvas.stopSound: " + exception);
		}
	}

	private static final int currentSoundIndex()
	{
		return currentSoundIndex;
	}

	/**
	 * Stops whatever is playing, which may be another slot, then closes and drops the player held
	 * in this slot.
	 */
	private static final void releasePlayer(int index)
	{
		stopSound();

		if (soundPlayers[index] != null)
			soundPlayers[index].close();

		soundPlayers[index] = null;
	}

	private static final byte[] loadRecord()
	{
		byte data[] = null;

		try
		{
			RecordStore store;

			// Opens the store, creating it if absent. Only record 1 is used, and an empty store
			// returns null.
			if ((store = RecordStore.openRecordStore("FBnB", true)).getNumRecords() != 0)
				data = store.getRecord(1);

			store.closeRecordStore();
		}
		catch (RecordStoreException exception)
		{
			System.err.println("Exception in GameCanvas.loadRecord: " + exception);
		}

		return data;
	}

	private static final void saveRecord(byte data[])
	{
		try
		{
			RecordStore store;

			// Overwrites record 1 if it exists; otherwise adds it, which gets id 1 in a fresh
			// store.
			if ((store = RecordStore.openRecordStore("FBnB", true)).getNumRecords() != 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);

			store.closeRecordStore();
		}
		catch (RecordStoreException exception)
		{
			System.err.println("Exception in GameCanvas.saveRecord: " + exception);
		}
	}

	private static final void eraseRecord()
	{
		try
		{
			// Deletes the whole store; the next saveRecord creates it again.
			RecordStore.deleteRecordStore("FBnB");
		}
		catch (RecordStoreException exception)
		{
			System.err.println("Exception in GameCanvas.eraseRecord: " + exception);
		}
	}

	// Returns true when the sprite set had to be loaded.
	private static final boolean loadSprites(int spriteIndex)
	{
		// Returns false at once when both parts are present, so drawBackdrop can paint its
		// one-time content only after a fresh load.
		if (spriteImages[spriteIndex] != null && spriteData[spriteIndex] != null)
			return false;

		try
		{
			char letter;

			// Set 8 follows the stage, using '0' plus playerSettings[4]; the other sets use 'd'
			// plus the index, so set 2 reads "/f.spr".
			if (spriteIndex == 8)
				letter = (char)('0' + playerSettings[4]);
			else
				letter = (char)('d' + spriteIndex);

			InputStream stream;

			stream = GameMIDlet.s_oGame.getClass().getResourceAsStream("/" + letter + ".spr");

			short frames[];

			int numFrames;
			// The file starts with a big-endian count of shorts (seven per frame), then the
			// shorts; createImage decodes the rest of the stream.
			spriteData[spriteIndex] = frames = new short[numFrames = ((stream.read() & 0xff) << 8) | (stream.read() & 0xff)];

			for (int k = 0; k < numFrames; k++)
				frames[k] = (short)(((stream.read() & 0xff) << 8) | (stream.read() & 0xff));

			spriteImages[spriteIndex] = Image.createImage(stream);

			stream.close();
		}
		catch (IOException exception)
		{
			System.err.println("Exception in GameCanvas.loadSprites: " + exception);
		}

		return true;
	}

	// Each frame is 7 shorts: x, y, width, height, transform, reference x, reference y.
	private static final short spriteWidth(int spriteIndex, int frame)
	{
		if (spriteImages[spriteIndex] == null)
			return 0;

		short frameData[] = spriteData[spriteIndex];

		int index = frame * 7;

		// Transforms with bit 4 set are the four quarter-turn rotations among the MIDP Sprite
		// constants; they swap the frame's width and height on screen.
		if ((frameData[index + 4] & 4) != 0)
			return frameData[index + 3];
		else
			return frameData[index + 2];
	}

	private static final short spriteHeight(int spriteIndex, int frame)
	{
		if (spriteImages[spriteIndex] == null)
			return 0;

		short frameData[] = spriteData[spriteIndex];

		int index = frame * 7;

		if ((frameData[index + 4] & 4) != 0)
			return frameData[index + 2];
		else
			return frameData[index + 3];
	}

	private static final short spriteOffsetX(int spriteIndex, int frame)
	{
		if (spriteImages[spriteIndex] == null)
			return 0;

		short frameData[] = spriteData[spriteIndex];

		return frameData[(frame * 7) + 5];
	}

	private static final short spriteOffsetY(int spriteIndex, int frame)
	{
		if (spriteImages[spriteIndex] == null)
			return 0;

		short frameData[] = spriteData[spriteIndex];

		return frameData[(frame * 7) + 6];
	}

	private static final void drawSprite(int spriteIndex, int frame, int x, int y)
	{
		Image image;

		if ((image = spriteImages[spriteIndex]) == null)
			return;

		int index = frame * 7;

		short frameData[] = spriteData[spriteIndex];

		// The reference offsets are subtracted so that (x, y) is where the frame's reference point
		// lands; nothing is drawn while the set is unloaded.
		screenGraphics.drawRegion(image, frameData[index + 0], frameData[index + 1], frameData[index + 2], frameData[index + 3], frameData[index + 4], x - frameData[index + 5], y - frameData[index + 6], Graphics.TOP | Graphics.LEFT);
	}

	private static final void unloadSprites(int spriteIndex)
	{
		spriteImages[spriteIndex] = null;

		spriteData[spriteIndex] = null;
	}

	private static final void loadText()
	{
		// The font loads first, since drawing and wrapping measure glyph widths from set 1.
		loadSprites(1);

		try
		{
			char letter;

			// The letter counts down from 'z' by playerSettings[2]: 0 reads "/z.txt", 1 reads
			// "/y.txt".
			letter = (char)('z' - playerSettings[2]);

			InputStream stream;

			stream = GameMIDlet.s_oGame.getClass().getResourceAsStream("/" + letter + ".txt");

			// Reads exactly 88 strings, each a big-endian length followed by that many glyph
			// codes.
			stringTable = new byte[88][];

			for (int index = 0; index < 88; index++)
			{
				byte text[];

				int length;
				stringTable[index] = text = new byte[length = ((stream.read() & 0xff) << 8) | (stream.read() & 0xff)];

				for (int byteIndex = 0; byteIndex < length; byteIndex++)
					text[byteIndex] = (byte)(stream.read() & 0xff);
			}

			stream.close();
		}
		catch (IOException exception)
		{
			System.err.println("Exception in GameCanvas.loadText: " + exception);
		}
	}

	private static final byte[] encodeString(String text)
	{
		byte buffer[];

		int length;
		buffer = new byte[length = text.length()];

		for (int pos = 0; pos < length; pos++)
		{
			char ch;

			// Maps characters to glyph codes: digits 0 to 9, capitals 10 to 35, small letters 36
			// to 61, '.' 113, apostrophe 128, anything else 255, the wrappable space. "Ab1"
			// becomes 10, 37, 1.
			if ((ch = text.charAt(pos)) >= '0' && ch <= '9')
				buffer[pos] = (byte)(ch - '0');
			else if (ch >= 'A' && ch <= 'Z')
				buffer[pos] = (byte)((ch - 'A') + 0xa);
			else if (ch >= 'a' && ch <= 'z')
				buffer[pos] = (byte)((ch - 'a') + 0x24);
			else if (ch == '.')
				buffer[pos] = 0x71;
			else if (ch == '\'')
				buffer[pos] = (byte)0x80;
			else
				buffer[pos] = (byte)0xff;
		}

		return buffer;
	}

	private static final byte[] concatBytes(byte first[], byte second[], byte separator)
	{
		byte result[];

		int firstLength = first.length;
		int secondLength = second.length;

		// Callers pass (byte)-1, code 255, a wrappable space, or (byte)-3, code 253, a line break.
		result = new byte[firstLength + 1 + secondLength];

		System.arraycopy(first, 0, result, 0, firstLength);
		result[firstLength] = separator;
		System.arraycopy(second, 0, result, firstLength + 1, secondLength);

		return result;
	}

	private static final byte[] appendText(byte head[], int textIndex, byte separator)
	{
		return concatBytes(head, stringTable[textIndex], separator);
	}

	private static final byte[] prependText(int textIndex, byte tail[], byte separator)
	{
		return concatBytes(stringTable[textIndex], tail, separator);
	}

	private static final byte[] joinTexts(int firstIndex, int secondIndex, byte separator)
	{
		return concatBytes(stringTable[firstIndex], stringTable[secondIndex], separator);
	}

	private static final byte[] appendNumber(byte prefix[], int number, byte separator)
	{
		byte digits[] = new byte[10];

		int pos = 10;

		// Digits fill the buffer from the right as glyph codes 0 to 9, so 305 puts 3, 0, 5 in the
		// last three slots; the do loop writes a single 0 for zero, and ten slots fit any
		// non-negative int.
		do
		{
			digits[--pos] = (byte)(number % 10);
		}
		while ((number /= 10) != 0);

		int digitCount = 10 - pos;

		int prefixLength;

		byte result[] = new byte[(prefixLength = prefix.length) + 1 + digitCount];

		System.arraycopy(prefix, 0, result, 0, prefixLength);
		result[prefixLength] = separator;
		System.arraycopy(digits, pos, result, prefixLength + 1, digitCount);

		return result;
	}

	private static final byte[] numberText(int textIndex, int number, byte separator)
	{
		return appendNumber(stringTable[textIndex], number, separator);
	}

	private static final byte[] numberTextPair(int first, int second, byte separator)
	{
		byte buffer[] = new byte[10 * 2 + 1];

		int pos = 10 * 2 + 1;

		// Builds the pair backwards in one buffer: 2 and 7 with separator s give 2, s, 7.
		do
		{
			buffer[--pos] = (byte)(second % 10);
		}
		while ((second /= 10) != 0);

		buffer[--pos] = separator;

		do
		{
			buffer[--pos] = (byte)(first % 10);
		}
		while ((first /= 10) != 0);

		byte result[];

		int length;
		result = new byte[length = 10 * 2 + 1 - pos];

		System.arraycopy(buffer, pos, result, 0, length);

		return result;
	}

	// Text codes: 252/253 break the line, 254 is a fixed space, 255 is a space where the line may wrap.
	// Lines are laid out first and then drawn from the last glyph backwards.
	private static final void drawTextBytes(byte text[], int x, int y, int maxWidth, int alignmentFlags, boolean small)
	{
		int glyphOffset;
		int spaceWidth;
		int staggerMask;

		if (small)
		{
			// Font frames 0 to 131 are the large glyphs, 132 to 263 the large variants shown on
			// the beat, and 264 on the small glyphs, which never stagger.
			glyphOffset = 264;
			spaceWidth = 4;
			staggerMask = 0;
		}
		else if (beatFlash != 0)
		{
			glyphOffset = 132;
			spaceWidth = 8;
			staggerMask = 1;
		}
		else
		{
			glyphOffset = 0;
			spaceWidth = 8;
			staggerMask = 1;
		}

		short wrapData[];

		int length;
		// Two shorts per code: width and glyph frame. A frame of -1 marks a blank, and -2 a line
		// end whose width short holds the width of the line it finishes.
		wrapData = new short[(length = text.length) << 1];

		int lineHeight = 12;

		// rowWidth sums the glyphs actually drawn. When frame-0 glyphs are drawn, rowWidthAlt sums
		// their frame-132 variants instead, and wrapping is decided on it, so lines break at the
		// same places whichever frame beatFlash picks. The Backup pair measure the text since
		// the last wrappable space.
		short rowWidth = 1;
		short rowWidthAlt = 1;
		short rowWidthBackup = 1;
		short rowWidthBackupAlt = 1;

		int pos = 0;
		int lastBackupIndex = -1;

		for (int i = 0; i < length; i++)
		{
			short charCode;

			if ((charCode = (short)(text[i] & 0xff)) != 253 && charCode != 252)
			{
				if (charCode == 255)
				{
					lastBackupIndex = pos;

					wrapData[pos++] = (short)spaceWidth;
					wrapData[pos++] = -1;

					rowWidth += spaceWidth;
					rowWidthAlt += spaceWidth;

					rowWidthBackup = 1;
					rowWidthBackupAlt = 1;
				}
				else
				{
					short glyphIndex;
					short spriteWidth;
					short spriteWidthAlt;

					if (charCode == 254)
					{
						glyphIndex = -1;
						spriteWidth = (short)spaceWidth;
						spriteWidthAlt = (short)spaceWidth;
					}
					else
					{
						glyphIndex = (short)(charCode + glyphOffset);

						spriteWidth = (short)(spriteWidth(1, glyphIndex) - 1);

						if (glyphOffset != 0)
							spriteWidthAlt = spriteWidth;
						else
							spriteWidthAlt = (short)(spriteWidth(1, glyphIndex + 132) - 1);
					}

					wrapData[pos++] = spriteWidth;
					wrapData[pos++] = glyphIndex;

					rowWidth += spriteWidth;
					rowWidthAlt += spriteWidthAlt;

					rowWidthBackup += spriteWidth;
					rowWidthBackupAlt += spriteWidthAlt;

					if (rowWidthAlt > maxWidth && lastBackupIndex != -1)
					{
						wrapData[lastBackupIndex] = (short)(rowWidth - spaceWidth - rowWidthBackup + 1);
						wrapData[lastBackupIndex + 1] = -2;

						rowWidth = rowWidthBackup;
						rowWidthAlt = rowWidthBackupAlt;

						lastBackupIndex = -1;

						lineHeight += 12;
					}
				}
			}
			else
			{
				wrapData[pos++] = rowWidth;
				wrapData[pos++] = -2;

				rowWidth = 1;
				rowWidthAlt = 1;
				rowWidthBackup = 1;
				rowWidthBackupAlt = 1;

				lastBackupIndex = -1;

				lineHeight += 12;
			}
		}

		// Lines are drawn bottom up, so y moves to the bottom line: down by the whole block for
		// TOP, by half for VCENTER, and not at all for BOTTOM; each line is 12 pixels.
		if ((alignmentFlags & Graphics.VCENTER) != 0)
			y += (lineHeight >> 1);
		else if ((alignmentFlags & Graphics.TOP) != 0)
			y += lineHeight;

		x--;

		// The forward pass leaves rowWidth holding the last line's width, and that line is drawn
		// first.
		while (pos != 0)
		{
			int lineStartX = x;

			// lineStartX begins at the line's right end: x plus the width for LEFT, plus half for
			// HCENTER, x itself otherwise. Each glyph's width is subtracted before the glyph is
			// drawn.
			if ((alignmentFlags & Graphics.HCENTER) != 0)
				lineStartX += (rowWidth >> 1);
			else if ((alignmentFlags & Graphics.LEFT) != 0)
				lineStartX += rowWidth;

			y -= 12;

			int wordCount = 0;

			while (pos != 0)
			{
				short glyphIndex;

				if ((glyphIndex = wrapData[--pos]) == -2)
				{
					// The break's width belongs to the line above, which is drawn next.
					rowWidth = wrapData[--pos];

					break;
				}

				lineStartX -= wrapData[--pos];

				wordCount++;

				// With staggerMask 1, every other glyph sits one pixel lower, counted from the
				// line's end.
				if (glyphIndex != -1)
					drawSprite(1, glyphIndex, lineStartX, y + (wordCount & staggerMask));
			}
		}
	}

	private static final void drawText(int textIndex, int x, int y, int maxWidth, int alignmentFlags, boolean small)
	{
		drawTextBytes(stringTable[textIndex], x, y, maxWidth, alignmentFlags, small);
	}

	private static final void drawNumber(int number, int x, int y, int alignmentFlags, boolean small)
	{
		int glyphOffset;
		int staggerMask;

		if (small)
		{
			glyphOffset = 264;
			staggerMask = 0;
		}
		else if (beatFlash != 0)
		{
			glyphOffset = 132;
			staggerMask = 1;
		}
		else
		{
			glyphOffset = 0;
			staggerMask = 1;
		}

		short digits[] = new short[10 * 2];

		int totalWidth = 1;
		int count = 0;

		// Digits are stored least significant first and drawn from the array's end, so the most
		// significant lands leftmost: 42 stores 2 then 4 and draws 4 then 2.
		do
		{
			int digitGlyph = (number % 10) + glyphOffset;

			number /= 10;

			short digitWidth = (short)(spriteWidth(1, digitGlyph) - 1);

			digits[count++] = digitWidth;
			digits[count++] = (short)digitGlyph;

			totalWidth += digitWidth;
		}
		while (number != 0);

		if ((alignmentFlags & Graphics.VCENTER) != 0)
			y -= 6;
		else if ((alignmentFlags & Graphics.BOTTOM) != 0)
			y -= 12;

		if ((alignmentFlags & Graphics.HCENTER) != 0)
			x -= (totalWidth >> 1);
		else if ((alignmentFlags & Graphics.RIGHT) != 0)
			x -= totalWidth;

		int stagger = 0;

		while (count != 0)
		{
			short glyphIndex;

			glyphIndex = digits[--count];
			drawSprite(1, glyphIndex, x, y + (stagger & staggerMask));

			x += digits[--count];

			stagger++;
		}
	}

	// Result layout: [0] = page count - 1; each page ends in -3, lines end in -2;
	// line width and line number are packed as width | line << 10.
	private static final short[] buildWrappedLines(byte text[], int maxWidth, int maxLines)
	{
		short wrapData[];

		int length;
		// Two shorts per code, plus room for the head and the closing entries.
		wrapData = new short[(length = text.length) + 2 << 1];

		wrapData[0] = 0;
		// wrapData[1] is the head marker. At each page cut the previous marker becomes -3 minus
		// the new marker's index, which chains the pages.
		wrapData[1] = -3;

		int lineNumber = 1;

		short rowWidth = 1;
		short rowWidthAlt = 1;

		// Index of the latest page marker, still waiting to be linked.
		int lastCutIndex = 1;

		int pos = 2;
		int lastBackupIndex = -1;

		for (int i = 0; i < length; i++)
		{
			short charCode;

			if ((charCode = (short)(text[i] & 0xff)) != 253 && charCode != 252)
			{
				if (charCode == 255)
				{
					lastBackupIndex = pos;

					wrapData[pos++] = 4;
					wrapData[pos++] = -1;

					rowWidth += 4;
					// Here rowWidthAlt measures only the text since the last space.
					rowWidthAlt = 1;
				}
				else
				{
					short glyphIndex;
					short spriteWidth;

					if (charCode == 254)
					{
						glyphIndex = -1;
						spriteWidth = 4;
					}
					else
					{
						glyphIndex = (short)(charCode + 264);
						spriteWidth = (short)(spriteWidth(1, glyphIndex) - 1);
					}

					wrapData[pos++] = spriteWidth;
					wrapData[pos++] = glyphIndex;

					rowWidth += spriteWidth;
					rowWidthAlt += spriteWidth;

					if (rowWidth > maxWidth && lastBackupIndex != -1)
					{
						// The space becomes the line end, storing the width minus the 4-pixel
						// space and the word after it, with the line number packed from bit 10.
						// Worked example: rowWidth 90 and 20 pixels since the space (rowWidthAlt
						// 21) store 90 - (4 + 21 - 1) = 66.
						wrapData[lastBackupIndex++] = (short)((short)(rowWidth - (4 + rowWidthAlt - 1)) | (lineNumber << 10));

						// After maxLines lines the break ends the page instead of the line.
						if (lineNumber < maxLines)
						{
							wrapData[lastBackupIndex] = -2;

							lineNumber++;
						}
						else
						{
							wrapData[0]++;
							wrapData[lastBackupIndex] = -3;
							wrapData[lastCutIndex] -= lastBackupIndex;

							lastCutIndex = lastBackupIndex;

							lineNumber = 1;
						}

						rowWidth = rowWidthAlt;

						lastBackupIndex = -1;
					}
				}
			}
			else
			{
				wrapData[pos++] = (short)(rowWidth | (lineNumber << 10));

				// Code 253 starts a new line while the page has room; 252, or 253 on a full page,
				// starts a new page.
				if (lineNumber < maxLines && charCode == 253)
				{
					wrapData[pos] = -2;

					lineNumber++;
				}
				else
				{
					wrapData[0]++;
					wrapData[pos] = -3;
					wrapData[lastCutIndex] -= pos;

					lastCutIndex = pos;
					lineNumber = 1;
				}

				pos++;

				rowWidth = 1;
				rowWidthAlt = 1;

				lastBackupIndex = -1;
			}
		}

		// The last line and the final marker close the last page.
		wrapData[pos++] = (short)(rowWidth | (lineNumber << 10));
		wrapData[pos] = -3;
		wrapData[lastCutIndex] -= pos;

		return wrapData;
	}

	private static final short[] buildWrappedLinesById(int textIndex, int maxWidth, int maxLines)
	{
		return buildWrappedLines(stringTable[textIndex], maxWidth, maxLines);
	}

	// Number of lines on the given page.
	private static final int lineCount(short wrapData[], int lineIndex)
	{
		int index = 1;

		do
		{
			// Follows the chain one link per page. If the head marker at 1 holds -43, -(-43) - 3
			// gives 40, page 0's end marker; one step back is that page's last line, whose packed
			// line number is the page's line count.
			index = -wrapData[index] - 3;
		}
		while (lineIndex-- > 0);

		index--;

		return (wrapData[index] >> 10) & 0x3f;
	}

	private static final void drawWrappedLines(short wrapData[], int x, int y, int lineIndex, int alignmentFlags)
	{
		int index;
		index = 1;

		do
		{
			index = -wrapData[index] - 3;
		}
		while (lineIndex-- > 0);

		index--;

		short packed;

		packed = wrapData[index];

		// The packed line number of the page's last line is its line count, used as its height; y
		// moves by the same rules as in drawTextBytes.
		int lineHeight = (packed >> 10) & 0x3f;
		int rowWidth = packed & 0x3ff;

		if ((alignmentFlags & Graphics.VCENTER) != 0)
			y += ((lineHeight * 12) >> 1);
		else if ((alignmentFlags & Graphics.TOP) != 0)
			y += lineHeight * 12;

		x--;

		while (true)
		{
			int lineStartX = x;

			if ((alignmentFlags & Graphics.HCENTER) != 0)
				lineStartX += rowWidth >> 1;
			else if ((alignmentFlags & Graphics.LEFT) != 0)
				lineStartX += rowWidth;

			y -= 12;

			while (true)
			{
				short glyphIndex;

				if ((glyphIndex = wrapData[--index]) == -2)
				{
					rowWidth = wrapData[--index] & 0x3ff;

					break;
				}
				else if (glyphIndex <= -3)
					return;

				lineStartX -= wrapData[--index];

				if (glyphIndex != -1)
					drawSprite(1, glyphIndex, lineStartX, y);
			}
		}
	}

	private static final void unloadText()
	{
		unloadSprites(1);

		stringTable = null;
	}

	private static final void loadHud()
	{
		loadSprites(7);
	}

	private static final void drawFade(int opacity)
	{
		// Levels 0 to 3 tile that sprite frame across the screen every 2 pixels; above 3 the
		// screen is filled black.
		if (opacity > 3)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
			return;
		}

		for (int x = 0; x < 176; x += 2)
			drawSprite(7, opacity, x, 0);
	}

	private static final boolean fadeOut()
	{
		// Draws and lowers the level once per call, returning true on the call that finds it at 0;
		// from level 4 that is the fifth call.
		if (menuTransition == 0)
			return true;

		drawFade(menuTransition);
		menuTransition--;

		return false;
	}

	private static final boolean fadeIn()
	{
		// Raises the level once per call and returns true on the call that draws level 4 without
		// raising it. From 0 that is the fifth call, and further calls keep the screen black.
		if (menuTransition != 0)
		{
			drawFade(menuTransition);

			if (menuTransition == 4)
				return true;
		}

		menuTransition++;

		return false;
	}

	private static final void unloadHud()
	{
		unloadSprites(7);
	}

	private static final void setTempo(int beatsPerMinute)
	{
		if (beatsPerMinute <= 0)
			tempo = 1;
		else if (beatsPerMinute > 960)
			tempo = 960;
		else
			tempo = beatsPerMinute;

		// Every call passes 60 beats a minute, a 16-frame beat at 16 frames a second. The beat
		// restarts at phase 0.
		beatPeriod = 960 / tempo;
		beatPhase = 0;
		beatCountdown = beatPeriod - 1;

		beatFlash = 1;
		inBeatWindow = true;

		int window;

		// The window is as many frames wide as the chosen beatWindows entry. Width 8 gives
		// thresholds 3 and 3, which means phases 0-3 and 12-15 of a 16-frame beat.
		// playerSettings[3] must be 0, 1 or 2.
		windowAfterBeat = (window = beatWindows[playerSettings[3]]) - 1 >> 1;
		windowBeforeBeat = (window >> 1) - 1;
	}

	private static final void updateBeat()
	{
		if (currentState == 7)
			return;

		// One beat lasts beatPeriod frames. beatPhase counts up from 0 while beatCountdown
		// counts down to 0, and their sum is always beatPeriod - 1. Example, period 16: phase
		// 0-15 against countdown 15-0.
		if (beatCountdown > 0)
			beatPhase++;
		else
		{
			beatPhase = 0;
			beatCountdown = beatPeriod;
		}

		beatCountdown--;

		boolean inWindow;

		// beatFlash is 1 only on the first and last frame of a beat, so alternate sprite frames
		// blink on the beat. inBeatWindow marks the input window around the beat: phase up to
		// windowAfterBeat, or countdown up to windowBeforeBeat.
		if (beatPhase > 0 && beatCountdown > 0)
		{
			beatFlash = 0;
			inWindow = (beatPhase <= windowAfterBeat || beatCountdown <= windowBeforeBeat);
		}
		else
		{
			beatFlash = 1;
			inWindow = true;
		}

		inBeatWindow = inWindow;
	}

	private static final void loadSettings()
	{
		saveData = loadRecord();

		if (saveData == null)
		{
			// A fresh record decodes to playerSettings[2] 7, savedStage 15, no saved lives or
			// score, and an unlocked count of 1. initMenu then sees playerSettings[2] at 6 or
			// more, opens page 11 and resets the value to 0.
			saveData = new byte[106];

			saveData[0] = 56;
			saveData[1] = -16;

			saveData[6] = 1;
		}

		// Byte 0: bit 0 playerSettings[1], bits 1-2 playerSettings[3], bits 3-5 playerSettings[2],
		// bits 6-7 savedDifficulty. Byte 1: savedLives low nibble, savedStage high nibble. Bytes
		// 2-5: savedScore, big-endian. Byte 6: the count in entry 32.
		playerSettings[1] = (byte)(saveData[0] & 1);
		playerSettings[3] = (byte)((saveData[0] >> 1) & 3);
		playerSettings[2] = (byte)((saveData[0] >> 3) & 7);

		savedDifficulty = (saveData[0] >> 6) & 3;

		savedLives = saveData[1] & 0xf;
		savedStage = (saveData[1] >> 4) & 0xf;

		savedScore = (saveData[2] & 0xff) << 24;
		savedScore |= (saveData[3] & 0xff) << 16;
		savedScore |= (saveData[4] & 0xff) << 8;
		savedScore |= saveData[5] & 0xff;

		setSettingNibble(32, saveData[6]);
	}

	private static final void saveSettings()
	{
		// Packs the layout loadSettings reads; bytes 7 onward, the high scores, are written as
		// they stand in saveData.
		saveData[0] = (byte)(playerSettings[1] & 1);
		saveData[0] |= (playerSettings[3] & 3) << 1;
		saveData[0] |= ((playerSettings[2] & 7) << 3);

		saveData[0] |= ((savedDifficulty & 3) << 6);

		saveData[1] = (byte)((savedLives & 0xf) | ((savedStage & 0xf) << 4));

		saveData[2] = (byte)(savedScore >> 24);
		saveData[3] = (byte)(savedScore >> 16);
		saveData[4] = (byte)(savedScore >> 8);
		saveData[5] = (byte)savedScore;

		saveData[6] = (byte)getSettingNibble(32);

		saveRecord(saveData);
	}

	private static final void resetSettings()
	{
		eraseRecord();

		// Clears the saved run, sets the unlocked count back to 1, zeroes all high scores and
		// points entry 0 at page 13. Bytes 0 to 6 stay in saveData and are written again by the
		// next save.
		savedStage = 15;

		setSettingNibble(32, 1);

		for (int i = 7; i < 106; i++)
			saveData[i] = 0;

		setSettingNibble(0, 13);

		playerSettings[4] = 0;
	}

	// High scores are stored as 3-byte values from offset 7, groups -1 to 9, three entries each.
	private static final int getStat(int group, int index)
	{
		// Worked example: group -1, index 0 is offset 7; group 9, index 2 is 7 + 32 * 3 = 103, the
		// last three bytes. Group -1 is the run table, 0 to 9 are stages, and the index is the
		// difficulty.
		int offset = 7 + (((group + 1) * 3 + index) * 3);

		return ((saveData[offset] & 0xff) << 16) | ((saveData[offset + 1] & 0xff) << 8) | (saveData[offset + 2] & 0xff);
	}

	private static final void setStat(int group, int index, int value)
	{
		int offset = 7 + (((group + 1) * 3 + index) * 3);

		saveData[offset] = (byte)(value >> 16);
		saveData[offset + 1] = (byte)(value >> 8);
		saveData[offset + 2] = (byte)value;
	}

	private static final void setNextState(int state)
	{
		nextState = state;
	}

	// States: 0 logo, 1 intro menu, 2 title, 3 main menu, 4 text page, 5 stage intro, 6 game,
	// 7 pause, 8 results, 9 game over, 10 story, 11 ending, 12 exit.
	private static final void updateState()
	{
		updateKeys();

		// On a change, the old state's unload runs before the new state's init, and the new
		// state's update runs in the same frame. States 1, 2 and 12 have no unload, and 12 has no
		// update.
		if (nextState != currentState)
		{
			switch (currentState)
			{
				case 0:
					unloadLogo();
					break;

				case 3:
					unloadMenu();
					break;

				case 4:
					unloadTextPage();
					break;

				case 5:
					unloadStage();
					break;

				case 6:
					unloadGame();
					break;

				case 7:
					unloadPause();
					break;

				case 8:
					unloadResults();
					break;

				case 9:
					unloadGameOver();
					break;

				case 10:
					unloadStory();
					break;

				case 11:
					unloadEndCredits();
					break;
			}

			previousState = currentState;

			currentState = nextState;

			switch (currentState)
			{
				case 0:
					initLogo();
					break;

				case 1:
					initIntro();
					break;

				case 2:
					initTitle();
					break;

				case 3:
					initMainMenu();
					break;

				case 4:
					initTextPage();
					break;

				case 5:
					initStage();
					break;

				case 6:
					initPlay();
					break;

				case 7:
					initPause();
					break;

				case 8:
					initResults();
					break;

				case 9:
					initGameOver();
					break;

				case 10:
					initStory();
					break;

				case 11:
					initEndCredits();
					break;

				case 12:
					exitApp();
					break;
			}
		}

		switch (currentState)
		{
			case 0:
				updateLogo();
				break;

			case 1:
				updateIntro();
				break;

			case 2:
				updateTitle();
				break;

			case 3:
				updateMainMenu();
				break;

			case 4:
				updateTextPage();
				break;

			case 5:
				updateStage();
				break;

			case 6:
				updateGame();
				break;

			case 7:
				updatePause();
				break;

			case 8:
				updateResults();
				break;

			case 9:
				updateGameOver();
				break;

			case 10:
				updateStory();
				break;

			case 11:
				updateEndCredits();
				break;
		}

		copyKeys();
	}

	private static final void drawBackdrop()
	{
		// The backdrop is painted only when set 2 has just been loaded; later calls leave the back
		// buffer as it is. Shorts 14 and 15 are frame 2's x and y in the image.
		if (loadSprites(2))
		{
			Image image = spriteImages[2];
			short frameData[];

			short frameX = (frameData = spriteData[2])[14];
			short frameY = frameData[15];

			for (int y = 0; y < maxScrollY; y += 32)
			{
				for (int x = 0; x < 176; x += 16)
					backBufferGraphics.drawRegion(image, frameX, frameY, 16, 32, 0, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (currentState != 3)
			targetCameraY = 84;
		else
			targetCameraY = 26;

		// Only coming from the title lets the camera ease; from any other state it jumps straight
		// to its target.
		if (previousState != 2)
			cameraY = targetCameraY;
	}

	private static final void drawHud()
	{
		if (cameraY < targetCameraY - 4)
			cameraY += 4;
		else if (cameraY > targetCameraY + 4)
			cameraY -= 4;
		else
			cameraY = targetCameraY;

		// Centre sprite frames 0 and 1 alternate on the beat.
		drawSprite(2, 1 - beatFlash, 88, cameraY);

		if (demoMode)
			drawText(16, 176, 0, 176, Graphics.TOP | Graphics.RIGHT, true);
	}

	// Tiles the scrolling back buffer over the screen.
	private static final void drawBackground()
	{
		int offsetY;

		// The horizontal shift sways with the frame count: at frame 64 the sine is 256, so (256 +
		// 256) / 2 = 256 and 256 % 176 = 80. The vertical shift grows one pixel a frame and wraps
		// at 224.
		int offsetX = (256 + sineAt(frameCounter) >> 1) % 176;

		offsetY = frameCounter % maxScrollY;

		int widthA = 176 - offsetX;
		int heightA = 220 - offsetY;
		int widthB = 176 - offsetX;
		int heightB = maxScrollY - offsetY;

		// The four regions split the pattern at the shift, so it repeats across both screen edges.
		if (heightA >= 0)
		{
			if (widthA >= 0)
				screenGraphics.drawRegion(backBufferImage, 0, 0, widthA, heightA, 0, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

			screenGraphics.drawRegion(backBufferImage, widthB, 0, offsetX, heightA, 0, offsetX, offsetY, Graphics.TOP | Graphics.RIGHT);
		}

		if (widthA >= 0)
			screenGraphics.drawRegion(backBufferImage, 0, heightB, widthA, offsetY, 0, offsetX, offsetY, Graphics.BOTTOM | Graphics.LEFT);

		screenGraphics.drawRegion(backBufferImage, widthB, heightB, offsetX, offsetY, 0, offsetX, offsetY, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private static final void drawFrame()
	{
		// frameProgress is 0 at cameraY 84 and 20 * (26 - 84) / 58 = -20 at 26, so in the main
		// menu the border pieces sit 20 pixels further out.
		int frameProgress = 20 * (cameraY - 84) / 58;

		drawSprite(2, 3, 88, 220 - frameProgress);
		drawSprite(2, 4, 88, 220 - frameProgress);
		drawSprite(2, 5, 0, 220);
		drawSprite(2, 6, 176, 220);

		for (int x = 0; x < 176; x += 48)
			drawSprite(2, 7, x, frameProgress);
	}

	private static final void drawBanner(int y, int halfHeight)
	{
		// The argument is the full height. drawBanner(y, 20) gives a shadow line at y + 10, an
		// outline from y - 10, an 18-pixel fill, then a band from y - 7 to y - 1 over a band from
		// y.
		halfHeight >>= 1;

		screenGraphics.setColor(0x222A06);
		screenGraphics.fillRect(0, y + halfHeight, 176, 1);

		screenGraphics.setColor(0x447411);
		screenGraphics.drawRect(-1, y - halfHeight, 177, (halfHeight << 1) - 1);

		halfHeight--;

		if (halfHeight > 0)
		{
			screenGraphics.setColor(0x55A518);
			screenGraphics.fillRect(0, y - halfHeight, 176, halfHeight << 1);

			halfHeight -= 2;

			if (halfHeight > 0)
			{
				screenGraphics.setColor(0xEAF536);
				screenGraphics.fillRect(0, y - halfHeight, 176, halfHeight);
				screenGraphics.setColor(0x96CB1E);
				screenGraphics.fillRect(0, y, 176, halfHeight);
			}
		}
	}

	private static final void unloadMenuSprites()
	{
		unloadSprites(2);
	}

	private static final void initMenu()
	{
		loadSprites(3);

		pendingAction = 0;
		wheelEntry = 0;
		wheelAngle = 0;
		wheelProgress = 0;

		if (currentState == 7)
		{
			// Pause uses page 8 with an empty stack.
			menuCenterY = 139;

			menuStack = 0;

			menuPage = 8;
		}
		else if (currentState == 3)
		{
			int playPage;

			if (savedStage < 10)
				playPage = 6;
			else
				playPage = 13;

			// Entry 0 opens the play page: its action 0x40 opens the page in its low nibble, so
			// writing 6 when a saved stage below 10 exists, and 13 otherwise, redirects it.
			setSettingNibble(0, playPage);

			// A stage choice at or beyond the unlocked count kept in entry 32 falls back to 0.
			if (playerSettings[4] >= getSettingNibble(32))
				playerSettings[4] = 0;

			menuCenterY = 154;

			menuStack = 0;

			// After results or game over, the menu reopens on the play page, or on page 10 for
			// start mode 5.
			if (previousState != 8 && previousState != 9)
				menuPage = 0;
			else if (playerSettings[5] != 5)
				menuPage = playPage;
			else
				menuPage = 10;
		}
		else if (playerSettings[2] < 6)
		{
			// The intro's root is page 12. With playerSettings[2] at 6 or more, as on a fresh
			// record, it is page 11 instead, and the value is reset to 0.
			menuCenterY = 127;

			menuStack = 12;

			menuPage = 12;
		}
		else
		{
			menuCenterY = 127;

			menuStack = 11;

			menuPage = 11;

			playerSettings[2] = 0;
		}
	}

	// The low nibble of a menu entry's flags holds its value count.
	private static final int getSettingNibble(int index)
	{
		return settingsTable[(index * 4) + 2] & 0xf;
	}

	private static final void setSettingNibble(int index, int value)
	{
		int i = (index * 4) + 2;

		settingsTable[i] = (byte)((settingsTable[i] & ~0xf) | (value & 0xf));
	}

	private static final short[] buildOverlay(int overlayId)
	{
		byte text[];

		switch (overlayId)
		{
			// Entries 6 and 46 show their text only in pause.
			case 6:
			case 46:
				if (currentState != 7)
					return null;

				text = stringTable[60];
				break;

			case 12:
				text = stringTable[59];
				break;

			case 21:
				if (savedStage >= 10)
					return null;

				text = stringTable[61];
				break;

			case 22:
				text = appendText(appendText(numberText(53, savedStage + 1, (byte)-1), 8, (byte)-1), 25 + savedDifficulty, (byte)-1);
				break;

			case 29:
			case 44:
				text = stringTable[58];
				break;

			case 32:
			{
				int levelCount;

				// Entry 32's panel shows only while fewer than 10 stages are unlocked and the
				// chosen stage is the last unlocked one; the text carries the next stage's number.
				if ((levelCount = getSettingNibble(32)) >= 10 || playerSettings[4] + 1 < levelCount)
					return null;

				text = appendText(numberText(42, levelCount + 1, (byte)-1), 43, (byte)-1);
				break;
			}

			default:
				return null;
		}

		// 100 lines per page keep the whole text on page 0, which is the page drawPanel draws.
		return buildWrappedLines(text, 144, 100);
	}

	// Rotating menu wheel; returns true once it has settled and accepts input.
	private static final boolean updateMenu()
	{
		boolean animating;
		int radius;

		// While an action is pending the wheel closes and no input is read.
		if (pendingAction != 0)
		{
			animating = false;

			if (wheelProgress < 512)
				wheelProgress += 16;
			else
			{
				// Action bits 0x60: 0x20 switches to the state in the low nibble, 0x40 pushes the
				// page and opens the one in the low nibble, 0x60 pops back, and from page 8
				// resumes the game. The action waits until the wheel has closed at wheelProgress 512.
				switch (pendingAction & 0x60)
				{
					case 0x20:
						setNextState(pendingAction & 0xf);
						break;

					case 0x40:
						menuStack = (menuStack << 4) | menuPage;

						menuPage = pendingAction & 0xf;
						break;

					case 0x60:
						if (menuPage == 8)
							setNextState(6);
						else
						{
							menuPage = menuStack & 0xf;
							menuStack >>>= 4;
						}
						break;
				}

				wheelProgress = 0;

				wheelEntry = wheelAngle = 0;

				pendingAction = 0;
			}
		}
		else if (wheelProgress < 256)
		{
			animating = false;

			wheelProgress += 16;
		}
		else
		{
			animating = true;

			wheelProgress = 256;
		}

		byte layout[];

		int count = (layout = menuLayouts[menuPage]).length - 1;
		// With 5 entries, each gets 256 / 5 = 51 angle steps.
		int arcSpan = 256 / count;

		// wheelProgress 0-256 opens the wheel and 256-512 closes it. At 256 the radius is
		// 10 + 5 * count (35 pixels for 5 items); at 512 it is 0.
		radius = (10 + 5 * count) * sineAt(wheelProgress >> 2) >> 8;

		byte firstItem = layout[0];

		int titleY = menuCenterY - radius - 22 - 24;

		if (animating)
		{
			int half = arcSpan / 8;

			int pos;
			boolean cCos;

			// Each frame turns the wheel by an eighth of an entry's arc, moving the selected entry
			// toward angle 0, straight above the centre; entries on the left turn one way and
			// those on the right the other. Within one step it snaps exactly. Only a snapping
			// frame leaves animating true, so input and the panel need a settled wheel.
			if ((cCos = cosineAt(pos = wheelAngle + arcSpan * wheelEntry) <= 0) && sineAt(pos) < 0 || !cCos && sineAt(pos + half) < 0)
			{
				animating = false;

				wheelAngle += half;
			}
			else if (!cCos && sineAt(pos - half) <= 0)
				wheelAngle -= pos;
			else
			{
				animating = false;

				wheelAngle -= half;
			}
		}

		// Pages whose first byte is -1 have no title.
		if (firstItem >= 0)
		{
			drawBanner(titleY - 6, 20);
			drawText(firstItem, 88, titleY, 176, Graphics.HCENTER | Graphics.BOTTOM, false);
		}

		int frameOffset;

		if (animating)
			frameOffset = beatFlash;
		else
			frameOffset = 0;

		int cursor = wheelAngle + wheelProgress;

		for (int i = 0; i < count; i++)
		{
			drawSprite(3, frameOffset, 88 + (radius * sineAt(cursor) >> 8), menuCenterY - (radius * cosineAt(cursor) >> 8));

			cursor += arcSpan;
		}

		int cursor2 = wheelAngle + wheelProgress;

		for (int i = 0; i < count; i++)
		{
			int itemX = 88 + (radius * sineAt(cursor2) >> 8);
			int itemY = menuCenterY - (radius * cosineAt(cursor2) >> 8);

			int spriteFlags = layout[1 + i] * 4;

			// The icon frame comes from byte 1; setting entries (action bits clear) add the
			// current value, so the icon shows it.
			int itemId = settingsTable[spriteFlags + 1] & 0xff;

			if ((settingsTable[spriteFlags + 2] & 0x60) == 0)
				itemId += playerSettings[settingsTable[spriteFlags + 3] & 0xf];

			drawSprite(3, itemId, itemX, itemY);
			cursor2 += arcSpan;
		}

		// An unsettled wheel drops the panel, and it is rebuilt once the wheel settles.
		if (!animating)
		{
			overlayLines = null;

			return false;
		}

		byte selected;

		int selectedRow = (selected = menuLayouts[menuPage][1 + wheelEntry]) * 4;

		byte selectedFlags = settingsTable[selectedRow + 2];

		// Only entries with flag 0x80 build a panel.
		if (overlayLines == null && (selectedFlags & 0x80) != 0)
			overlayLines = buildOverlay(selected);

		drawText(settingsTable[selectedRow + 0] & 0xff, 88, titleY + 12, 176, Graphics.HCENTER | Graphics.TOP, true);

		drawSprite(3, 2 + (frameOffset << 1), 66, menuCenterY - radius);

		drawSprite(3, 3 + (frameOffset << 1), 110, menuCenterY - radius);

		// Keys -7 or -11 go back unless on the root page; -6, -5, 0, 2, 5 and 8 choose; -3, 1, 4,
		// 7 and '*' select the previous entry; -4, 3, 6, 9 and '#' select the next.
		if ((pressedKeys & 0x140) != 0)
		{
			if (menuPage != (menuStack & 0xf))
				pendingAction = 0x60;
		}
		else if ((pressedKeys & 0x24a30) != 0)
		{
			if ((selectedFlags & 0x60) == 0)
			{
				int settingIndex = settingsTable[selectedRow + 3] & 0xf;
				byte newValue;

				// Cycles playerSettings[param & 0xf] from 0 up to the flag nibble minus 1.
				// Dropping overlayLines rebuilds the overlay for the new value.
				if ((newValue = (byte)(playerSettings[settingIndex] + 1)) == (selectedFlags & 0xf))
					newValue = 0;

				if (newValue != playerSettings[settingIndex])
				{
					playerSettings[settingIndex] = newValue;

					overlayLines = null;
				}
			}
			else
			{
				pendingAction = selectedFlags;

				// Flag 0x10 also stores the parameter's high nibble into the setting named by its
				// low nibble: parameter 18 sets playerSettings[2] to 1.
				if ((selectedFlags & 0x10) != 0)
				{
					int settingIndex = settingsTable[selectedRow + 3] & 0xff;

					playerSettings[settingIndex & 0xf] = (byte)(settingIndex >>> 4);
				}
			}
		}
		else if ((pressedKeys & 0x112404) != 0)
		{
			if (wheelEntry == 0)
				wheelEntry = count;

			wheelEntry--;
		}
		else if ((pressedKeys & 0xc9008) != 0)
		{
			wheelEntry++;

			if (wheelEntry == count)
				wheelEntry = 0;

			// With two entries, the new selection sits exactly at angle 128, where the sine is 0;
			// the extra step moves it to 129, so the settling code turns the wheel one fixed way.
			if (count == 2)
				wheelAngle++;
		}

		return true;
	}

	private static final void drawSelector()
	{
		// The left corner icon always shows; the right one, the back hint, only below the root
		// page.
		drawSprite(3, 24 + beatFlash, 10, 210);

		if (menuPage != (menuStack & 0xf))
			drawSprite(3, 26 + beatFlash, 166, 210);
	}

	private static final void drawPanel()
	{
		if (overlayLines == null)
			return;

		// The panel is one line taller than the first page of overlayLines and ends at y 195.
		int panelHeight = (lineCount(overlayLines, 0) + 1) * 12;

		for (int y = 195 - panelHeight; y < 195; y += 2)
			drawSprite(7, 4, 4, y);

		screenGraphics.setColor(0xffffff);
		screenGraphics.drawRect(3, 195 - panelHeight - 1, 169, panelHeight + 1);

		drawWrappedLines(overlayLines, 88, 195 - (panelHeight >> 1), 0, Graphics.VCENTER | Graphics.HCENTER);
	}

	private static final void unloadPanel()
	{
		unloadSprites(3);

		overlayLines = null;
	}

	private static final void startPanel(int lineCountHint, int closedY, int openY, boolean slideIn)
	{
		// A slide-in dialog starts at height -20, for which fillRect draws nothing.
		if (slideIn)
			dialogStartOffset = -20;
		else
			dialogStartOffset = 0;

		// The open height leaves two lines beyond lineCountHint.
		dialogTargetOffset = (lineCountHint + 2) * 12;

		dialogOffset = dialogStartOffset;

		dialogClosedY = closedY;
		dialogOpenY = openY;

		dialogY = closedY;
	}

	private static final int drawDialog(byte topText[], byte bottomText[], boolean showLeft, boolean showRight)
	{
		// The box is dialogOffset high, centred on dialogY, between two banners; a banner with
		// text is 20 high, one without is 12.
		int top = dialogY - (dialogOffset >> 1);

		screenGraphics.setColor(0xEEFFDD);
		screenGraphics.fillRect(0, top, 176, dialogOffset);

		int topY;

		if (bottomText == null)
			drawBanner(top + dialogOffset + 6, 12);
		else
		{
			drawBanner(topY = top + dialogOffset + 10, 20);

			drawTextBytes(bottomText, 88, topY, 176, Graphics.VCENTER | Graphics.HCENTER, false);
		}

		int topY2;

		if (topText == null)
			drawBanner(topY2 = top - 6, 12);
		else
		{
			drawBanner(topY2 = top - 10, 20);

			drawTextBytes(topText, 88, topY2, 176, Graphics.VCENTER | Graphics.HCENTER, false);
		}

		if (showLeft)
			drawSprite(3, 2 + (beatFlash << 1), 10, topY2);

		if (showRight)
			drawSprite(3, 3 + (beatFlash << 1), 166, topY2);

		// Leaves the clip on the box so callers can draw content inside it; each caller resets the
		// clip to the full screen afterwards.
		screenGraphics.setClip(0, top, 176, dialogOffset);

		// Content starts 18 pixels below the box top.
		return top + 18;
	}

	private static final int drawDialogIndexed(int textIndex, byte bottomText[], boolean showLeft, boolean showRight)
	{
		return drawDialog(stringTable[textIndex], bottomText, showLeft, showRight);
	}

	private static final boolean animateDialogOpen()
	{
		boolean offsetDone = false;

		// Height grows 8 pixels a frame and y moves 4. From height 0 to a target of 108, the
		// height reaches 104 after 13 calls, snaps to 108 on the 14th and counts as done from the
		// 15th, once y has also arrived. Both parts advance on every call.
		if (dialogOffset + 8 < dialogTargetOffset)
			dialogOffset += 8;
		else if (dialogOffset != dialogTargetOffset)
			dialogOffset = dialogTargetOffset;
		else
			offsetDone = true;

		boolean yDone = false;

		if (dialogY + 4 < dialogOpenY)
			dialogY += 4;
		else if (dialogY - 4 > dialogOpenY)
			dialogY -= 4;
		else if (dialogY != dialogOpenY)
			dialogY = dialogOpenY;
		else
			yDone = true;

		return offsetDone & yDone;
	}

	private static final boolean animateDialogClose()
	{
		boolean offsetDone = false;

		if (dialogOffset - 8 > dialogStartOffset)
			dialogOffset -= 8;
		else if (dialogOffset != dialogStartOffset)
			dialogOffset = dialogStartOffset;
		else
			offsetDone = true;

		boolean yDone = false;

		if (dialogY + 4 < dialogClosedY)
			dialogY += 4;
		else if (dialogY - 4 > dialogClosedY)
			dialogY -= 4;
		else if (dialogY != dialogClosedY)
			dialogY = dialogClosedY;
		else
			yDone = true;

		return offsetDone & yDone;
	}

	private static final void initGame()
	{
		// The order matters: loadBackground sets backgroundRows and scrollRow, which cullObjects
		// and initPlayer read, and sortObjects needs both the objects and the player.
		loadBackground();
		loadForeground();
		cullObjects();
		initPlayer();
		sortObjects();
		loadGameHud();
		resetEffects();

		loadMusic(0, (char)('0' + playerSettings[4]));

		// Stage points and the life threshold reset for each stage, and combo refills to 6.
		pointsAccum = 0;
		nextBonusThreshold = 20000;
		combo = 6;
	}

	private static final void addScore(int points)
	{
		// Points double while pointsDoubled is set. Every 20000 stage points gives a life, up to 9.
		if (pointsDoubled)
			pointsAccum += points << 1;
		else
			pointsAccum += points;

		if (pointsAccum >= nextBonusThreshold)
		{
			nextBonusThreshold += 20000;

			if (lives < 9)
			{
				lives++;

				queuePopup(165, 12);
			}
		}
	}

	// Builds three depth-sorted linked lists (key, next, object index); index -1 is the player.
	private static final void sortObjects()
	{
		// Room for every object in the window plus the player's node.
		int count = (objectEnd - objectStart + 1) * 3;

		if (sortedList == null || sortedList.length < count)
			sortedList = new short[count + 10];

		// The sort key is the bottom edge in map pixels: y minus the reference offset plus the
		// height.
		int playerKey = (playerY >> 8) - spriteOffsetY(5, playerPose) + spriteHeight(5, playerPose);

		sortHeads[1] = 0;
		sortedList[0] = (short)playerKey;
		sortedList[1] = -1;
		sortedList[2] = -1;
		sortHeads[0] = -1;
		sortHeads[2] = -1;

		int cursor = objectEnd;

		short writeIndex = 3;

		while (cursor > objectStart)
		{
			cursor -= 3;

			int objectFlags;

			if (((objectFlags = objects[cursor + 0]) & 0x80000000) != 0)
				continue;

			// Behaviour bits 0x18 pick the list: 0 goes to list 0, drawn before the player; 16
			// goes to list 1 with the player; any other value goes to list 2, drawn last.
			int trackBase = ((objectFlags & 0x7c000000) >> 26) * 3;
			int flagBits = trackData[trackBase + 2] & 0x18;

			int typeIndex = (trackData[trackBase + 0] & 0xff) + ((objectFlags & 0x1e00) >> 9);

			int sortKey = (objects[cursor + 2] >> 8) - spriteOffsetY(8, typeIndex) + spriteHeight(8, typeIndex);

			int head;
			if (flagBits == 0)
				head = 0;
			else if (flagBits == 16)
				head = 1;
			else
				head = 2;

			short link;
			// Insertion keeps each list ascending, so objects lower in the map draw later and
			// overlap those above them.
			if ((link = sortHeads[head]) != -1 && sortKey > sortedList[link])
			{
				short prev;

				do
				{
					prev = link;
				}
				while ((link = sortedList[prev + 1]) != -1 && sortKey > sortedList[link]);

				sortedList[prev + 1] = writeIndex;
			}
			else
				sortHeads[head] = writeIndex;

			sortedList[writeIndex++] = (short)sortKey;
			sortedList[writeIndex++] = link;
			sortedList[writeIndex++] = (short)cursor;
		}
	}

	private static final void drawObjects()
	{
		// The background comes first, then lists 0 to 2, then the pickup sparkle.
		drawBackgroundTiles();

		for (int head = 0; head < 3; head++)
		{
			short entry = sortHeads[head];
			while (entry != -1)
			{
				short objectIndex;

				if ((objectIndex = sortedList[entry + 2]) == -1)
					drawPlayer();
				else
					drawObject(objectIndex);

				entry = sortedList[entry + 1];
			}
		}

		drawEffect();
	}

	private static final void drawHint()
	{
		if (hintLines == null || hintTimer <= 0)
			return;

		// Each draw uses up one of the 48 frames.
		hintTimer--;

		int panelHeight = (lineCount(hintLines, hintPage) + 1) * 12;

		for (int y = 4; y < 4 + panelHeight; y += 2)
			drawSprite(7, 4, 4, y);

		screenGraphics.setColor(0xffffff);
		screenGraphics.drawRect(3, 3, 169, panelHeight + 1);

		drawWrappedLines(hintLines, 88, 4 + (panelHeight >> 1), hintPage, Graphics.VCENTER | Graphics.HCENTER);
	}

	// Bit 1: something collected, bit 2: blocked by kind 128, bit 4: hit by another obstacle.
	private static final int collideObjects()
	{
		int playerPixelX = playerX >> 8;

		int footY;
		// Pickups are tested at a point 27 pixels above the feet, obstacles at the feet.
		int pickupY = (footY = playerY >> 8) - 27;

		int hitFlags = 0;

		for (int obj = objectStart; obj < objectEnd; obj += 3)
		{
			int objFlags;

			if (((objFlags = objects[obj + 0]) & 0x80000000) != 0)
				continue;

			int trackBase = ((objFlags & 0x7c000000) >> 26) * 3;
			byte behavior;
			int kind;

			// The kind is behaviour bits 0xe0; kind 0 never collides.
			if ((kind = (behavior = trackData[trackBase + 2]) & 0xe0) == 0)
				continue;

			// kind 128 only counts in the resting pose, kind 160 always, the others only while
			// playerJumping is set
			if (kind == 128 ? playerPose != 3 : kind != 160 && !playerJumping)
				continue;

			int typeIndex = (trackData[trackBase + 0] & 0xff) + ((objFlags & 0x1e00) >> 9);

			int objX;
			int leftX;
			int rightX = (leftX = (objX = objects[obj + 1] >> 8) - spriteOffsetX(8, typeIndex)) + spriteWidth(8, typeIndex);

			if (playerPixelX < leftX || playerPixelX > rightX)
				continue;

			int objY;
			int topY;
			int bottomY = (topY = (objY = objects[obj + 2] >> 8) - spriteOffsetY(8, typeIndex)) + spriteHeight(8, typeIndex);

			// Objects in list 1 collide only in their bottom 16 pixels.
			if ((behavior & 0x18) == 16)
				topY = max(topY, bottomY - 16);

			if (kind <= 96)
			{
				if (pickupY < topY || pickupY > bottomY)
					continue;

				// The top bit marks the object collected, so drawing, collision, sorting and
				// animation skip it, and the results screen counts it.
				hitFlags |= 1;

				objects[obj] |= 0x80000000;

				if (kind == 32)
					addScore(100);
				else if (kind == 64)
				{
					addScore(500);

					if (combo < 6)
						combo++;
				}
				else
				{
					addScore(2500);

					combo = 6;
				}

				// The sparkle is placed in screen coordinates.
				startEffect(objX, objY - scrollPixelY);
			}
			else
			{
				if (footY < topY || footY > bottomY)
					continue;

				if (kind == 128)
					hitFlags |= 2;
				else
					hitFlags |= 4;
			}
		}

		return hitFlags;
	}

	private static final void updatePlayer()
	{
		// A y below 0 means the player has climbed past the map's top, which ends the stage.
		if (playerY < 0)
		{
			setNextState(8);

			return;
		}

		int collisions = collideObjects();

		if (invulnerableFrames > 0)
		{
			// Collision has already run, so pickups are still taken while damage waits.
			invulnerableFrames--;

			return;
		}

		// Damage comes from hit flag 4. Without it, and unless blocked by flag 2, damage comes
		// from a tile value at or above the limit: backgroundMinHeight in the resting pose 3,
		// backgroundMaxHeight otherwise.
		if ((collisions & 4) == 0)
		{
			if ((collisions & 2) != 0)
				return;

			// playerX >> 12 is (playerX >> 8) / 16, the 16-pixel tile under the player.
			int tileX = playerX >> 12;
			int tileY = playerY >> 12;

			int tileHeight = tileHeights[tileX + (tileY * 11)] & 0xff;

			int limit;

			if (playerPose == 3)
				limit = backgroundMinHeight;
			else
				limit = backgroundMaxHeight;

			if (tileHeight < limit)
				return;
		}

		// Damage order: 48 invulnerable frames, then clear pointsDoubled, else drain combo, else
		// spend a life and refill combo to 6. Only with no lives left does it go to state 9.
		invulnerableFrames = 48;

		beatStreak = 0;

		if (pointsDoubled)
		{
			pointsDoubled = false;

			return;
		}

		if (combo > 0)
		{
			combo--;

			return;
		}

		if (lives > 0)
		{
			lives--;
			combo = 6;

			return;
		}

		setNextState(9);
	}

	private static final void updateJumpInput()
	{
		// After a miss, input stays locked until beatPeriod minus the window width frames have
		// passed since the last press. Pressing again restarts that wait.
		inputUnlocked |= frameCounter - lastJumpFrame >= beatPeriod - beatWindows[playerSettings[3]];

		if ((pressedKeys & 0x1ffe1c) == 0)
			return;

		// Every press restarts the lock timer, hit or miss.
		lastJumpFrame = frameCounter;

		// A press outside the beat window (inBeatWindow false) is a miss.
		inputUnlocked &= inBeatWindow;

		if (!inputUnlocked)
		{
			beatStreak = 0;
			pointsDoubled = false;

			if (playerSettings[1] == 0)
				GameMIDlet.s_oDisplay.vibrate(250);

			// Misses within the first 30 scroll rows page through hintLines. A miss while a page is
			// still showing only restarts its 48-frame timer.
			if (hintLines != null && scrollRow >= horizonY - 30)
			{
				if (hintTimer <= 0)
				{
					if (hintPage < hintLines[0])
						hintPage++;
					else
						hintPage = 0;
				}

				hintTimer = 48;
			}

			return;
		}

		// Only a press on the first or last frame of a beat adds to beatStreak.
		if (beatFlash != 0)
			beatStreak++;

		// -5 and 0, 2, 5, 8 set playerJumping. -3 and 1, 4, 7, '*' lower playerColumn (moving left).
		// The rest raise it.
		if ((pressedKeys & 0x24a10) != 0)
			playerJumping = true;
		else if ((pressedKeys & 0x112404) != 0)
			playerColumn--;
		else
			playerColumn++;
	}

	private static final void exitGame(boolean keepState)
	{
		unloadBackground();
		unloadForeground();

		// keepState true keeps the player and HUD sprites for the next stage.
		if (!keepState)
		{
			unloadPlayer();
			unloadGameHud();
		}

		releasePlayer(0);

		sortedList = null;
	}

	private static final void loadBackground()
	{
		try
		{
			char letter = (char)('0' + playerSettings[4]);

			InputStream stream;
			stream = GameMIDlet.s_oGame.getClass().getResourceAsStream("/" + letter + ".bkg");

			// The .bkg file holds a big-endian row count, the two limits, two bytes per cell for
			// 11 cells a row, then the tile image.
			backgroundRows = (stream.read() & 0xff) << 8;
			backgroundRows |= stream.read() & 0xff;

			backgroundMinHeight = stream.read() & 0xff;
			backgroundMaxHeight = stream.read() & 0xff;

			int cells;
			tileFlags = new byte[cells = 11 * backgroundRows];
			tileHeights = new byte[cells];

			for (int i = 0; i < cells; i++)
			{
				// Flags are masked to 0 to 7, the eight Sprite transforms that drawRegion accepts.
				tileFlags[i] = (byte)(stream.read() & 0x7);
				tileHeights[i] = (byte)(stream.read() & 0xff);
			}

			backgroundImage = Image.createImage(stream);

			stream.close();
		}
		catch (IOException exception)
		{
			System.err.println("Exception in GameCanvas.loadBackground: " + exception);
		}

		drawnStartRow = 0;
		drawnEndRow = 0;

		// Worked example: 200 tile rows are 100 rows of 32 pixels, so horizonY is 92 and the view
		// starts at pixel 2944, with its bottom at 3164 inside the 3200-pixel map.
		horizonY = (backgroundRows >> 1) - 8;

		scrollRow = horizonY;

		scrollPixelY = horizonY << 5;
	}

	private static final void scrollBackground()
	{
		// Falls once per beat and stops at -1.
		if (beatPhase == 0 && scrollRow >= 0)
			scrollRow--;

		// beatCountdown * 32 / beatPeriod slides the view up 32 pixels per beat, which is 2
		// pixels per frame with period 16. The result is clamped at 0, the top of the map.
		scrollPixelY = max(0, (scrollRow << 5) + ((beatCountdown << 5) / beatPeriod));
	}

	// Renders newly exposed tile rows into the 240-pixel-high ring buffer, then copies it to the screen.
	private static final void drawBackgroundTiles()
	{
		int startRow = scrollPixelY >> 4;
		// Worked example: at scrollPixelY 2944, rows 184 to 197 are needed, 224 pixels, which fit
		// the 240-pixel ring.
		int endRow = (scrollPixelY + 220 + 16 - 1) >> 4;

		if (startRow != drawnStartRow || endRow != drawnEndRow)
		{
			// When the new range overlaps the drawn one, only rows not yet drawn are painted:
			// those above when scrolling up, those below otherwise.
			if (startRow < drawnEndRow && endRow > drawnStartRow)
			{
				if (startRow < drawnStartRow)
					endRow = drawnStartRow;
				else
					startRow = drawnEndRow;
			}

			// Tile row r sits at ring y (r * 16) mod 240.
			int y = (startRow << 4) % 240;

			int cell = startRow * 11;

			for (int row = startRow; row < endRow; row++)
			{
				for (int x = 0; x < 176; x += 16)
				{
					backBufferGraphics.drawRegion(backgroundImage,
							(tileHeights[cell] & 0xff) << 4,
							0,
							16, 16,
							tileFlags[cell],
							x, y,
							Graphics.TOP | Graphics.LEFT);

					cell++;
				}

				y += 16;

				if (y >= 240)
					y -= 240;
			}

			drawnStartRow = startRow;
			drawnEndRow = endRow;
		}

		int shift;

		// shift is where ring y 0 lands on screen. At 2944, 2944 mod 240 is 64, so shift is 176:
		// ring rows 64 to 239 fill screen 0 to 175, and ring rows 0 to 43 fill 176 to 219.
		if ((shift = -scrollPixelY % 240) < 0)
			shift += 240;

		if (shift <= 220)
			screenGraphics.drawRegion(backBufferImage, 0, 0, 176, 220 - shift, 0, 0, shift, Graphics.TOP | Graphics.LEFT);

		screenGraphics.drawRegion(backBufferImage, 0, 240 - shift, 176, shift, 0, 0, shift, Graphics.BOTTOM | Graphics.LEFT);
	}

	private static final void unloadBackground()
	{
		tileFlags = null;
		tileHeights = null;
		backgroundImage = null;
	}

	private static final void loadForeground()
	{
		loadSprites(8);

		try
		{
			char letter = (char)('0' + playerSettings[4]);

			InputStream stream;
			stream = GameMIDlet.s_oGame.getClass().getResourceAsStream("/" + letter + ".frg");

			// The .frg file holds a type count with three bytes per type, the two type masks, then
			// one object list per difficulty, each a big-endian count followed by four bytes per
			// object.
			trackData = new byte[3 * (stream.read() & 0xff)];

			for (int i = 0; i < trackData.length; i++)
				trackData[i] = (byte)(stream.read() & 0xff);

			trackTypeMaskA = (stream.read() & 0xff) << 26;
			trackTypeMaskB = (stream.read() & 0xff) << 26;

			// One object list per difficulty; skip to the selected one.
			int skip = playerSettings[3];

			while (true)
			{
				int objectTotal = (stream.read() & 0xff) << 8 | (stream.read() & 0xff);

				if (skip == 0)
				{
					objects = new int[3 * objectTotal];

					for (int object = 0; object < objects.length; object += 3)
					{
						// Only the packed word is read; x and y are filled in when cullObjects
						// brings the object into the window.
						objects[object + 0] = ((stream.read() & 0xff) << 24) | ((stream.read() & 0xff) << 16) | ((stream.read() & 0xff) << 8) | (stream.read() & 0xff);
					}

					// The window starts empty at the end of the list.
					objectStart = objects.length;
					objectEnd = objects.length;

					break;
				}

				skip--;

				stream.skip(objectTotal << 2);
			}

			stream.close();
		}
		catch (IOException exception)
		{
			System.err.println("Exception in GameCanvas.loadForeground: " + exception);
		}
	}

	// Object word: 0x80000000 collected, 0x7c000000 type, 0x3ff0000 row, 0xe000 column,
	// 0x1e00 frame, 0x100 animation done, 0xf0 movement, 0xf movement step.
	private static final void cullObjects()
	{
		int first;
		int tileRow;

		// Extends the window toward lower indexes while the object before it has a row number of
		// at least scrollRow - 1. Each object admitted is placed on its grid cell, x = column * 32
		// + 24 and y = row * 32 + 8 pixels, times 256.
		while (objectStart > 0 && (tileRow = ((first = objects[(objectStart - 3) + 0]) & 0x3ff0000) >> 16) >= scrollRow - 1)
		{
			objectStart -= 3;

			int left = (((first & 0xe000) >> 13) << 13) + 6144;
			int top = (tileRow << 13) + 2048;

			objects[objectStart + 1] = left;
			objects[objectStart + 2] = top;
		}

		// Drops objects from the end while their row number is scrollRow + 9 or more.
		while (objectEnd > 0)
		{
			if (((objects[(objectEnd - 3) + 0] & 0x3ff0000) >> 16) < scrollRow + 1 + 8)
				break;

			objectEnd -= 3;
		}
	}

	private static final void updateObjectFrame(int cursor)
	{
		int flagsWord;

		// Collected objects and finished one-shot animations keep their frame.
		if (((flagsWord = objects[cursor + 0]) & 0x80000100) != 0)
			return;

		int trackBase = ((flagsWord & 0x7c000000) >> 26) * 3;
		byte behavior = trackData[trackBase + 2];

		int frameInfo;

		int frameCount = (frameInfo = trackData[trackBase + 1] & 0xff) & 0xf;
		int frameRate = frameInfo >> 4;

		int loopLength;

		// Behaviour bit 1 with more than two frames plays back and forth: 4 frames give a loop of
		// 6, shown as 0, 1, 2, 3, 2, 1.
		if ((behavior & 1) != 0 && frameCount > 2)
			loopLength = (frameCount - 1) << 1;
		else
			loopLength = frameCount;

		int frame;

		// With bit 4 clear the loop is timed by frameCounter. With it set it follows the beat
		// phase, restarting each beat and holding frame 0 once past the loop's end.
		if ((behavior & 4) == 0)
			frame = (frameCounter / frameRate) % loopLength;
		else
		{
			if ((frame = beatPhase / frameRate) >= loopLength)
				frame = 0;
		}

		int newFlags;

		// With bit 2 clear the animation runs once: when it wraps back to 0 after leaving it,
		// 0x100 stops it on the frame it holds, or on frame 0 for a back-and-forth loop.
		if ((behavior & 2) == 0 && frame == 0 && (flagsWord & 0x1e00) != 0)
		{
			newFlags = flagsWord | 0x100;

			if ((behavior & 1) != 0)
				newFlags &= ~0x1e00;
		}
		else
		{
			int cleared = flagsWord & ~0x1e00;

			if (frame < frameCount)
				newFlags = cleared | (frame << 9);
			else
				newFlags = cleared | ((loopLength - frame) << 9);
		}

		objects[cursor + 0] = newFlags;
	}

	private static final void animateObjects()
	{
		for (int obj = objectStart; obj < objectEnd; obj += 3)
		{
			int flags;

			if (((flags = objects[obj + 0]) & 0x80000000) != 0)
				continue;

			int row;
			if (beatPhase == 0)
			{
				// On a beat's first frame the movement type edits the packed word directly: 8192
				// is one column, 65536 one row, and the low nibble counts steps. Type 16 swings
				// one column right and back, type 32 one row down and back, and type 48 moves down
				// a row each beat.
				switch (flags & 0xf0)
				{
					case 16:
						if ((flags & 0xf) != 0)
							flags -= 8193;
						else
							flags += 8193;
						break;

					case 32:
						if ((flags & 0xf) != 0)
							flags -= 65537;
						else
							flags += 65537;
						break;

					case 48:
						flags += 65536;
						break;

					// Type 64 zigzags down: step 0 adds 65536 + 8192 + 1 (down, right, step 1),
					// and step 1 adds 65536 - 8192 - 1 (down, left, step 0).
					case 64:
						if ((flags & 0xf) != 0)
							flags += 57343;
						else
							flags += 73729;
						break;

					// Type 80 circles in four steps, down-right, down-left, up-left, up-right; the
					// last subtracts 3 to bring the step back to 0.
					case 80:
						switch (flags & 0xf)
						{
							case 0:
								flags += 73729;
								break;

							case 1:
								flags += 57345;
								break;

							case 2:
								flags -= 73727;
								break;

							default:
								flags -= 57347;
								break;
						}
						break;
				}

				row = (flags & 0x3ff0000) >> 16;

				// A type A object turns into type B once playerRowTarget minus its row is 2 or
				// less.
				if ((flags & 0x7c000000) == trackTypeMaskA && playerRowTarget - row <= 2)
					flags = (flags & 0x83ffffff) | trackTypeMaskB;

				objects[obj] = flags;
			}
			else
				row = (flags & 0x3ff0000) >> 16;

			int targetX = (((flags & 0xe000) >> 13) << 13) + 6144;
			int curX;

			// The drawn position slides 1024 units, 4 pixels, a frame toward the cell and snaps
			// within that.
			if ((curX = objects[obj + 1]) + 1024 < targetX)
				curX += 1024;
			else if (curX - 1024 > targetX)
				curX -= 1024;
			else
				curX = targetX;

			objects[obj + 1] = curX;

			int targetY = (row << 13) + 2048;
			int curY;

			if ((curY = objects[obj + 2]) + 1024 < targetY)
				curY += 1024;
			else if (curY - 1024 > targetY)
				curY -= 1024;
			else
				curY = targetY;

			objects[obj + 2] = curY;

			updateObjectFrame(obj);
		}
	}

	private static final void drawObject(int cursor)
	{
		int flagsWord;

		if (((flagsWord = objects[cursor + 0]) & 0x80000000) != 0)
			return;

		drawSprite(8, (trackData[((flagsWord & 0x7c000000) >> 26) * 3 + 0] & 0xff) + ((flagsWord & 0x1e00) >> 9), objects[cursor + 1] >> 8, (objects[cursor + 2] >> 8) - scrollPixelY);
	}

	private static final void unloadForeground()
	{
		unloadSprites(8);

		trackData = null;

		objects = null;
	}

	private static final void initPlayer()
	{
		beatStreak = 0;
		pointsDoubled = false;
		inputUnlocked = true;
		invulnerableFrames = 0;

		loadSprites(5);
		playerJumping = false;
		animStep = 0;
		playerPose = 3;
		playerColumn = 2;
		// Worked example: 200 tile rows give row 97 and y = 97 * 32 + 8 = 3112 pixels, 168 pixels
		// down a view that starts at 2944. Column 2 gives x 88, the screen centre.
		playerRowTarget = (backgroundRows >> 1) - 1 - 2;
		playerX = (playerColumn << 13) + 6144;
		playerY = (playerRowTarget << 13) + 2048;
	}

	private static final void movePlayer()
	{
		// On frame windowAfterBeat of each beat the player climbs one row for 10 points and the
		// pose animation restarts. It then advances one pose every 2 frames back to resting pose
		// 3, which also ends playerJumping.
		if (beatPhase == windowAfterBeat)
		{
			playerPose = 0;

			playerRowTarget--;

			addScore(10);
		}
		else if (playerPose != 3)
		{
			animStep++;

			if (animStep == 2)
			{
				animStep = 0;

				if (++playerPose == 3)
				{
					playerPose = 3;
					playerJumping = false;
				}
			}
		}

		int targetY = (playerRowTarget << 13) + 2048;
		int targetX;

		// 1365 is about a sixth of a 32-pixel row, so a climb takes about six frames. Sideways
		// steps happen only on frames that still climb; once y snaps, x waits for the next climb.
		if (playerY - 1365 >= targetY)
		{
			playerY -= 1365;

			targetX = (playerColumn << 13) + 6144;

			if (playerX + 1365 < targetX)
			{
				int tileX = (playerX + 1365) >> 12;
				int tileY = playerY >> 12;

				// A step beyond the 11 tile columns, or onto a tile value of backgroundMaxHeight
				// or more while not invulnerable, is refused by moving playerColumn back.
				if (tileX >= 11 || tileY < 0 || invulnerableFrames <= 0 && (tileHeights[tileX + (tileY * 11)] & 0xff) >= backgroundMaxHeight)
					playerColumn--;
				else
					playerX += 1365;
			}
			else if (playerX - 1365 > targetX)
			{
				int tileX = (playerX - 1365) >> 12;
				int tileY = playerY >> 12;

				if (tileX < 0 || tileY < 0 || invulnerableFrames <= 0 && (tileHeights[tileX + (tileY * 11)] & 0xff) >= backgroundMaxHeight)
					playerColumn++;
				else
					playerX -= 1365;
			}
			else
				playerX = targetX;
		}
		else
			playerY = targetY;
	}

	private static final void drawPlayer()
	{
		int spriteFrame;

		// While invulnerable, odd frames show hit frame 4 for the first beatPeriod frames, then
		// skip the player, which makes it blink.
		if (awaitingInput && (invulnerableFrames & 1) != 0)
		{
			if (invulnerableFrames < 48 - beatPeriod)
				return;

			spriteFrame = 4;
		}
		else
		{
			spriteFrame = playerPose;

			if (playerJumping)
				drawSprite(5, 5, playerX >> 8, (playerY >> 8) - scrollPixelY);
		}

		drawSprite(5, spriteFrame, playerX >> 8, (playerY >> 8) - scrollPixelY);
	}

	private static final void drawGameHud()
	{
		int spriteFrame;
		int yOffset;

		if (inputUnlocked)
		{
			// The beat light blinks while input is open. After a miss frame 0 shows instead,
			// shaking 2 pixels every other frame outside pause.
			spriteFrame = 2 - beatFlash;
			yOffset = 0;
		}
		else if (currentState != 7)
		{
			spriteFrame = 0;
			yOffset = -(frameCounter & 1) << 1;
		}
		else
		{
			spriteFrame = 0;
			yOffset = 0;
		}

		int i;

		i = 6;

		// Six strips 32 pixels apart, at x 8 to 168.
		while (i-- > 0)
			drawSprite(4, spriteFrame, 8 + (i << 5), yOffset);

		drawText(83, 5, 12, 176, Graphics.VCENTER | Graphics.LEFT, false);
		drawNumber(pointsAccum, 5, 29, Graphics.VCENTER | Graphics.LEFT, false);

		if (beatFlash != 0)
			drawSprite(4, 4, 171, 25);

		drawSprite(4, 3, 171, 25);

		// Shrinks the health bar frame (frame 5 width and reference x).
		short barWidth = (short)(48 * (6 - combo) / 6);

		// Worked example: combo 3 gives 48 * 3 / 6 = 24, and combo 6 gives 0. Shorts 37 and 40 are
		// frame 5's width and reference x, so the frame extends leftward from x 169 as combo
		// falls.
		spriteData[4][37] = barWidth;
		spriteData[4][40] = (short)(barWidth + 2);

		drawSprite(4, 5, 171, 25);
		drawSprite(4, 6 + beatFlash, 145, 12);
		drawNumber(lives, 165, 12, Graphics.VCENTER | Graphics.HCENTER, false);

		// beatStreak counts on-beat hits. Once it reaches 5 and more than half a beat has passed
		// since the last press, pointsDoubled is set. addScore then doubles points until a miss or
		// damage clears it.
		if (!pointsDoubled && (beatStreak < 5 || frameCounter - lastJumpFrame <= (beatPeriod >> 1)))
		{
			int iconX = 60;

			// Five streak icons 14 pixels apart from x 60, one lit for each on-beat hit.
			for (int index = 0; index < 5; index++)
			{
				if (index >= beatStreak)
					drawSprite(4, 8 + beatFlash, iconX, 207);
				else
					drawSprite(4, 10 + beatFlash, iconX, 207);

				iconX += 14;
			}
		}
		else
		{
			pointsDoubled = true;

			int iconX = 88;

			if (currentState != 7)
				iconX = 88 + (frameCounter & 1);

			drawSprite(4, 12 + beatFlash, iconX, 207);
		}

		drawSprite(4, 14 + beatFlash, 176, 220);

		drawPopups();
	}

	private static final void unloadPlayer()
	{
		unloadSprites(5);
	}

	private static final void loadGameHud()
	{
		loadSprites(4);
	}

	private static final void unloadGameHud()
	{
		unloadSprites(4);
	}

	private static final void resetEffects()
	{
		effectTimer = 4;
		effectHead = -1;
	}

	private static final void startEffect(int x, int y)
	{
		effectTimer = 0;
		effectX = x;
		effectY = y;
	}

	private static final void advanceEffect()
	{
		if (effectTimer < 4)
			effectTimer++;
	}

	private static final void drawEffect()
	{
		if (effectTimer < 4)
			drawSprite(5, effectTimer + 6, effectX, effectY);
	}

	// Ring buffer of four popups (step, x, y).
	private static final void queuePopup(int x, int y)
	{
		// effectHead -1 means empty, and a full queue overwrites its oldest entry by moving the
		// tail. (165, 12) is where the life count is drawn.
		if (effectHead == -1)
			effectHead = effectTail;
		else if (effectHead == effectTail)
			effectTail = (effectTail + 1) & 3;

		int slot = effectHead * 3;

		effectQueue[slot + 0] = 0;
		effectQueue[slot + 1] = (short)x;
		effectQueue[slot + 2] = (short)y;

		effectHead = (effectHead + 1) & 3;
	}

	private static final void drawPopups()
	{
		if (effectHead == -1)
			return;

		int tail = effectTail;

		do
		{
			int slot = tail * 3;

			tail = (tail + 1) & 3;

			short kind;

			// Each popup shows for seven frames: sprites 10 to 13, then 12 down to 10.
			if ((kind = effectQueue[slot + 0]) < 7)
			{
				int spriteIndex;

				if (kind < 4)
					spriteIndex = 10 + kind;
				else
					spriteIndex = 16 - kind;

				drawSprite(5, spriteIndex, effectQueue[slot + 1], effectQueue[slot + 2]);

				effectQueue[slot + 0] = (short)(kind + 1);
			}
			else
			{
				// A finished entry advances the tail; when nothing follows it, the queue becomes
				// empty.
				if (tail == effectHead)
				{
					effectHead = -1;

					return;
				}
				else
					effectTail = tail;
			}
		}
		while (tail != effectHead);
	}

	private static final void initLogo()
	{
		loadSprites(0);

		stateStep = 0;
	}

	private static final void updateLogo()
	{
		screenGraphics.setColor(0xffffff);
		screenGraphics.fillRect(0, 0, 176, 220);

		int spriteIndex;

		if (stateStep < 8)
		{
			// Each channel goes from 255 toward flashColors over 8 frames; at step 4 a channel is
			// 255 - (255 - c) * 4 / 8, halfway.
			int r = 0xff - ((0xff - (flashColors[0] & 0xff)) * stateStep >> 3);
			int g = 0xff - ((0xff - (flashColors[1] & 0xff)) * stateStep >> 3);
			int b = 0xff - ((0xff - (flashColors[2] & 0xff)) * stateStep >> 3);

			screenGraphics.setColor((r << 16) | (g << 8) | b);
			screenGraphics.fillRect(42, 99, 100, 21);

			spriteIndex = 0;
		}
		else
			spriteIndex = 1 + beatFlash;

		drawSprite(0, spriteIndex, 92, 110);

		// The logo lasts 57 frames, about 3.5 seconds at 62 ms, before the intro menu.
		if (++stateStep > 56)
			setNextState(1);
	}

	private static final void unloadLogo()
	{
		unloadSprites(0);
	}

	private static final void initIntro()
	{
		// Settings load first, because initMenu reads savedStage and playerSettings[2], and
		// loadText reads playerSettings[2].
		loadSettings();

		// The back buffer must exist before drawBackdrop paints into it.
		backBufferImage = Image.createImage(176, 240);

		backBufferGraphics = backBufferImage.getGraphics();

		loadHud();

		drawBackdrop();

		initMenu();

		loadText();

		loadMusic(0, 'n');
	}

	private static final void updateIntro()
	{
		byte previousLanguage = playerSettings[2];

		drawBackground();

		boolean moved = updateMenu();

		drawFrame();

		if (moved)
		{
			drawSelector();

			drawPanel();
		}

		// A changed playerSettings[2] reloads the strings at once, so the next frame draws with
		// the new file.
		if (previousLanguage != playerSettings[2])
			loadText();
	}

	private static final void initTitle()
	{
		loadMusic(0, 'n');

		playSound(0, -1);
	}

	private static final void updateTitle()
	{
		drawBackground();

		drawFrame();

		drawHud();

		drawText(63, 88, 134, 176, Graphics.HCENTER | Graphics.TOP, false);

		drawText(1, 88, 214, 152, Graphics.HCENTER | Graphics.BOTTOM, true);

		if (pressedKeys != 0)
			setNextState(3);
	}

	private static final void initMainMenu()
	{
		// Coming back from the text page, the menu, its sprites and its music are still in place.
		if (previousState == 4)
			return;

		drawBackdrop();

		initMenu();

		if (currentSoundIndex() < 0)
		{
			loadMusic(0, 'n');

			playSound(0, -1);
		}
	}

	private static final void updateMainMenu()
	{
		drawBackground();

		boolean moved;

		// Menu input waits until the camera has settled.
		if (cameraY != targetCameraY)
			moved = false;
		else
		{
			byte oldLanguage = playerSettings[2];
			byte oldSound = playerSettings[0];
			byte oldVibrate = playerSettings[1];

			moved = updateMenu();

			if (oldLanguage != playerSettings[2])
				loadText();

			// Turning music on reloads and starts slot 0; turning it off stops it.
			if (oldSound != 0 && playerSettings[0] == 0)
			{
				loadMusic(0, 'n');

				playSound(0, -1);
			}
			else if (oldSound == 0 && playerSettings[0] != 0)
				stopSound();

			// Vibrates once as feedback when vibration is switched on.
			if (oldVibrate != 0 && playerSettings[1] == 0)
				GameMIDlet.s_oDisplay.vibrate(250);
		}

		drawFrame();
		if (moved)
		{
			drawSelector();

			drawPanel();
		}

		drawHud();

		fadeOut();
	}

	private static final void unloadMenu()
	{
		// Going to the text page keeps the menu sprites and music; initMainMenu skips its setup on
		// the way back.
		if (nextState == 4)
			return;

		unloadMenuSprites();

		releasePlayer(0);
	}

	private static final void initTextPage()
	{
		stateStep = 0;

		int rowCount;

		// playerSettings[6] selects the page: 1 is text 34; 2 the about text built from app
		// properties; 3 the notice shown after resetSettings; 4 and 5 the pages tied to demoUrl
		// and upSellUrl; any other value the high-score table.
		switch (playerSettings[6])
		{
			case 1:
				titleText = stringTable[33];

				pageLines = buildWrappedLinesById(34, 156, 7);
				rowCount = 7;

				break;

			case 2:
			{
				titleText = stringTable[20];

				String version;
				byte[] about;

				about = prependText(56, encodeString(midlet.getAppProperty("MIDlet-Version")), (byte)-1);

				if ((version = midlet.getAppProperty("MIDlet-Build")) != null)
					about = concatBytes(appendText(about, 0, (byte)-1), encodeString(version), (byte)-1);

				// The about text is MIDlet-Name, a line break, text 56 with MIDlet-Version, then
				// text 0 and MIDlet-Build when present, another break, and text 21.
				pageLines = buildWrappedLines(appendText(concatBytes(encodeString(midlet.getAppProperty("MIDlet-Name")), about, (byte)-3), 21, (byte)-3), 156, 7);
				rowCount = 7;
				break;
			}

			case 3:
				resetSettings();

				titleText = stringTable[29];
				pageLines = buildWrappedLinesById(28, 156, 7);
				rowCount = lineCount(pageLines, 0);
				// Pops one menu page, so the menu reopens on the parent page.
				menuPage = menuStack & 0xf;
				menuStack >>>= 4;
				break;

			case 4:
				if (demoUrl != null)
				{
					unloadMenuSprites();
					releasePlayer(0);

					try
					{
						midlet.platformRequest(demoUrl);
					}
					catch (Throwable exception)
					{
						System.err.println("Exception in GameCanvas.initTextPage: " + exception);
					}

					// Setting both states to 12 leaves updateState nothing to switch to or update
					// after exitApp.
					currentState = 12;
					nextState = 12;

					exitApp();

					return;
				}
				titleText = stringTable[12];
				pageLines = buildWrappedLinesById(13, 156, 7);
				rowCount = lineCount(pageLines, 0);
				break;

			case 5:
				if (upSellUrl != null)
				{
					unloadMenuSprites();
					releasePlayer(0);

					try
					{
						midlet.platformRequest(upSellUrl);
					}
					catch (Throwable exception)
					{
						System.err.println("Exception in GameCanvas.initTextPage: " + exception);
					}

					currentState = 12;
					nextState = 12;

					exitApp();

					return;
				}
				titleText = stringTable[10];
				pageLines = buildWrappedLinesById(11, 156, 7);
				rowCount = lineCount(pageLines, 0);
				break;

			default:
				rowCount = 5;

				// stateStep -1 shows the run table; in start mode 5 the table starts at stage 0
				// and pages through stages 0 to 9.
				if (playerSettings[5] != 5)
					stateStep = -1;

				break;
		}

		startPanel(rowCount, 103, 136, true);

		awaitingInput = false;
	}

	private static final void updateTextPage()
	{
		drawBackground();

		if (pageLines == null)
		{
			// The run table has no arrows; the stage tables show them on both sides.
			boolean hasValue = playerSettings[5] == 5;

			int rowY = drawDialogIndexed(32, null, hasValue, hasValue);

			int groupFrame;

			if (hasValue)
				groupFrame = 40 + stateStep;
			else
				groupFrame = 14;

			drawSprite(3, 0, 20, rowY + 24);
			drawSprite(3, groupFrame, 20, rowY + 24);

			for (int index = 0; index < 3; index++)
			{
				drawText(25 + index, 50, rowY, 176, Graphics.VCENTER | Graphics.LEFT, true);
				// Three rows, one per difficulty, 24 pixels apart.
				drawNumber(getStat(stateStep, index), 166, rowY, Graphics.VCENTER | Graphics.RIGHT, true);

				rowY += 24;
			}
		}
		else
		{
			byte[] rowText;

			// The page counter shows only for text with more than one page.
			if (pageLines[0] == 0)
				rowText = null;
			else
				rowText = numberTextPair(stateStep + 1, pageLines[0] + 1, (byte)120);

			int listY = drawDialog(titleText, rowText, stateStep != 0, stateStep < pageLines[0]) - 6;

			drawWrappedLines(pageLines, 10, listY, stateStep, Graphics.TOP | Graphics.LEFT);
		}

		screenGraphics.setClip(0, 0, 176, 220);

		drawFrame();
		drawHud();

		if (awaitingInput)
		{
			// The back key closes the dialog, and the main menu follows.
			if (animateDialogClose())
				setNextState(3);
		}
		else if (animateDialogOpen())
		{
			drawSprite(3, 26 + beatFlash, 166, 210);

			if ((pressedKeys & 0x140) != 0)
				awaitingInput = true;
			else if (pageLines != null)
			{
				if ((pressedKeys & 0x112404) != 0)
				{
					if (stateStep > 0)
						stateStep--;
				}
				else if ((pressedKeys & 0xc9008) != 0)
				{
					if (stateStep < pageLines[0])
						stateStep++;
				}
			}
			else if (playerSettings[5] == 5)
			{
				if ((pressedKeys & 0x112404) != 0)
				{
					// Stage tables wrap from 0 to 9 and back.
					if (stateStep == 0)
						stateStep = 10;

					stateStep--;
				}
				else if ((pressedKeys & 0xc9008) != 0)
				{
					stateStep++;

					if (stateStep == 10)
						stateStep = 0;
				}
			}
		}
	}

	private static final void unloadTextPage()
	{
		titleText = null;
		pageLines = null;
	}

	private static final void initStage()
	{
		System.gc();

		// playerSettings[5] picks the start. 0 is a new run from stage 0 that clears the saved
		// run, 1 resumes the saved run, 3 adds a caption, 5 plays the chosen stage alone, and 6
		// plays stage 0 with playerSettings[3] at 0. savedDifficulty holds playerSettings[3].
		switch (playerSettings[5])
		{
			case 0:
				playerSettings[4] = 0;
				lives = startingLives[playerSettings[3]];
				totalScore = 0;
				savedStage = 15;
				saveSettings();
				break;

			case 1:
				playerSettings[4] = (byte)savedStage;
				playerSettings[3] = (byte)savedDifficulty;
				lives = savedLives;
				totalScore = savedScore;
				break;

			case 3:
				titleText = numberText(86, playerSettings[4] + 1, (byte)-1);
				titleText = appendText(titleText, 87, (byte)-1);
				break;

			case 5:
				lives = startingLives[playerSettings[3]];
				totalScore = 0;
				break;

			case 6:
				playerSettings[4] = 0;
				playerSettings[3] = 0;

				lives = startingLives[0];
				totalScore = 0;
				break;
		}

		loadSprites(6);

		stateStep = 0;

		introDeadline = System.currentTimeMillis() + 2500L;
		// hideNotify clears this flag. If it is false when the intro ends, the game opens in
		// pause.
		awaitingInput = true;
	}

	private static final void updateStage()
	{
		System.gc();

		screenGraphics.setColor(0x88CCFF);
		screenGraphics.fillRect(0, 40, 176, 140);

		int length = menuPositions.length;

		while (length != 0)
		{
			int y = menuPositions[--length];
			int x = menuPositions[--length];

			// Pairs read from the end: the pairs starting at index 4 and 0 draw frame 9, and the
			// pair at index 2 draws frames 10 and 11.
			if ((length & 2) == 0)
				drawSprite(6, 9, x, y);
			else
			{
				drawSprite(6, 10, x, y);
				drawSprite(6, 11, x, y);
			}
		}

		for (int x = 0; x < 176; x += 16)
			drawSprite(6, 8, x, 180);

		for (int i = 0; i < 8; i++)
			drawSprite(6, i, 88, 90);

		drawTextBytes(numberText(53, playerSettings[4] + 1, (byte)-1), 88, 102, 120, Graphics.VCENTER | Graphics.HCENTER, true);

		screenGraphics.setColor(0);

		screenGraphics.fillRect(0, 0, 176, 40);
		screenGraphics.fillRect(0, 180, 176, 40);

		drawText(71 + playerSettings[4], 88, 20, 176, Graphics.VCENTER | Graphics.HCENTER, false);

		if (titleText != null)
			drawTextBytes(titleText, 88, 200, 176, Graphics.VCENTER | Graphics.HCENTER, true);

		// Step 0 fades out, 1 loads the stage in one frame, 2 waits for introDeadline, and 3 fades
		// in and switches state.
		switch (stateStep)
		{
			case 0:
				if (fadeOut())
					stateStep++;
				break;

			case 1:
				initGame();

				System.gc();

				stateStep++;
				break;

			case 2:
				if (System.currentTimeMillis() >= introDeadline)
					stateStep++;

				break;

			default:
				if (fadeIn())
				{
					if (awaitingInput)
						setNextState(6);
					else
					{
						// Clearing the fade keeps the pause screen from being drawn black.
						menuTransition = 0;

						setNextState(7);
					}
				}
				break;
		}
	}

	private static final void unloadStage()
	{
		unloadSprites(6);

		titleText = null;

		// A new stage's countdown ends on beat phase 0.
		stageResumePhase = 0;
	}

	private static final void initPlay()
	{
		setTempo(60);

		// The countdown starts at 4 and drops one step at the end of each beat.
		stateStep = 4;

		awaitingInput = false;

		loadMusic(0, (char)('0' + playerSettings[4]));

		playSound(0, -1);

		if (playerSettings[4] == 0)
		{
			hintLines = buildWrappedLinesById(85, 144, 100);

			hintTimer = 0;
		}
	}

	private static final void updateGame()
	{
		// At step 1 the game waits for stageResumePhase, so a resumed game restarts at the beat
		// position where it was left.
		if (stateStep == 1 && beatPhase == stageResumePhase)
			awaitingInput = true;

		if (awaitingInput)
		{
			updateJumpInput();

			scrollBackground();

			cullObjects();

			animateObjects();

			movePlayer();

			advanceEffect();

			updatePlayer();

			sortObjects();
		}

		drawObjects();

		drawGameHud();

		drawHint();

		// Start countdown.
		if (stateStep > 0)
		{
			int countdownFrame;

			// Steps 4, 3 and 2 show frames 42, 41 and 40, and step 1 shows frame 50.
			if (stateStep == 1)
				countdownFrame = 50;
			else
				countdownFrame = 38 + stateStep;

			drawSprite(3, countdownFrame, 88, 110);

			if (beatCountdown == 0)
				stateStep--;
		}
		fadeOut();

		// Keys -7 or -11 open the pause menu.
		if ((pressedKeys & 0x140) != 0)
			setNextState(7);

		// Debug keys: '*' ends the stage, '#' empties lives and combo, and holding 0 climbs a row
		// each frame while staying invulnerable.
		if (debugMode)
		{
			if ((pressedKeys & 0x100000) != 0)
				setNextState(8);
			else if ((pressedKeys & 0x80000) != 0)
			{
				lives = 0;
				combo = 0;
			}
			else if (awaitingInput && (keyState & 0x200) != 0)
			{
				scrollRow--;

				playerRowTarget--;

				invulnerableFrames = 48;

				playerY -= 8192;
			}
		}
	}

	private static final void unloadGame()
	{
		stopSound();

		// Only a running game records its beat phase; leaving during the countdown keeps the
		// previous value.
		if (awaitingInput)
			stageResumePhase = beatPhase;

		// Resets the beat clock for the screens that follow.
		setTempo(60);

		hintLines = null;
	}

	private static final void initPause()
	{
		initMenu();
	}

	private static final void updatePause()
	{
		drawObjects();

		drawGameHud();

		drawFade(0);

		if (updateMenu())
		{
			drawSelector();

			drawPanel();
		}
	}

	private static final void unloadPause()
	{
		// Resuming keeps the stage loaded; any other exit tears it down.
		if (nextState != 6)
			exitGame(false);
	}

	// stageCounts: [0..2] track entry, [3..5] total, [6..8] collected, [9..11] counted so far.
	private static final void initResults()
	{
		for (int i = 0; i < 3; i++)
		{
			stageCounts[i + 0 * 3] = -1;
			stageCounts[i + 1 * 3] = 0;
			stageCounts[i + 2 * 3] = 0;
			stageCounts[i + 3 * 3] = 0;
		}

		// Counts the whole object list, not just the window. The slots hold kinds 32, 64 and 96,
		// and a slot stays -1 if the stage has none of that kind.
		int length = objects.length;

		while (length != 0)
		{
			length -= 3;

			int flags;

			int trackBase = (((flags = objects[length + 0]) & 0x7c000000) >> 26) * 3;
			int kindBits;

			int slot;

			if ((kindBits = trackData[trackBase + 2] & 0xe0) == 32)
				slot = 0;
			else if (kindBits == 64)
				slot = 1;
			else if (kindBits == 96)
				slot = 2;
			else
				continue;

			stageCounts[slot + 0] = (byte)trackBase;
			stageCounts[slot + 3]++;

			if ((flags & 0x80000000) != 0)
				stageCounts[slot + 6]++;
		}

		startPanel(7, 110, 110, false);

		// Start mode 6 skips the save step.
		if (playerSettings[5] != 6)
			stateStep = 0;
		else
			stateStep = 2;

		loadMusic(1, 'm');

		playSound(1, 1);
	}

	private static final void updateResults()
	{
		drawObjects();

		drawFade(0);

		// Holding beatFlash at 0 keeps the text still until the save step is done.
		if (stateStep < 2)
			beatFlash = 0;

		int rowY = drawDialogIndexed(64, numberText(84, totalScore, (byte)-1), false, false);

		// moving is true once the dialog is fully open, and each use below clears it, so one
		// change happens per frame: a count step, a score chunk or the step logic.
		boolean moving = animateDialogOpen();

		int rowsDone = 0;

		int row = 0;

		while (row < 3)
		{
			byte kind;

			if ((kind = stageCounts[row + 0]) != -1)
			{
				int spriteId = trackData[kind + 0] & 0xff;

				byte shown = stageCounts[row + 3];

				byte target;

				byte[] rowText;

				if ((target = stageCounts[row + 9]) == shown)
				{
					rowText = stringTable[82];
					rowsDone++;
				}
				else
				{
					rowText = numberTextPair(target, shown, (byte)120);

					// Each row counts up by one per frame toward the collected number; a row whose
					// count reaches the total shows text 82.
					if (moving && target < stageCounts[row + 6])
					{
						byte next = (byte)(target + 1);

						stageCounts[row + 9] = next;

						moving = false;

						if (next == shown)
						{
							queuePopup(113, rowY);

							// Completing a row while two rows before it are already complete gives
							// 5000 points in mode 5, and otherwise a life, up to 9.
							if (rowsDone == 2)
							{
								if (playerSettings[5] == 5)
								{
									totalScore += 5000;
									queuePopup(113, rowY + 24);
								}
								else if (lives < 9)
								{
									lives++;

									queuePopup(165, rowY + 24);
								}
							}
						}
					}
				}

				drawSprite(8, spriteId, 63, rowY);

				drawTextBytes(rowText, 113, rowY, 88, Graphics.VCENTER | Graphics.HCENTER, true);
			}

			row++;

			rowY += 24;
		}

		drawTextBytes(numberText(83, pointsAccum, (byte)-1), 5, rowY, 176, Graphics.VCENTER | Graphics.LEFT, true);

		if (playerSettings[5] != 5)
		{
			drawSprite(4, 6, 145, rowY);
			drawNumber(lives, 165, rowY, Graphics.VCENTER | Graphics.HCENTER, true);
		}
		else if (rowsDone == 3)
			drawText(9, 113, rowY, 176, Graphics.VCENTER | Graphics.HCENTER, true);

		// Transfers the stage points into the total a chunk at a time.
		if (moving && pointsAccum > 0)
		{
			moving = false;

			if (pointsAccum > 511)
			{
				totalScore += 511;
				pointsAccum -= 511;
			}
			else
			{
				totalScore += pointsAccum;
				pointsAccum = 0;
			}
		}

		screenGraphics.setClip(0, 0, 176, 220);

		drawPopups();

		if (!moving)
			return;

		if (stateStep == 0)
		{
			byte scoreGroup;

			// Mode 5 records the stage's own high score and saves no run. Other modes save the run
			// and pick the next mode: 2 for the next stage, 3 when it unlocks a new stage on
			// difficulty above 0, 4 after the tenth stage.
			if (playerSettings[5] == 5)
				scoreGroup = playerSettings[4];
			else
			{
				scoreGroup = -1;

				savedDifficulty = playerSettings[3];
				savedLives = lives;
				savedStage = playerSettings[4];
				savedScore = totalScore;

				if (++savedStage < 10)
				{
					playerSettings[4] = (byte)savedStage;

					if (savedDifficulty > 0 && savedStage >= getSettingNibble(32))
					{
						setSettingNibble(32, savedStage + 1);
						playerSettings[5] = 3;
					}
					else
						playerSettings[5] = 2;
				}
				else
					playerSettings[5] = 4;
			}

			if (totalScore > getStat(scoreGroup, playerSettings[3]))
			{
				setStat(scoreGroup, playerSettings[3], totalScore);

				titleText = joinTexts(81, 65, (byte)-3);
				stateStep = 1;

				return;
			}
			else
			{
				if (scoreGroup == -1)
				{
					titleText = stringTable[65];
					stateStep = 1;

					return;
				}
				else
				{
					stateStep = 2;

					return;
				}
			}
		}
		else if (stateStep == 1)
		{
			saveSettings();

			stateStep = 2;
		}

		if (titleText != null)
			drawTextBytes(titleText, 88, (220 + rowY + 18 + 20) >> 1, 176, Graphics.VCENTER | Graphics.HCENTER, true);

		if (stateStep == 2)
		{
			drawSprite(3, 24 + beatFlash, 10, 210);

			// Key -6 continues.
			if ((pressedKeys & 0x20) != 0)
				stateStep = 3;
			else
				return;
		}

		if (fadeIn())
		{
			// Mode 5 returns to the menu, 6 goes to the story as mode 7, 4 to the ending story,
			// and any other mode to the next stage intro.
			if (playerSettings[5] == 5)
				setNextState(3);
			else if (playerSettings[5] == 6)
			{
				playerSettings[5] = 7;
				setNextState(10);
			}
			else if (playerSettings[5] == 4)
				setNextState(10);
			else
				setNextState(5);
		}
	}

	private static final void unloadResults()
	{
		releasePlayer(1);

		// Continuing to the next stage keeps the player and HUD sprites.
		exitGame(nextState == 5);

		titleText = null;
	}

	private static final void initGameOver()
	{
		stateStep = 0;

		loadMusic(1, 'l');

		playSound(1, 1);
	}

	private static final void updateGameOver()
	{
		// Step 0 fades the frozen game to black, 1 brings up text 69, 2 waits for -6, and the last
		// step fades out and leaves.
		if (stateStep == 0)
		{
			drawObjects();

			drawGameHud();

			if (fadeIn())
				stateStep++;
		}
		else
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);

			drawText(69, 88, 110, 176, Graphics.VCENTER | Graphics.HCENTER, false);

			switch (stateStep)
			{
				case 1:
					if (fadeOut())
						stateStep++;
					break;

				case 2:
					drawSprite(3, 24 + beatFlash, 10, 210);

					if ((pressedKeys & 0x20) != 0)
						stateStep++;
					break;

				default:
					if (fadeIn())
					{
						if (playerSettings[5] != 6)
							setNextState(3);
						else
						{
							playerSettings[5] = 7;
							setNextState(10);
						}
					}
					break;
			}
		}
	}

	private static final void unloadGameOver()
	{
		releasePlayer(1);

		exitGame(false);
	}

	private static final void initStory()
	{
		int labelIndex;

		// Text by start mode: 0 is text 70 with no title; 4 is texts 67 and 68; 6 is texts 16 and
		// 15; others are text 17 with 13, or 14 when demoUrl is set.
		if (playerSettings[5] == 0)
			labelIndex = 70;
		else if (playerSettings[5] == 4)
		{
			titleText = stringTable[67];

			labelIndex = 68;
		}
		else if (playerSettings[5] == 6)
		{
			titleText = stringTable[16];

			labelIndex = 15;
		}
		else
		{
			titleText = stringTable[17];

			if (demoUrl == null)
				labelIndex = 13;
			else
				labelIndex = 14;
		}

		pageLines = buildWrappedLinesById(labelIndex, 156, 10);
		// Centres the title, the page and room for four more lines: a 3-line page gives (220 - 84)
		// / 2 = 68.
		storyY = (220 - (lineCount(pageLines, 0) + 4) * 12) >> 1;

		stateStep = 0;

		awaitingInput = true;
	}

	private static final void updateStory()
	{
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 220);

		if (titleText != null)
			drawTextBytes(titleText, 88, storyY, 156, Graphics.VCENTER | Graphics.HCENTER, false);

		// Page text starts 24 pixels below the title.
		drawWrappedLines(pageLines, 88, storyY + 24, stateStep, Graphics.HCENTER | Graphics.TOP);

		if (pageLines[0] != 0)
		{
			drawTextBytes(numberTextPair(stateStep + 1, pageLines[0] + 1, (byte)120), 88, 194, 176, Graphics.VCENTER | Graphics.HCENTER, true);

			if (stateStep > 0)
				drawSprite(3, 2 + (beatFlash << 1), 68, 194);

			if (stateStep < pageLines[0])
				drawSprite(3, 3 + (beatFlash << 1), 108, 194);
		}

		if (awaitingInput)
		{
			if (fadeOut())
			{
				// Keys -6 or -7 close the prompt. In the first prompt -6 sets mode 9, which exits
				// and opens demoUrl in unloadStory, while -7 returns to the menu. In the mode 9
				// prompt, -7 clears demoUrl first.
				if (demoUrl != null && playerSettings[5] > 6)
				{
					int labelY;
					int labelIndex;

					if (playerSettings[5] == 9)
					{
						labelY = 18;
						labelIndex = 49;

						if ((pressedKeys & 0x60) != 0)
						{
							awaitingInput = false;

							if ((pressedKeys & 0x40) != 0)
								demoUrl = null;
						}
					}
					else
					{
						labelY = 51;
						labelIndex = 44;

						if ((pressedKeys & 0x60) != 0)
						{
							awaitingInput = false;

							if ((pressedKeys & 0x20) != 0)
								playerSettings[5] = 9;
						}
					}

					drawSprite(3, 35, 16, 204);
					drawText(12, 4, 176, 82, Graphics.BOTTOM | Graphics.LEFT, true);

					drawSprite(3, labelY, 160, 204);
					drawText(labelIndex, 172, 176, 82, Graphics.BOTTOM | Graphics.RIGHT, true);
				}
				else
				{
					drawSprite(3, 24 + beatFlash, 10, 210);

					if ((pressedKeys & 0x20) != 0)
						awaitingInput = false;
				}

				if ((pressedKeys & 0x112404) != 0)
				{
					if (stateStep > 0)
						stateStep--;
				}
				else if ((pressedKeys & 0xc9008) != 0)
				{
					if (stateStep < pageLines[0])
						stateStep++;
				}
			}
		}
		else if (fadeIn())
		{
			// Mode 4 leads to the ending, 9 to exit, 7 and above to the menu, and others to the
			// stage intro.
			if (playerSettings[5] == 4)
				setNextState(11);
			else if (playerSettings[5] == 9)
				setNextState(12);
			else if (playerSettings[5] > 6)
				setNextState(3);
			else
				setNextState(5);
		}
	}

	private static final void unloadStory()
	{
		titleText = null;
		pageLines = null;

		if (demoUrl != null && playerSettings[5] == 9)
			try
			{
				midlet.platformRequest(demoUrl);
			}
			catch (Throwable exception)
			{
				System.err.println("Exception in GameCanvas.unloadStory: " + exception);
			}
	}

	private static final void initEndCredits()
	{
		try
		{
			endImage = Image.createImage("/o.png");
		}
		catch (IOException exception)
		{
			System.err.println("Exception in GameCanvas.initEndCredits: " + exception);
		}

		awaitingInput = true;
	}

	private static Image endImage;

	private static final void updateEndCredits()
	{
		// The image covers the screen; key -6 fades back to the menu.
		screenGraphics.drawImage(endImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		drawText(66, 88, 73, 176, Graphics.VCENTER | Graphics.HCENTER, false);

		if (awaitingInput)
		{
			if (fadeOut())
			{
				drawSprite(3, 24 + beatFlash, 10, 210);

				if ((pressedKeys & 0x20) != 0)
					awaitingInput = false;
			}
		}
		else if (fadeIn())
			setNextState(3);
	}

	private static final void unloadEndCredits()
	{
		endImage = null;
	}

	private static final void exitApp()
	{
		// Saves before dropping resources and telling the platform the MIDlet has finished.
		saveSettings();

		backBufferImage = null;
		backBufferGraphics = null;

		unloadPanel();
		unloadHud();
		unloadText();

		midlet.notifyDestroyed();
	}

	public final void paint(Graphics graphics)
	{
		screenGraphics = graphics;

		// The beat advances first so the state's update sees this frame's phase and flash.
		frameCounter++;

		updateBeat();
		updateState();

		// Queues run to follow this paint; run calls repaint, which chains the next frame.
		GameMIDlet.s_oDisplay.callSerially(this);

		graphics.setColor(255, 0, 0);
	}

	public final void showNotify()
	{
		// Title, main menu and text page restart the menu music when the app returns to the
		// foreground.
		if (currentState == 2 || currentState == 3 || currentState == 4)
		{
			loadMusic(0, 'n');
			playSound(0, -1);
		}
	}

	public final void hideNotify()
	{
		// Music stops; a running game switches to pause, and a stage intro will end in pause.
		stopSound();

		if (currentState == 6)
			setNextState(7);
		else if (currentState == 5)
			awaitingInput = false;
	}

	public final void run()
	{
		repaint();

		// Yields in a loop until 62 ms past the end of the previous wait.
		long deadline = lastFrameTime + 62L;

		do
		{
			Thread.yield();

			lastFrameTime = System.currentTimeMillis();
		}
		while (lastFrameTime < deadline);
	}

	static
	{
		sineTable = new short[]{0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256, 256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239, 237, 234, 231, 229, 226, 223, 220, 216, 213, 209, 206, 202, 198, 194, 190, 185, 181, 177, 172, 167, 162, 157, 152, 147, 142, 137, 132, 126, 121, 115, 109, 104, 98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6, 0, -6, -13, -19, -25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92, -98, -104, -109, -115, -121, -126, -132, -137, -142, -147, -152, -157, -162, -167, -172, -177, -181, -185, -190, -194, -198, -202, -206, -209, -213, -216, -220, -223, -226, -229, -231, -234, -237, -239, -241, -243, -245, -247, -248, -250, -251, -252, -253, -254, -255, -255, -256, -256, -256, -256, -256, -255, -255, -254, -253, -252, -251, -250, -248, -247, -245, -243, -241, -239, -237, -234, -231, -229, -226, -223, -220, -216, -213, -209, -206, -202, -198, -194, -190, -185, -181, -177, -172, -167, -162, -157, -152, -147, -142, -137, -132, -126, -121, -115, -109, -104, -98, -92, -86, -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13, -6};

		maxScrollY = min(240, 224);

		// Flags byte: 0x80 shows a panel, 0x60 is the action, 0x10 stores the parameter, and the
		// low nibble is the value count, target page or target state.
		settingsTable = new byte[]
		{
			55, 14, 86, 5,
			30, 15, 90, 85,
			47, 16, 66, 0,
			31, 17, 69, 0,
			49, 18, 65, 0,
			46, 39, 96, 0,
			62, 23, -84, 0,
			50, 12, 2, 0,
			57, 32, 2, 1,
			41, 31, 68, 0,
			29, 38, 67, 0,
			22, 21, 96, 0,
			62, 23, -76, 54,
			35, 7, 112, 2,
			36, 6, 112, 18,
			37, 8, 112, 34,
			40, 9, 112, 50,
			38, 10, 112, 66,
			39, 11, 112, 82,
			33, 37, 52, 22,
			20, 36, 52, 38,
			45, 19, -41, 5,
			23, 20, -75, 21,
			32, 22, 52, 6,
			25, 28, 58, 3,
			26, 29, 58, 19,
			27, 30, 58, 35,
			23, 15, 96, 0,
			44, 51, 73, 0,
			62, 23, -93, 0,
			54, 15, 37, 0,
			24, 28, 3, 3,
			53, 40, -127, 4,
			52, 12, 50, 0,
			51, 13, 50, 16,
			2, 7, 92, 2,
			3, 6, 92, 18,
			4, 8, 92, 34,
			7, 9, 92, 50,
			5, 10, 92, 66,
			6, 11, 92, 82,
			12, 35, 52, 70,
			19, 15, 58, 101,
			44, 51, 78, 0,
			62, 23, -70, -123,
			18, 18, 79, 0,
			62, 23, -70, -107,
			10, 34, 52, 86
		};

		// Layouts 16 to 19 are only reached when the constructor copies them over pages 0 and 8.
		menuLayouts = new byte[][]
		{
			{44, 0, 1, 2, 3, 4},
			{49, 5, 6},
			{47, 7, 8, 9, 10, 11},
			{29, 5, 12},
			{41, 13, 14, 15, 16, 17, 18},
			{31, 19, 20, 11},
			{55, 22, 21, 23, 11},
			{45, 24, 25, 26, 11},
			{48, 27, 7, 8, 28, 4},
			{44, 5, 29},
			{30, 32, 30, 23, 11, 31},
			{-1, 35, 36, 37, 38, 39, 40},
			{-1, 33, 34},
			{55, 21, 23, 11},
			{44, 5, 44},
			{18, 5, 46},
			{44, 41, 42, 2, 3, 4},
			{44, 0, 1, 47, 2, 3, 4},
			{44, 41, 42, 47, 2, 3, 4},
			{48, 27, 7, 8, 43, 45}
		};
	}
}
