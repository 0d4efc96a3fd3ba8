/*
 * Drives a single app instance, shared by every test, through keys, events and the URL bar against
 * a local HTTP server. The server logs each request into got and serves fixed form pages or a
 * small titled page for any other path. Most tests type or open an address, wait for the page
 * title, act, then wait for the expected request or title. The last two tests build WorkerThreads
 * of their own over crafted queues, so they can reproduce timing between the queue's size and its
 * removals.
 */
package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

/** Opening pages, forms and search (jobs 2, 3 and 4), run from the start through keys and the URL bar. */
public class BrowseJobsTest {
   /**
    * Shared by all tests, so each test starts from whatever page and tabs the one before it left
    * behind.
    */
   static AppContext app;
   static String site;
   /** "METHOD /path?decoded-query body" of each request the test server got. */
   static final Vector got = new Vector();

   /**
    * One GET form, one urlencoded POST form and one multipart POST form, each with fields whose
    * values the tests later expect to see in the requests.
    */
   static final String ONE = "<html><head><title>One</title></head><body><p>first</p><a href=\"/two\">to two</a>"
         + "<form action=\"/get\"><input type=\"text\" name=\"q\" value=\"abc\"><input type=\"hidden\" name=\"h\" value=\"x y\">"
         + "<input type=\"submit\" value=\"Go\"></form>"
         + "<form action=\"/post\" method=\"post\"><input type=\"hidden\" name=\"p\" value=\"1\"><input type=\"text\" name=\"t\" value=\"tt\">"
         + "<input type=\"submit\" value=\"Send\"></form><form action=\"/multi\" method=\"post\" enctype=\"multipart/form-data\">"
         + "<input type=\"hidden\" name=\"m\" value=\"5\"><input type=\"submit\" value=\"Up\"></form></body></html>";
   static final String UP = "<html><head><title>Up</title></head><body><form action=\"/up\" method=\"post\" enctype=\"multipart/"
         + "form-data\"><input type=\"file\" name=\"f\"><input type=\"submit\" value=\"Send\"></form></body></html>";

   @BeforeClass
   public static void start() throws Exception {
      app = App.start();
      HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      http.createContext("/", new HttpHandler() {
         public void handle(HttpExchange ex) throws java.io.IOException {
            String path = ex.getRequestURI().getRawPath();
            String q = ex.getRequestURI().getQuery();
            // URI.getQuery decodes percent escapes but leaves '+' as it is. That is why a GET
            // form's "x y" is expected as "x+y" and a searched "two words" arrives as "two words".
            got.addElement(ex.getRequestMethod() + " " + path + (q == null ? "" : "?" + q) + " " + new String(read(ex.getRequestBody()), "UTF-8"));
            // The root path has no name, so it gets the title "?".
            String title = path.substring(1).length() == 0 ? "?" : path.substring(1);
            // /one and /upform serve the fixed pages. Any other path gets a page titled by that
            // path with a link back to /one, so /two is titled "two".
            byte[] b = (path.equals("/one") ? ONE : path.equals("/upform") ? UP : "<html><head><title>" + title + "</title></head><body><p>page "
                  + title + "</p><a href=\"/one\">to one</a></body></html>").getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
         }
      });
      http.start();
      site = "http://127.0.0.1:" + http.getAddress().getPort();
   }

   static byte[] read(InputStream in) throws java.io.IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // Reads until the stream returns -1 at its end; a read of 0 would also stop the loop.
      for (int n; (n = in.read(buf)) > 0;) {
         out.write(buf, 0, n);
      }
      return out.toByteArray();
   }

   /** Home, then the key bar's Address (or Search): the text box it opens gets the text and OK. */
   static void type(int event, String text) throws Exception {
      app.handleEvent((byte) 1, (byte) 0, null);
      app.handleEvent((byte) event, (byte) 0, null);
      // The text box becomes current after the events are handled, so its appearance is polled
      // before it is used.
      App.waitFor("the text box", new App.Check() {
         public boolean done() {
            return WebClient.midlet.display.getCurrent() instanceof TextBox;
         }
      });
      Displayable box = WebClient.midlet.display.getCurrent();
      ((TextBox) box).setString(text);
      // Displayable offers no public way to reach its commands, so getCommands is called through
      // reflection. Only the OK command is sent to the listener returned by Profiles.get().
      Method m = Displayable.class.getDeclaredMethod("getCommands");
      m.setAccessible(true);
      Vector commands = (Vector) m.invoke(box);
      for (int i = 0; i < commands.size(); i++) {
         Command c = (Command) commands.elementAt(i);
         if (c.getCommandType() == Command.OK) {
            ((CommandListener) Profiles.get()).commandAction(c, box);
         }
      }
   }

   static void waitTitle(final String title) throws Exception {
      App.waitFor("page " + title, new App.Check() {
         public boolean done() {
            Page p = app.getCurrentTab().getPage();
            return p != null && title.equals(p.title);
         }
      });
   }

   /** Waits for a request starting with the text given, and returns it. */
   static String waitGot(final String request) throws Exception {
      // A one-element array lets the anonymous Check store its result. The loop keeps the last
      // request that matches.
      final String[] found = {null};
      App.waitFor(request, new App.Check() {
         public boolean done() {
            for (int i = 0; i < got.size(); i++) {
               if (((String) got.elementAt(i)).startsWith(request)) {
                  found[0] = (String) got.elementAt(i);
               }
            }
            return found[0] != null;
         }
      });
      return found[0];
   }

   @Test
   public void openFollowBackForward() throws Exception {
      type(2, site + "/one");
      waitTitle("One");
      App.key(-2);
      App.key(-5);
      waitTitle("two");
      // After following the link, soft keys 1 and 3 must carry the labels of strings 323 and 327.
      assertEquals(Strings.get(323), app.getSoftKey(1).getLabel());
      assertEquals(Strings.get(327), app.getSoftKey(3).getLabel());
      App.key(-7);
      waitTitle("One");
      // Event 11 returns to "two", the page that going back had just left.
      app.handleEvent((byte) 11, (byte) 0, null);
      waitTitle("two");
   }

   @Test
   public void formsGetPostAndMultipart() throws Exception {
      // The server returns ONE whatever the query is, so each form test gets the same page under a
      // different address.
      type(2, site + "/one?get");
      waitTitle("One");
      App.key(-2);
      App.key(-2);
      App.key(-2);
      App.key(-5);
      // The trailing space in the expected text marks where the query ends and the empty body
      // begins. Fields are sent in page order: q's text value, then the hidden h.
      waitGot("GET /get?q=abc&h=x+y ");
      type(2, site + "/one?post");
      waitTitle("One");
      for (int i = 0; i < 5; i++) {
         App.key(-2);
      }
      App.key(-5);
      // A POST sends its fields urlencoded in the body, hidden p first, and the request has no
      // query.
      waitGot("POST /post p=1&t=tt");
      type(2, site + "/one?multi");
      waitTitle("One");
      for (int i = 0; i < 6; i++) {
         App.key(-2);
      }
      App.key(-5);
      String multi = waitGot("POST /multi ");
      // The multipart body must carry field m with the value 5 between the part's blank line and
      // its closing CRLF.
      assertTrue(multi, multi.indexOf("name=\"m\"\r\n\r\n5\r\n") > 0);
   }

   @Test
   public void aPickedFileReachesTheSiteAndThePageKeepsItsSoftKeys() throws Exception {
      // The file is placed in root1 under App.root, where the path "/root1/up.txt" given below
      // points.
      java.nio.file.Files.write(new java.io.File(App.root, "root1/up.txt").toPath(), "the file's bytes".getBytes());
      type(2, site + "/upform");
      waitTitle("Up");
      App.key(-2);
      App.page().setValue(App.page().focusIndex, "/root1/up.txt"); // as the picker leaves it
      App.key(-2);
      App.key(-5);
      String up = waitGot("POST /up ");
      // The part names only the base file name, declares text/plain, and carries the file's bytes
      // unchanged.
      assertTrue(up, up.indexOf("name=\"f\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nthe file's bytes\r\n") > 0);
      waitTitle("up");
      App.key(-7); // back on the form's page, which keeps its own soft keys
      waitTitle("Up");
      // The form's page still shows the label of string 323 on soft key 1 after coming back to it.
      assertEquals(Strings.get(323), app.getSoftKey(1).getLabel());
   }

   @Test
   public void searchWithTheSelectedEngine() throws Exception {
      Mode mode = app.getSettings();
      ((Object[]) mode.entries.elementAt(mode.getSelectedIndex()))[1] = site + "/find?w=%s";
      type(5, "two words");
      waitGot("GET /find?w=two words ");
      waitTitle("find");
   }
   /** An address typed up to a known beginning ("www.") gets no ending ("com") completed yet. */
   @Test
   public void noEndingAfterAKnownBeginning() throws Exception {
      UrlBarPanel bar = UrlBarPanel.getInstance();
      bar.show(true, (byte) 0, null);
      bar.setText("www.");
      assertEquals("", Profiles.getInstance().suffix);
      bar.setText("www.site.");
      assertEquals("com", Profiles.getInstance().suffix);
      bar.close();
   }

   /** The search bar with no engine to show leaves the origin as it found it for what is drawn after it. */
   @Test
   public void searchBarWithNoEngineKeepsTheOrigin() throws Exception {
      Mode mode = app.getSettings();
      // A copy of the engine list is put back in finally, so later tests still have their engines.
      Vector engines = (Vector) mode.entries.clone();
      mode.entries.removeAllElements();
      try {
         UrlBarPanel bar = UrlBarPanel.getInstance();
         bar.show(true, (byte) 1, "");
         GfxContext g = new GfxContext(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
         // The origin is moved first, so the assertions can show that paint left it at (3,4).
         g.translate(3, 4);
         bar.paint(g, false);
         bar.close();
         assertEquals(3, g.translateX);
         assertEquals(4, g.translateY);
      } finally {
         for (int i = 0; i < engines.size(); i++) {
            mode.entries.addElement(engines.elementAt(i));
         }
      }
   }

   @Test
   public void rightPicksTheNextEngineInTheSearchBar() throws Exception {
      Mode mode = app.getSettings();
      // Each engine points at a path carrying its own index, so the request shows which engine was
      // used.
      for (int i = 0; i < mode.entries.size(); i++) {
         ((Object[]) mode.entries.elementAt(i))[1] = site + "/engine" + i + "?q=%s";
      }
      mode.setSelectedIndex(0);
      app.openUrl(site + "/pick");
      waitTitle("pick");
      app.handleEvent((byte) 5, (byte) 0, null); // Search: the inline bar over the page
      assertTrue(Profiles.isReady());
      App.key(-4);
      App.key(-6);
      // The request reaches engine1 even though index 0 was selected, which shows the selection
      // moved on by one.
      waitGot("GET /engine1?q=pick ");
   }

   @Test
   public void aReloadedPageShowsFromItsTop() throws Exception {
      type(2, site + "/one?reload");
      waitTitle("One");
      final Page page = App.page();
      int top = page.offsetY;
      // The request count before the reload lets the wait tell the reload's request apart from
      // earlier ones.
      final int asked = got.size();
      app.handleEvent((byte) 14, (byte) 0, null); // Reload
      App.waitFor("the reload", new App.Check() {
         public boolean done() {
            return got.size() > asked && !app.getCurrentTab().isBusy();
         }
      });
      app.updateScrollIndicator();
      // After the reload and a scroll-indicator update, the page's offset must equal the value it
      // had when first loaded.
      assertEquals(top, page.offsetY);
   }

   @Test
   public void aPageTheTabHoldsOpensAsTheNewest() throws Exception {
      app.openUrl(site + "/a");
      waitTitle("a");
      app.openUrl(site + "/b");
      waitTitle("b");
      app.openUrl(site + "/a"); // shown from the tab
      waitTitle("a");
      App.key(-7);
      waitTitle("b");
      App.key(-7); // the first visit stays in its place
      waitTitle("a");
   }

   @Test
   public void aRequestWithNoSourcePageLoadsIntoTheShownTab() throws Exception {
      App.closeLayers();
      app.openUrl(site + "/shown");
      waitTitle("shown"); // the tab has shown a page (its load state is 2)
      app.startTask(PageFactory.create(site + "/nosource", 0),
            new Object[]{app.getCurrentTab(), null, new int[]{0}, PageFactory.createPage(0)});
      waitTitle("nosource");
   }

   @Test
   public void aNewTabsFirstPageCantGoBack() throws Exception {
      type(2, site + "/one?tab");
      waitTitle("One");
      App.key(-2);
      app.handleEvent((byte) 28, (byte) 0, null); // open in new tab
      // The new tab is the last element of openTabs.
      final BrowserTab tab = (BrowserTab) app.openTabs.lastElement();
      App.waitFor("two in the new tab", new App.Check() {
         public boolean done() {
            return tab.getPage() != null && "two".equals(tab.getPage().title);
         }
      });
      assertFalse(tab.canGoBack());
      // The tab is closed so later tests see the same set of tabs.
      app.closeTab(app.openTabs.indexOf(tab));
   }

   /** A WorkerThread of the test's own (not the app's) over the queue given. */
   static WorkerThread worker(Vector tasks) throws Exception {
      // The constructor is not accessible, so it is made so through reflection. The tasks field is
      // then replaced with the queue given.
      java.lang.reflect.Constructor c = WorkerThread.class.getDeclaredConstructor();
      c.setAccessible(true);
      WorkerThread w = (WorkerThread) c.newInstance();
      java.lang.reflect.Field f = WorkerThread.class.getDeclaredField("tasks");
      f.setAccessible(true);
      f.set(w, tasks);
      return w;
   }

   /** A queue whose first task goes just after its size is read, as when the worker takes it then. */
   static class Racing extends Vector {
      boolean armed = true;

      /**
       * The first call on a non-empty queue removes element 0 but returns the count from before
       * the removal. The caller therefore sees one more task than the queue holds; armed turns
       * this off after one use.
       */
      public synchronized int size() {
         int n = super.size();
         if (armed && n > 0) {
            armed = false;
            removeElementAt(0);
         }
         return n;
      }
   }

   @Test
   public void theScrollRepeatsClearWhileTheWorkerTakesATask() throws Exception {
      Racing tasks = new Racing();
      tasks.addElement(WorkerThread.newTask((byte) 2, null));
      tasks.addElement(WorkerThread.newTask((byte) 2, null));
      // clearRepeatTasks sees a count of 2 while one task is left, and must still finish with an
      // empty queue.
      worker(tasks).clearRepeatTasks();
      assertEquals(0, tasks.size());
      // Arming again lets the second check race the same way.
      tasks.armed = true;
      tasks.addElement(WorkerThread.newTask((byte) 2, null));
      tasks.addElement(WorkerThread.newTask((byte) 2, null));
      worker(tasks).removeFirstPollTask();
      // The race alone takes one of the two tasks, so removeFirstPollTask must end with one left
      // and not trip over the stale count.
      assertEquals(1, tasks.size());
   }

   @Test
   public void aTaskPostedAsTheWorkerFindsItsQueueEmptyRuns() throws Exception {
      final WorkerThread[] w = {null};
      final boolean[] posted = {false};
      // a page that is not shown: the worker drops the task
      final Object[] task = WorkerThread.newTask((byte) 0, new Object[] {new Page(), null, new Integer(0)});
      final Vector tasks = new Vector() {
         boolean first = true;

         // On the worker's first size call, another thread posts the task and is joined before the
         // old count is returned. The worker thus sees the queue as it was before the post.
         public int size() {
            int n = super.size();
            if (first && Thread.currentThread() == w[0]) {
               first = false;
               Thread post = new Thread() {
                  public void run() {
                     w[0].post(task, 0L);
                  }
               };
               post.start();
               try {
                  post.join();
                  posted[0] = true;
               } catch (InterruptedException e) {
               }
            }
            return n;
         }
      };
      w[0] = worker(tasks);
      // As a daemon, the test's own worker does not keep the JVM alive after the tests end.
      w[0].setDaemon(true);
      w[0].start();
      App.waitFor("the posted task", new App.Check() {
         public boolean done() {
            // Done once the post has happened and the worker has taken the task out of the queue.
            return posted[0] && !tasks.contains(task);
         }
      });
   }
}
