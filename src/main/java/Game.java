import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
    private static GameCanvas canvas;
   
    public Game() {
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void startApp() {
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
