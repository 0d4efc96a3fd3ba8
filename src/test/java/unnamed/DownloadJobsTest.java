package unnamed;

import static org.junit.Assert.*;
import static unnamed.App.page;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Downloads as a user makes them: a link saved through the download form, the manager's pause and resume. */
public class DownloadJobsTest {
   static AppContext app;
   static String site;
   /**
    * 150000 bytes, so the slow download can stall after 60000 with more still to come.
    */
   static final byte[] data = new byte[150000];
   /** Set while a slow download holds its second half back. */
   static volatile boolean hold;
   static volatile String lastRange;

   @BeforeClass
   public static void start() throws Exception {
      for (int i = 0; i < data.length; i++) {
         // i*31 alone repeats every 256 bytes, and (i >> 9) shifts it every 512. For example i = 0
         // gives 0 and i = 512 gives 1, so a part written at the wrong offset fails the
         // comparison.
         data[i] = (byte) (i * 31 + (i >> 9));
      }
      HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      http.createContext("/", new HttpHandler() {
         public void handle(HttpExchange ex) throws java.io.IOException {
            String path = ex.getRequestURI().getPath();
            // A path ending in .html gives a page linking to the same name with .bin, e.g.
            // /data.html links /data.bin.
            if (path.endsWith(".html")) {
               byte[] b = ("<html><head><title>Files</title></head><body><a href=\"/" + path.substring(1, path.length() - 5)
                     + ".bin\">file</a></body></html>").getBytes("UTF-8");
               ex.getResponseHeaders().set("Content-Type", "text/html");
               ex.sendResponseHeaders(200, b.length);
               ex.getResponseBody().write(b);
               ex.close();
               return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            lastRange = range;
            // "bytes=60000-" gives 60000: the number between the 6 characters of "bytes=" and the
            // final dash.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (from > 0) {
               // For from = 60000: "bytes 60000-149999/150000".
               ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            // 206 with only the rest's length when resuming, 200 with the whole length otherwise.
            ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
            OutputStream out = ex.getResponseBody();
            try {
               // Only the first request for a slow file stalls after 60000 bytes, for up to 200 x
               // 100 ms = 20 s while hold is set. A resumed request (from > 0) is sent at once.
               if (path.startsWith("/slow") && from == 0) {
                  out.write(data, 0, 60000);
                  out.flush();
                  for (int i = 0; hold && i < 200; i++) {
                     Thread.sleep(100);
                  }
                  out.write(data, 60000, data.length - 60000);
               } else {
                  out.write(data, from, data.length - from);
               }
               ex.close();
            } catch (Exception closedByPhone) {
               // the phone paused the download
            }
         }
      });
      http.start();
      site = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
      app = App.start();
   }

   /** Each job starts on a tab with no layer over it. */
   @Before
   public void home() {
      App.closeLayers();
   }

   static TransferTask task(String name) {
      for (int i = 0; i < TransferScreen.tasks.size(); i++) {
         TransferTask t = (TransferTask) TransferScreen.tasks.elementAt(i);
         if (name.equals(t.fileName)) {
            return t;
         }
      }
      return null;
   }

   /** A served page whose link (to name.bin) has the focus. */
   static void linkPage(String name) throws Exception {
      app.openUrl(site + name + ".html");
      App.waitFor("the page", new App.Check() {
         public boolean done() {
            // It also waits for the tab not to be busy, so the key presses that follow come after
            // the load.
            return page() != null && "Files".equals(page().title) && !app.getCurrentTab().isBusy();
         }
      });
      App.key(-2);
   }

   /** The download page: its second link adds the file to the download list, and opens the download form. */
   static void addToList(String name) throws Exception {
      App.key(-2);
      App.key(-2);
      assertTrue(page().getLinkUrl().startsWith("ext:add_dl/" + site + name));
      App.key(-5);
      assertEquals("ext:dwsave", page().url);
   }

   /** A link on a served page, downloaded through the download form into the folder picked in the file manager. */
   static TransferTask download(final String name) throws Exception {
      linkPage(name);
      app.handleEvent((byte) 47, (byte) 0, null);
      addToList(name);
      // the folder field opens the file manager in folder mode
      for (int i = 0; i < 4 && !"dwurl".equals(Resource.stringOf(page().getCommandBytes(), Page.A_NAME)); i++) {
         App.key(-2);
      }
      App.key(-5);
      final FileBrowser files = (FileBrowser) app.getCurrentTab().overlay;
      App.waitFor("the folder list", new App.Check() {
         public boolean done() {
            return page().root.count > 0;
         }
      });
      // The picker may open on the roots ("/") or already inside root1. Only the roots need the
      // walk down.
      if ("/".equals(page().title)) {
         // the roots: down to root1 and into it
         for (int i = 0; i < 8 && !"/root1".equals(files.selectedPath()); i++) {
            App.key(i < 2 ? -2 : -1);
         }
         App.key(-5);
      }
      App.waitFor("root1", new App.Check() {
         public boolean done() {
            return "/root1/".equals(page().title);
         }
      });
      App.key(-6); // menu
      App.key('1'); // its first item: this folder
      assertEquals("/root1/", TransferScreen.savePath);
      return save(name);
   }

   /** The download form's Save; the task it adds. */
   static TransferTask save(final String name) throws Exception {
      App.key(-6);
      App.waitFor("the task", new App.Check() {
         public boolean done() {
            return task(name + ".bin") != null;
         }
      });
      return task(name + ".bin");
   }

   static void finished(final TransferTask t) throws Exception {
      App.waitFor("the download", new App.Check() {
         public boolean done() {
            // A finished task has state 2, the value kept after the restart below.
            return t.state == 2;
         }
      });
   }

   @Test
   public void aLinkDownloadedEndsAsAFinishedTaskThatSurvivesARestart() throws Exception {
      final TransferTask t = download("data");
      finished(t);
      assertArrayEquals(data, Files.readAllBytes(new File(App.root, "root1/data.bin").toPath()));
      // the task list and the folder are saved as the browser leaves (no download runs) and read
      // again by the next download manager
      app.pauseApp();
      // Memory is cleared and the folder reset, so the checks can pass only on what the new
      // TransferScreen reads back.
      TransferScreen.tasks.removeAllElements();
      TransferScreen.savePath = "/";
      new TransferScreen(app, (byte) 0);
      TransferTask again = task("data.bin");
      assertEquals(2, again.state);
      assertEquals(data.length, again.totalSize);
      assertEquals("/root1/", again.directory);
      assertEquals("/root1/", TransferScreen.savePath);
   }

   @Test
   public void threeHundredTasksComeBackAfterARestart() throws Exception {
      java.util.Vector before = (java.util.Vector) TransferScreen.tasks.clone();
      try {
         TransferScreen.tasks.removeAllElements();
         for (int i = 0; i < 300; i++) {
            TransferTask t = new TransferTask((byte) 2); // saved pages
            t.state = 2;
            t.fileName = "page" + i + ".uhtml";
            t.directory = "/root1/";
            TransferScreen.tasks.addElement(t);
         }
         TransferScreen.saveTasks(TransferScreen.tasks, true);
         TransferScreen.tasks.removeAllElements();
         new TransferScreen(app, (byte) 0);
         assertEquals(300, TransferScreen.tasks.size());
         // Order is kept: the last task saved comes back last.
         assertEquals("page299.uhtml", ((TransferTask) TransferScreen.tasks.lastElement()).fileName);
      } finally {
         TransferScreen.tasks.removeAllElements();
         for (int i = 0; i < before.size(); i++) {
            TransferScreen.tasks.addElement(before.elementAt(i));
         }
         TransferScreen.saveTasks(TransferScreen.tasks, true);
      }
   }

   @Test
   public void pastFiftyFinishedDownloadsTheOldestIsDroppedAndSavedPagesStay() throws Exception {
      java.util.Vector before = (java.util.Vector) TransferScreen.tasks.clone();
      try {
         TransferScreen.tasks.removeAllElements();
         for (int i = 0; i < 50; i++) { // the newest first, as finished downloads are listed
            TransferTask t = new TransferTask((byte) 0);
            t.state = 2;
            t.fileName = "old" + i + ".bin";
            TransferScreen.tasks.addElement(t);
         }
         TransferTask saved = new TransferTask((byte) 2);
         saved.state = 2;
         saved.fileName = "kept.uhtml";
         TransferScreen.tasks.addElement(saved);
         TransferTask last = new TransferTask((byte) 0);
         last.state = 0;
         last.fileName = "new.bin";
         TransferScreen.tasks.addElement(last);
         // Finishing new.bin moves it to the front and makes 51 finished downloads. The oldest
         // (old49, at the end) is dropped, and the saved page is not counted: 50 + 1 = 51 tasks.
         TransferScreen.instance.setState(last, (byte) 2);
         assertSame(last, TransferScreen.tasks.elementAt(0));
         assertNull(task("old49.bin"));
         assertNotNull(task("old48.bin"));
         assertSame(saved, task("kept.uhtml"));
         assertEquals(51, TransferScreen.tasks.size());
      } finally {
         TransferScreen.tasks.removeAllElements();
         for (int i = 0; i < before.size(); i++) {
            TransferScreen.tasks.addElement(before.elementAt(i));
         }
      }
   }

   @Test
   public void theDefaultFolderPhoneMemorySavesIntoTheFirstRoot() throws Exception {
      // "/" is the default folder. The file lands in a root, and t.directory tells which.
      TransferScreen.savePath = "/";
      linkPage("plain");
      app.handleEvent((byte) 47, (byte) 0, null);
      addToList("plain");
      TransferTask t = save("plain");
      finished(t);
      assertArrayEquals(data, Files.readAllBytes(new File(App.root, t.directory + "plain.bin").toPath()));
   }

   @Test
   public void anAddressTypedWithoutSchemeIsDownloaded() throws Exception {
      typed("typed.bin");
      addToList("typed");
      finished(save("typed"));
   }

   /** Downloads > Menu > Download from address, the address typed without scheme: the download page in a tab of its own. */
   static void typed(String name) throws Exception {
      app.handleEvent((byte) 45, (byte) 0, null);
      app.handleEvent((byte) 106, (byte) 0, null); // Menu > Download from address: its text box, OK
      App.waitFor("the text box", new App.Check() {
         public boolean done() {
            return app.display.getCurrent() instanceof TextBox;
         }
      });
      TextBox box = (TextBox) app.display.getCurrent();
      box.setString(site.substring(7) + name);
      // The OK command is not reachable otherwise. It is taken by reflection and sent to the app
      // as the box would send it.
      Field ok = AppContext.class.getDeclaredField("downloadOkCommand");
      ok.setAccessible(true);
      app.commandAction((Command) ok.get(app), box);
   }

   @Test
   public void downloadNowOnAFocusedLinkOffersTheLink() throws Exception {
      linkPage("media");
      app.handleEvent((byte) 61, (byte) 0, null); // Media > Download now
      // The link offered is the focused one, media.bin.
      addToList("media.bin");
   }

   @Test
   public void aPausedDownloadResumesFromTheBytesWritten() throws Exception {
      // Set before the download, so the first request stalls after its first 60000 bytes.
      hold = true;
      final TransferTask t = download("slow");
      App.waitFor("the first half", new App.Check() {
         public boolean done() {
            // State 0 with at least 60000 bytes: the download is running and held in the stall.
            return t.state == 0 && t.downloaded >= 60000;
         }
      });
      // the download manager, its downloading tab: the task's row, the menu, Pause (the server takes
      // ranges: no question first)
      app.handleEvent((byte) 45, (byte) 0, null);
      App.key(-2);
      assertSame(t, TransferScreen.instance.getSelectedTask());
      App.key(-6);
      App.key('1');
      App.waitFor("the pause", new App.Check() {
         public boolean done() {
            return t.state == 1;
         }
      });
      int written = t.downloaded;
      // Paused midway, and the file on disk holds exactly the bytes counted.
      assertTrue(written >= 60000 && written < data.length);
      assertEquals(written, new File(App.root, "root1/slow.bin").length());
      // Lets the first request's stalled handler leave its loop.
      hold = false;
      App.key(-6);
      App.key('2'); // Resume
      App.waitFor("the rest", new App.Check() {
         public boolean done() {
            return t.state == 2;
         }
      });
      // Resume asks for the rest from the bytes written, e.g. "bytes=60000-" after 60000.
      assertEquals("bytes=" + written + "-", lastRange);
      assertArrayEquals(data, Files.readAllBytes(new File(App.root, "root1/slow.bin").toPath()));
   }

   /** A Down press on the manager hid the soft-key bar (mode 2) past its release: blank after an alert. */
   @Test
   public void theSoftKeyBarStaysAfterADownKeyOnTheManager() throws Exception {
      app.handleEvent((byte) 45, (byte) 0, null);
      App.key(-2);
      assertEquals(0, app.bottomBar.mode);
   }

   /** The focused row of the Finished list showed no highlight (the tab headers did). */
   @Test
   public void theFocusedTaskRowIsHighlighted() throws Exception {
      TransferTask t = new TransferTask((byte) 0);
      t.id = 9999;
      t.state = 2;
      t.fileName = "row.bin";
      TransferScreen.tasks.addElement(t);
      app.handleEvent((byte) 45, (byte) 0, null);
      TransferScreen.currentTab = 2; // the manager on its Finished list
      // Refreshed after the list is switched, so the row is among the rows shown.
      TransferScreen.instance.yieldAndRefresh();
      // At most twenty moves to reach the row.
      for (int i = 0; i < 20 && TransferScreen.instance.getSelectedTask() != t; i++) {
         App.key(-2);
      }
      assertSame(t, TransferScreen.instance.getSelectedTask());
      Image img = Image.createImage(240, 300);
      page().paint(new GfxContext(img.getGraphics()), 0, 0, page().width, 300);
      int[] px = new int[240 * 300];
      img.getRGB(px, 0, 240, 0, 0, 240, 300);
      int lit = 0;
      for (int i = 0; i < px.length; i++) {
         // Only the RGB part is compared. Alpha is masked off.
         lit += (px[i] & 0xffffff) == Page.FOCUS_COLOR ? 1 : 0;
      }
      assertTrue(lit > 0);
      // The row is removed and the manager put back on list 1 for later tests.
      TransferScreen.tasks.removeElement(t);
      TransferScreen.currentTab = 1;
      TransferScreen.instance.yieldAndRefresh();
   }
   /** Close, the right key of a download tab that can't go back while other tabs are open, closes the tab. */
   @Test
   public void closeOnADownloadTabClosesIt() throws Exception {
      typed("closed.bin");
      int tabs = app.openTabs.size();
      // On a download tab that can't go back, with other tabs open, the right soft key is Close.
      assertSame(app.closeKey, app.getSoftKey(3));
      App.key(-7);
      assertEquals(tabs - 1, app.openTabs.size());
   }

   /** A failed rename is shown over the manager once the canvas is back, and its soft keys work afterwards. */
   @Test
   public void aFailedRenameIsShownAndTheKeysWorkAfterwards() throws Exception {
      TransferTask t = new TransferTask((byte) 0);
      t.state = 2;
      t.directory = "/root1/";
      t.fileName = "old.bin";
      TransferScreen.tasks.addElement(t);
      app.handleEvent((byte) 45, (byte) 0, null);
      TransferScreen.currentTab = 2;
      TransferScreen.instance.yieldAndRefresh();
      for (int i = 0; i < 20 && TransferScreen.instance.getSelectedTask() != t; i++) {
         App.key(-2);
      }
      App.key(-6);
      App.key('2'); // Rename: its text box, emptied, OK
      TextBox box = (TextBox) app.display.getCurrent();
      // An empty name makes the rename fail.
      box.setString("");
      Field ok = TransferScreen.class.getDeclaredField("confirmCommand");
      ok.setAccessible(true);
      TransferScreen.instance.commandAction((Command) ok.get(TransferScreen.instance), box);
      App.waitFor("the failure", new App.Check() {
         public boolean done() {
            return app.display.getCurrent() instanceof javax.microedition.lcdui.Alert;
         }
      });
      app.display.setCurrent(app); // its OK
      Field listener = org.microemu.device.InputMethod.class.getDeclaredField("inputMethodListener");
      listener.setAccessible(true);
      // With no input method listener left, no text box takes the keys.
      assertNull(listener.get(org.microemu.device.DeviceFactory.getDevice().getInputMethod()));
      TransferScreen.tasks.removeElement(t);
      TransferScreen.currentTab = 1;
   }

   /** "Download finished." over a text box (a rename left open) leaves no text box listening for the keys. */
   @Test
   public void aMessageOverATextBoxLeavesTheKeysWorking() throws Exception {
      final TextBox box = new TextBox("/root1/", "old.bin", 64, 0);
      app.display.setCurrent(box);
      App.waitFor("the box", new App.Check() {
         public boolean done() {
            return app.display.getCurrent() == box;
         }
      });
      app.showMessage(Strings.get(622)); // as TransferScreen shows it when a download ends
      App.waitFor("the message", new App.Check() {
         public boolean done() {
            return app.display.getCurrent() instanceof javax.microedition.lcdui.Alert;
         }
      });
      app.display.setCurrent(app); // its timeout
      // Time for the switch back to the canvas before the listener is checked.
      Thread.sleep(300);
      Field listener = org.microemu.device.InputMethod.class.getDeclaredField("inputMethodListener");
      listener.setAccessible(true);
      assertNull(listener.get(org.microemu.device.DeviceFactory.getDevice().getInputMethod()));
   }

   /** The release of a soft key whose press closed an alert over the manager leaves the manager open. */
   @Test
   public void aSoftKeyReleaseAfterAnAlertLeavesTheManagerOpen() throws Exception {
      app.handleEvent((byte) 45, (byte) 0, null);
      app.showMessage("Renamed"); // the service's answer: the right soft key's press closes it
      // Only the release is sent. Its press is taken as having closed the alert.
      app.keyReleased(-7);
      // Time for the release to be handled before the layer is checked.
      Thread.sleep(150);
      assertTrue(app.getCurrentTab().overlay instanceof TransferScreen);
   }
}
