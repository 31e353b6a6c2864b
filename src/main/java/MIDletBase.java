import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. The first startApp makes the one GameCanvas (its constructor makes it
 * the current displayable), prepares it, preloads the sound effects and starts the game thread; a
 * startApp after pauseApp only shows the canvas again.
 */
public class MIDletBase extends MIDlet {
    public static GameCanvas canvas = null;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            canvas.initialize();
            // The five short effects, audioPaths[4] to [8]; loadAudioData does not read its arguments.
            MenuManager.loadAudioData(4, 5);
            canvas.startThread();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    // Public so that GameCanvas.exitGame can end the MIDlet.
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
