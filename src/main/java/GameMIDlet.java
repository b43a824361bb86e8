/*
 * Hosts the game: the constructor builds the canvas, and the first startApp shows it and runs it
 * on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	private static Thread gameThread;
	public static Display s_oDisplay;
	public static GameCanvas s_oGame;

	public GameMIDlet()
	{
		s_oGame = new GameCanvas(this);
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional)
	{
		gameThread = null;
	}

	public final void startApp()
	{
		// Null only before the first start or after destroyApp, so resuming from pause starts no
		// second thread.
		if(gameThread == null)
		{
			s_oDisplay = Display.getDisplay(this);
			s_oDisplay.setCurrent(s_oGame);
			gameThread = new Thread(s_oGame);
			gameThread.start();
		}
	}
}
