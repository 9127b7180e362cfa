import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// connects the game canvas to the Display of the running MIDlet
public final class CanvasBinder {
    private static Display display;               // the running MIDlet's Display

    // called by the MIDlet when it starts
    public static void setDisplay(Display d) {
        display = d;
    }

    // make the canvas the current screen
    public static void bind(Displayable canvas) {
        // display stays null until setDisplay runs, so calling bind earlier throws
        // NullPointerException.
        display.setCurrent(canvas);
    }
}
