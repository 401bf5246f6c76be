import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: it holds the one GameScreen, which runs the whole game on its own thread. */
public class GameApp extends MIDlet {

    protected void startApp() {
        // startApp also runs on every resume. The screen is created and its thread started only
        // the first time, while instance is still null.
        if (GameScreen.instance == null) {
            new GameScreen(this);
            Display.getDisplay(this).setCurrent(GameScreen.instance);
            GameScreen.gameThread.start();
        } else {
            Display.getDisplay(this).setCurrent(GameScreen.instance);
        }
    }

    protected void pauseApp() {
        // hideNotify pauses the game.
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.shutDown();
    }

    /** The main menu's exit command. */
    public void exit() {
        GameScreen.shutDown();
        notifyDestroyed();
    }
}
