package unnamed;

import static org.junit.Assert.*;
import static unnamed.App.page;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The service's features as a user reaches them: offline cloud downloads, "save to", network disk, the prompt, the resource update. */
public class ServiceJobsTest {
   static AppContext app;
   static String site, oldAddress;
   static File folder;
   static server.Service service;
   /**
    * Twenty thousand bytes, so the download takes more than one read.
    */
   static final byte[] data = new byte[20000];

   @BeforeClass
   public static void start() throws Exception {
      for (int i = 0; i < data.length; i++) {
         // The (i >> 8) term shifts each 256-byte block. Byte 0 is 0 but byte 256 is 1 (256 * 7 +
         // 1 = 1793, and 1793 mod 256 = 1), so a block written at the wrong offset shows.
         data[i] = (byte) (i * 7 + (i >> 8));
      }
      // Port 0 lets the system pick a free port, bound to loopback only.
      HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      http.createContext("/", new HttpHandler() {
         public void handle(HttpExchange ex) throws java.io.IOException {
            // Any path ending in .html gets the one-link page. Every other path gets the data
            // bytes as audio.
            boolean html = ex.getRequestURI().getPath().endsWith(".html");
            byte[] b = html ? "<html><head><title>Media</title></head><body><a href=\"/clip.mp3\">clip</a></body></html>".getBytes() : data;
            ex.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // The length is known, so the response is sent with a fixed length.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
         }
      });
      http.start();
      // The site ends in "/", so file names are appended to it directly.
      site = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
      app = App.start();
      // a service of this test's own, at the address setting
      folder = new File(App.root, "service-jobs");
      new File(folder, "resources").mkdirs();
      // This title is what theResourceUpdateBringsTheServiceTemplates waits for after opening
      // ext:lp:lp_svc.
      Files.write(new File(folder, "resources/lp_svc").toPath(), "title From the service\ntext kept\n".getBytes());
      service = new server.Service(folder);
      // Kept, so stop() can put the address back for later test classes in this JVM.
      oldAddress = Settings.serviceUrl;
      // start(0) returns the service's port. All three addresses are pointed at it together.
      Settings.serviceUrl = Settings.sessionUrl = Mode.cloudServer = "http://127.0.0.1:" + service.start(0) + "/";
   }

   @AfterClass
   public static void stop() {
      // Restored first, so the client has been sent elsewhere before the service goes away.
      Settings.serviceUrl = Settings.sessionUrl = Mode.cloudServer = oldAddress;
      service.stop();
   }

   static void waitTitle(final String title) throws Exception {
      App.waitFor(title, new App.Check() {
         public boolean done() {
            // A title match alone isn't enough: the tab must also have finished loading.
            return page() != null && title.equals(page().title) && !app.getCurrentTab().isBusy();
         }
      });
   }

   static String text(Page p) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < p.root.count; i++) {
         byte[] d = p.root.elementAt(i);
         // Only TEXT elements are kept, each followed by '|', so a line can be found with indexOf.
         if (d != null && d[0] == Page.TEXT) sb.append(Resource.stringOf(d, Page.A_TEXT)).append('|');
      }
      return sb.toString();
   }

   /** The cloud task of that name as the service last listed it (state 0: finished, or fetching or paused), or null. */
   static TransferTask cloudTask(String name) {
      for (int i = 0; i < TransferScreen.tasks.size(); i++) {
         TransferTask t = (TransferTask) TransferScreen.tasks.elementAt(i);
         // Only rows with a cloud id count, so a local row of the same name is never returned.
         if (t.type == 1 && name.equals(t.name) && t.getCloudId() != null && t.state == 4) {
            return t;
         }
      }
      return null;
   }

   /** What the task's row reads as its state (every cloud row read "Waiting"). */
   static String rowState(TransferTask t) throws Exception {
      // describe is private and static (it is invoked on null). Element 0 of its result is the
      // state text.
      java.lang.reflect.Method m = TransferScreen.class.getDeclaredMethod("describe", TransferTask.class);
      m.setAccessible(true);
      return ((String[]) m.invoke(null, t))[0];
   }

   /** Down to the cloud row of that name, then the menu item of that digit. */
   static void menu(String name, char item) throws Exception {
      // At most 20 presses down. Key -6 then opens the menu and the digit picks the item.
      for (int i = 0; i < 20; i++) {
         TransferTask t = TransferScreen.instance.getSelectedTask();
         if (t != null && name.equals(t.name)) {
            App.key(-6);
            App.key(item);
            return;
         }
         App.key(-2);
      }
      fail("no row " + name);
   }

   @Test
   public void anOfflineTaskIsListedByTheServiceRenamedAndDeleted() throws Exception {
      // The URL is encoded so that its ':' and '/' can't be confused with the '|' field
      // separators.
      app.openUrl("ext:dwo_new:0|" + URLEncoder.encode(site + "clip.mp3", "UTF-8") + "|clip.mp3|" + data.length + "||");
      // the cloud tab asks the service for its list every 10 s while a task is at work
      App.waitFor("the listed task", new App.Check() {
         public boolean done() {
            return cloudTask("clip.mp3") != null;
         }
      });
      final TransferTask listed = cloudTask("clip.mp3");
      // The service stored the fetched bytes in its own folder, unchanged.
      assertArrayEquals(data, Files.readAllBytes(new File(folder, "clip.mp3").toPath()));
      menu("clip.mp3", '6'); // Rename: the new name, OK
      // Down to the name field, fill it in, and confirm with the left soft key.
      App.key(-2);
      page().setValue(page().focusIndex, "song.mp3");
      App.key(-6);
      menu("song.mp3", '4'); // Refresh: the list again from the service
      App.waitFor("the renamed task", new App.Check() {
         public boolean done() {
            TransferTask t = cloudTask("song.mp3");
            // After the refresh the row is a new object with the same cloud id, so the rename kept
            // the task.
            return t != null && t != listed && t.getCloudId().equals(listed.getCloudId());
         }
      });
      assertEquals("Finished", rowState(cloudTask("song.mp3")));
      menu("song.mp3", '7'); // Delete, OK
      App.key(-6);
      menu("song.mp3", '4');
      App.waitFor("the deleted task gone", new App.Check() {
         public boolean done() {
            // No selected row means the list is empty.
            return TransferScreen.instance.getSelectedTask() == null && cloudTask("song.mp3") == null;
         }
      });
      // back up to the Downloading tab, and Close
      App.key(-1);
      App.key(-1);
      App.key(-5);
      // The Downloading tab is tab 1.
      assertEquals(1, TransferScreen.currentTab);
      App.key(-7);
   }

   /** The listed task of that name whose child 2 (what the client offers Pause and Resume by) is that. */
   static void waitProgress(final String name, final int progress) throws Exception {
      App.waitFor("child 2 = " + progress, new App.Check() {
         public boolean done() {
            TransferTask t = cloudTask(name);
            return t != null && t.getProgress() == progress;
         }
      });
   }

   @Test
   public void aCloudTaskIsAddedFromTheNetworkDiskPagePausedAndResumed() throws Exception {
      // a site that never answers, so the service's fetch keeps running
      java.net.ServerSocket hang = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
      app.openUrl("ext:dl_by_netdisk:http://127.0.0.1:" + hang.getLocalPort() + "/hang.mp3|hang.mp3||" + site + "media.html");
      waitTitle("Network disk");
      App.key(-2); // the page's Cloud download link
      App.key(-5);
      waitProgress("hang.mp3", 2); // running
      assertEquals("Downloading...", rowState(cloudTask("hang.mp3")));
      menu("hang.mp3", '5'); // Pause
      // cloudTask reads the service's last listing, so each Pause or Resume is followed by a
      // Refresh.
      menu("hang.mp3", '4');
      waitProgress("hang.mp3", 4); // paused
      assertEquals("Paused", rowState(cloudTask("hang.mp3")));
      menu("hang.mp3", '3'); // Resume
      menu("hang.mp3", '4');
      waitProgress("hang.mp3", 2);
      // an empty name is refused, and not as "Cloud storage is full."
      menu("hang.mp3", '6');
      App.key(-2);
      // An empty name must bring the refusal text 705.
      page().setValue(page().focusIndex, "");
      App.key(-6);
      App.waitFor("the refusal", new App.Check() {
         public boolean done() {
            return app.display.getCurrent() instanceof javax.microedition.lcdui.Alert
                  && Strings.getString(705).equals(((javax.microedition.lcdui.Alert) app.display.getCurrent()).getString());
         }
      });
      // After the refused rename the row's name reads "", so it is found by that name. The refresh
      // brings back the service's name.
      menu("", '4'); // Refresh: the service's name again
      waitProgress("hang.mp3", 2);
      menu("hang.mp3", '7'); // Delete, OK
      App.key(-6);
      hang.close();
   }

   @Test
   public void saveToNetworkDiskAndThePromptAreAnsweredByTheService() throws Exception {
      app.openUrl(site + "media.html");
      waitTitle("Media");
      App.key(-2); // the link
      app.handleEvent((byte) 48, (byte) 0, null); // Save to
      waitTitle("Saved");
      // The Save to request carries the page's URL as an encoded page_url parameter.
      assertTrue(page().url.indexOf("page_url=" + URLEncoder.encode(site + "media.html", "UTF-8")) > 0);
      assertTrue(text(page()).indexOf("Saved: " + site + "clip.mp3") >= 0);
      app.openUrl("ext:dl_by_netdisk:" + site + "clip.mp3|clip.mp3||" + site + "media.html");
      waitTitle("Network disk");
      assertTrue(text(page()).indexOf("Added: " + site + "clip.mp3") >= 0);
      app.handleEvent((byte) 54, (byte) 0, null); // the update prompt: nothing to offer
      waitTitle("Update");
   }

   @Test
   public void theResourceUpdateBringsTheServiceTemplates() throws Exception {
      // the start fetched the service's package once
      assertNotNull(app.getSettings().resources.get("uc_resource"));
      Mode mode = app.getSettings();
      mode.prepare();
      // The update is only finished once isLoading turns false. Only then can the template be
      // opened.
      mode.update(false, false);
      App.waitFor("the update", new App.Check() {
         public boolean done() {
            return !app.getSettings().isLoading();
         }
      });
      app.openUrl("ext:lp:lp_svc");
      waitTitle("From the service");
   }
}
