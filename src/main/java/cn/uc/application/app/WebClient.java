package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AppContext;
import unnamed.LoadingScreen;
import unnamed.Startup;

/**
 * The MIDlet that starts the browser: it shows the loading screen and hands the start to
 * Startup, which builds the one AppContext that the statics below point at.
 */
public final class WebClient extends MIDlet {
   public static WebClient midlet = null;
   public static AppContext canvas = null;
   public static AppContext appContext = null;
   public static AppContext context = null;
   public static AppContext screen = null;
   public static AppContext browserScreen = null;
   public static AppContext notifier = null;
   public static AppContext instance = null;
   public Display display = null;
   public boolean touchEnabled = true;
   public Startup startup = null;
   public LoadingScreen loadingScreen = null;
   public Displayable activeScreen = null;
   public boolean startupDone = false;

   /**
    * The first call shows the loading screen and starts the browser; a later call (after a pause)
    * shows the browser again.
    */
   public void startApp() {
      // The startup field is null only on the first call. A resume after pauseApp finds it set and
      // only puts the canvas back, and only once startupDone says the browser is built.
      if (this.startup == null) {
         // The midlet static is set before Startup runs because ZUCContentHandler reaches
         // platformRequest through it.
         midlet = this;
         this.display = Display.getDisplay(this);
         this.startup = new Startup(this);
         this.loadingScreen = new LoadingScreen(this, 0);
         this.display.setCurrent(this.loadingScreen);
         Startup.init();
      } else if (canvas != null && this.startupDone) {
         this.display.setCurrent(canvas);
      }
   }

   /** Sets the statics that reach the one AppContext. */
   public static void setCanvas(AppContext c) {
      // All seven statics always name the same AppContext; setting them here together keeps none
      // of them pointing at an older one.
      canvas = appContext = context = screen = browserScreen = notifier = instance = c;
   }

   public void pauseApp() {
      if (canvas != null) {
         canvas.pauseApp();
      }
   }

   public void destroyApp(boolean unconditional) {
      // Destroying the MIDlet only pauses the canvas, whether or not it is unconditional.
      this.pauseApp();
   }
}
