/*
 * Creates the Game canvas, shows it and runs it on its own thread, keeping the MIDlet and canvas
 * in static fields for other classes. startApp resumes only if Game recorded a pause, and pauseApp
 * pauses the game before reporting the paused state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftA33D
  extends MIDlet
{
  public GloftA33D()
  {
    midlet = this;
    gameCanvas = new Game();
    Display.getDisplay(this).setCurrent(gameCanvas);
    new Thread(gameCanvas).start();
  }
  
  public final void startApp()
  {
    display = Display.getDisplay(this);
    display.setCurrent(gameCanvas);
    if (Game.wasPaused) {
       Game.resumeGame();
    }
  }
  
  public final void pauseApp()
  {
    Game.pauseGame();
    notifyPaused();
  }
  
  public final void destroyApp(boolean unconditional)
  {
    // The link is tried only while the canvas exists and the link is longer than two characters;
    // any exception is ignored so shutdown still completes.
    if (gameCanvas != null) {
      if ((UrlMenu.selectedUrl != null) && (UrlMenu.selectedUrl.length() > 2)) {
        try
        {
          // hand the chosen link over to the device's browser
          midlet.platformRequest(UrlMenu.selectedUrl);
        }
        catch (Exception localException) {}
      }
    }
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
    gameCanvas = null;
  }
  
  static GloftA33D midlet = null;
  static Game gameCanvas = null;
  static Display display = null;
}
