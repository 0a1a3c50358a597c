/*
 * Builds the game canvas, starts it on its own thread and shows it at construction; exiting or
 * destroying the MIDlet calls GameCanvas.stopGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	public static GameCanvas gameCanvas;
	public static Thread gameThread;

	public GameMidlet() {
		gameCanvas = new GameCanvas(this);// 创建游戏场景
		gameThread = new Thread(gameCanvas);
		gameThread.start();
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	public final void startApp() {

	}

	public final void pauseApp() {

	}

	public final void destroyApp(boolean unconditional) {

		GameCanvas.stopGame();

	}

	public final void exit() {
		destroyApp(true);
		// The game is stopped through destroyApp before the platform is notified.
		notifyDestroyed();
	}

}
