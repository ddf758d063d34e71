import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: shows the puzzle canvas and starts its repaint thread.
 */
public final class PuzzleMIDlet extends MIDlet {

    protected void startApp() {
        PuzzleCanvas canvas = new PuzzleCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
