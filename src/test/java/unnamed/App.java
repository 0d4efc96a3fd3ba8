package unnamed;

import cn.uc.application.app.WebClient;

import java.io.File;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator with no screen (its record stores in memory,
 * the phone's files under a temporary folder) beside the service stand-in, and waits for the start.
 */
final class App {
   static File root;
   /** Requests answered by serve's servers. */
   static volatile int served;

   static synchronized AppContext start() throws Exception {
      // A set canvas means the MIDlet already runs in this JVM, so later calls just return it;
      // synchronized stops two callers from starting it twice.
      if (WebClient.canvas == null) {
         // The temp file only reserves a unique name; it is deleted so the same path can become a
         // folder.
         root = File.createTempFile("phone", "");
         root.delete();
         new File(root, "root1").mkdirs();
         System.setProperty("fileroot", root.getPath());
         try {
            // When port 8800 is taken, the IOException is ignored and start goes on without a
            // service of its own.
            new server.Service(new File(root, "service")).start(8800);
         } catch (java.io.IOException inUse) {
            // a service already runs on this machine's port 8800
         }
         org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", WebClient.class.getName()});
         waitFor("the start", new Check() {
            public boolean done() {
               return WebClient.midlet != null && WebClient.midlet.startupDone;
            }
         });
      }
      return WebClient.canvas;
   }

   /** Serves one HTML page for every path from 127.0.0.1; returns "http://127.0.0.1:port/". */
   static String serve(String html) throws Exception {
      return serve(html.getBytes("UTF-8"), "text/html; charset=utf-8");
   }

   static String serve(final byte[] b, final String type) throws Exception {
      // Port 0 lets the system pick a free port, so every call gets a server of its own.
      com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
      http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
         public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
            served++;
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
         }
      });
      http.start();
      return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
   }

   interface Check {
      boolean done() throws Exception;
   }

   /** Polls the check for up to 20 s. */
   static void waitFor(String what, Check check) throws Exception {
      // 200 polls 100 ms apart make the 20 s limit, plus the time each check takes.
      for (int i = 0; i < 200; i++) {
         if (check.done()) {
            return;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("timed out waiting for " + what);
   }

   /** The page of the current tab. */
   static Page page() {
      return WebClient.canvas.getCurrentTab().getPage();
   }

   /** Closes the layers over the current tab, so a job starts on the tab itself. */
   static void closeLayers() {
      while (WebClient.canvas.hasOpenPages()) {
         WebClient.canvas.detachTab(WebClient.canvas.getCurrentTab(), true);
      }
   }

   /** Presses and releases a key on the canvas, as the phone's keypad does. */
   static void key(int keyCode) throws Exception {
      AppContext c = WebClient.canvas;
      c.keyPressed(keyCode);
      c.keyReleased(keyCode);
      // Gives the MIDlet time to act on the key before the caller looks.
      Thread.sleep(150);
   }
}
