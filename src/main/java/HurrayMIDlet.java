/*
 * Drives the MIDlet lifecycle around one shared GameCanvas: the first startApp creates it and
 * makes it current, later starts call its showNotify, and pauseApp calls hideNotify. Static exit
 * releases the game board before destruction, and openPortalAndExit passes a request to the
 * platform first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class HurrayMIDlet
extends MIDlet
{
	public static HurrayMIDlet instance = null;
	public static GameCanvas canvas = null;
	public boolean     firstStart = true;

	public HurrayMIDlet()
	{
		instance = this;
	}

	public final void startApp()
	{
		if( canvas == null )
			canvas = new GameCanvas();

		if (firstStart) 
			Display.getDisplay(this).setCurrent(canvas);
		else
			canvas.showNotify();

		firstStart = false;
	}

	public final void pauseApp()
	{
		canvas.hideNotify();
	}

	public final void destroyApp(boolean cond)
	{
	}

	public static void exit()
	{
		// The board is released before notifyDestroyed, and instance is null afterwards, so exit
		// works only once.
		GameCanvas.gameBoard.release();

		instance.destroyApp( true );
		instance.notifyDestroyed();
		instance = null;
	}

	public static void openPortalAndExit()
	{
		String url;

		try
		{
			url = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
			instance.platformRequest( url );
			GameCanvas.stopRequested = true;
			HurrayMIDlet.exit();
		}
		catch ( Exception error )
		{
			error.printStackTrace();
		}
	}

}
