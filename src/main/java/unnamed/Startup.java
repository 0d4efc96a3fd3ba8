package unnamed;

import cn.uc.application.app.WebClient;

/**
 * The startup sequence: builds the one AppContext and runs its start while LoadingScreen shows
 * progress. status -1 means the resource update is not to be run.
 */
public final class Startup implements Runnable {
   private static Startup current = null;
   private final WebClient client;
   public int status = 0;
   private boolean started = false;

   public Startup(WebClient client) {
      this.client = client;
      // init() uses the most recently constructed Startup.
      current = this;
   }

   /** Builds the canvas once, then starts the application on its own thread. */
   public static void init() {
      Startup s = current;
      if (s == null) {
         return;
      }
      // Guarded so a second init() returns at once and the canvas is built only once.
      synchronized (s) {
         if (s.started) {
            return;
         }
         s.started = true;
      }
      Settings.load();
      AppContext canvas = new AppContext(s.client);
      WebClient.setCanvas(canvas);
      canvas.initComponents();
      canvas.setupCanvas();
      canvas.relayoutAll();
      // startApplication runs on the new thread, so init() returns right after the first layout.
      new Thread(s).start();
   }

   public void run() {
      WebClient.canvas.startApplication(false, true);
   }
}
