import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start. It creates the GameScreen once, makes it current and drives it: every frameDelay
 * milliseconds one repaint, in which GameScreen.paint runs the game logic and draws the frame.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    /**
     * Milliseconds per tick; Actor slows it to 300 during the player's death animation.
     */
    static int frameDelay = 100;
    private static GameMIDlet instance;
    private static boolean running;
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            instance = this;
            screen = new GameScreen();
            running = true;
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        while (running) {
            screen.repaint();
            screen.serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Called from inside paint, so it only ends the loop and never waits for the loop thread.
     */
    static void exitGame() {
        running = false;
        instance.notifyDestroyed();
    }
}
