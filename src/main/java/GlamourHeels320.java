import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GlamourHeels320 extends MIDlet {
    private GlamourHeelsCanvas canvas;            // the one game canvas

    // the phone calls this at start and again after each pause
    public void startApp() {
        // The canvas is built only on the first start, so a start after a pause resumes the same
        // game instead of starting anew.
        if (canvas == null) {
            CanvasBinder.setDisplay(Display.getDisplay(this));
            canvas = new GlamourHeelsCanvas(this);
            canvas.startGame();
        }
    }

    // pause the game as an incoming call does
    public void pauseApp() {
        canvas.hideNotify();
    }

    // stop the game loop
    public void destroyApp(boolean unconditional) {
        canvas.stopGame();
    }

    // vibrate the phone for the given milliseconds
    public void vibra(int duration) {
        Display.getDisplay(this).vibrate(duration);
    }
}
