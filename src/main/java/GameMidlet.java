/*
 * The MIDlet the host starts: it creates the one DCRoller, shows it and starts its tick loop;
 * openUrl hands a url to the host, and destroyApp ends the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    private DCRoller core;

    public GameMidlet() {
        instance = this;
        Navigator.midlet = this;
    }

    protected void startApp() {
        if (core == null) {
            core = new DCRoller();
            Display.getDisplay(this).setCurrent(core);
            core.start();
        } else {
            Display.getDisplay(this).setCurrent(core);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (core != null) {
            core.stop();
        }
        notifyDestroyed();
    }

    public static void openUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
            // the host cannot open it
        }
    }
}
