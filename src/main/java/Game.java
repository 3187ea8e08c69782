import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable {
    private static GameCanvas canvas;
   
    public Game() {
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    // The host's call returns at once; the loop runs on a thread of its own, one at a time.
    public void startApp() {
        new Thread(this).start();
    }

    public synchronized void run() {
        // A true result ends the MIDlet; on false it stays alive.
        if (canvas.runGameLoop())
            notifyDestroyed();
    }

    public void pauseApp() {
        canvas.stopGameLoop();
    }
 
    public void destroyApp(boolean unconditional) {
        canvas.requestStop();
    }
}
