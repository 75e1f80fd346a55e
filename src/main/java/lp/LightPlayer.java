/*
 * Starts and resumes the player application. The constructor asks the media manager which content
 * types the "file" protocol supports and, if it reports none, sets the static useStream flag for
 * stream-based playback. The first start shows an about screen that leads to a new CanvasPlayer;
 * later starts restore the screen saved at pause. Incoming call, ring and notice events minimize
 * the application.
 */
package lp;

import com.zalvafen.Splash;
import com.vodafone.v10.midlet.ResidentMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;

public class LightPlayer extends ResidentMIDlet
{
    public Display display = null;
    private Displayable saveDisplayable = null;
    public static boolean useStream;
    public LightPlayer()
    {
        display = Display.getDisplay(this);
        String types[] = Manager.getSupportedContentTypes("file");
        if (types != null)
            for (int i=0; i<types.length; i++) System.out.println(types[i]);
        // A null or empty list both count as no support.
        if (types != null && types.length>0) useStream = false;
        else useStream = true;
    }

    public void startApp()
    {
        // saveDisplayable is set only by pauseApp, so it is null until the first pause.
        if (saveDisplayable == null)
        {
            showAbout(display, new CanvasPlayer(this), false);
        }
        else
        {
            display.setCurrent(saveDisplayable);
        }
    }

    public void pauseApp()
    {
        saveDisplayable = display.getCurrent();
    }

    public void destroyApp(boolean UncoditionalDestroyApp)
    {
        display.setCurrent(null);
    }

    public void quitApp()
    {
        destroyApp(false);
        notifyDestroyed();
    }


    public static void showAbout(Display _display, Displayable _current,
                                 boolean _canCancel)
    {
        Splash splash = new Splash(_display, _current);

        // The non-cancellable splash gets a fixed 2500; the cancellable one gets Integer.MAX_VALUE
        // instead.
        if (!_canCancel) splash.splashTime = 2500;
                  else splash.splashTime = Integer.MAX_VALUE;

        splash.canCancel       = _canCancel;
        splash.backgroundColor = 0x00FFFFFF;
        splash.textColor       = 0x000000FF;
        String header[] = {"Версия 2.0"};
        splash.textHeader      = header;
        String footer[] = {"Петров А.А.",
                           "Энск, 2005"};
        splash.textFooter = footer;
        splash.show();
    }

    public void received(int inboundcall) {
        minimizeApp();
    }

    public void ring() {
        minimizeApp();
    }

    public void notice(String notice) {
        minimizeApp();
    }

    public void hungup() {
    }

    public void ringStarted() {
    }

    public void ringStopped() {
    }

    public void minimizeApp(){
      // Saves the current screen before notifyPaused, so the next startApp restores it.
      pauseApp();
      notifyPaused();
    }
}
