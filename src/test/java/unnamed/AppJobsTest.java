package unnamed;

import static org.junit.Assert.*;
import static unnamed.App.page;

import cn.uc.application.app.WebClient;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Tabs, settings, clear data, page tools, phone links, help and exit, each run from the start. */
public class AppJobsTest {
   static AppContext app;
   static String site;
   static MicroEmulator phone;
   /** What the MIDlet asked the phone for (platformRequest), and "destroyed" once it quit. */
   static final Vector asked = new Vector();

   @BeforeClass
   public static void start() throws Exception {
      app = App.start();
      site = App.serve("<html><head><title>Job page</title></head><body><a href=\"/b\">next</a></body></html>");
      // The phone's platformRequest and notifyDestroyed are watched; the quit stops there.
      phone = MIDletBridge.getMicroEmulator();
      // Calls the proxy does not catch go to the real emulator; rethrowing the cause passes on
      // that emulator's own exception, not the reflection wrapper.
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(AppJobsTest.class.getClassLoader(),
            new Class[]{MicroEmulator.class}, new InvocationHandler() {
               public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                  if (m.getName().equals("platformRequest")) {
                     asked.addElement(a[0]);
                     // FALSE tells the MIDlet it need not quit for the request, so it keeps
                     // running.
                     return Boolean.FALSE;
                  }
                  if (m.getName().equals("notifyDestroyed")) {
                     asked.addElement("destroyed");
                     // Throwing here keeps the emulator from ending the MIDlet; the exit test
                     // catches this exception.
                     throw new IllegalStateException("quit");
                  }
                  try {
                     return m.invoke(phone, a);
                  } catch (InvocationTargetException e) {
                     throw e.getCause();
                  }
               }
            }));
   }

   /** The phone and the browser are left running for the other tests. */
   @AfterClass
   public static void stop() throws Exception {
      // The real emulator goes back and the destroyed flag left by the exit test is cleared, so
      // later test classes find the MIDlet usable.
      MIDletBridge.setMicroEmulator(phone);
      Field f = AppContext.class.getDeclaredField("destroyed");
      f.setAccessible(true);
      f.setBoolean(app, false);
      Settings.clipboard.removeAllElements();
   }

   /** Each job starts on a tab with no dialog or screen over it. */
   @Before
   public void home() {
      // The inline input and the key mapping popup close first, then the layers, then the canvas
      // replaces any screen a test left current.
      if (Profiles.isEnabled()) {
         Profiles.get().hide(); // an input left open
      }
      if (app.isPopupVisible()) {
         app.keyMappingScreen.hide(); // the key mapping screen
      }
      App.closeLayers();
      app.display.setCurrent(app);
      asked.removeAllElements();
   }

   static void open(final String url) throws Exception {
      app.openUrl(url);
      App.waitFor(url, new App.Check() {
         public boolean done() {
            Page p = page();
            // The address can match before loading ends, so the tab must also be idle.
            return p != null && url.equals(p.url) && !app.getCurrentTab().isBusy();
         }
      });
   }

   static void event(int code) {
      app.handleEvent((byte) code, (byte) 0, null);
   }

   /** Waits for a screen of a class, a number box with that number, or a request to the phone. */
   static void waitFor(final String what, final Object shown) throws Exception {
      App.waitFor(what, new App.Check() {
         public boolean done() {
            Object d = app.display.getCurrent();
            // A Class matches a screen of that class; anything else matches a TextBox holding it
            // or an entry in asked, since && binds before ||.
            return shown instanceof Class ? ((Class) shown).isInstance(d)
                  : d instanceof TextBox && shown.equals(((TextBox) d).getString()) || asked.contains(shown);
         }
      });
   }

   @Test
   public void tabs() throws Exception {
      event(25); // close the others
      open(site + "a");
      App.key(-2); // focus the link
      event(28); // open it in a new tab, behind this one
      assertEquals(2, app.openTabs.size());
      event(22); // next tab
      open(site + "b"); // (waits for the link's page)
      BrowserTab second = app.getCurrentTab();
      event(21); // previous
      event(24); // close this tab
      assertSame(second, app.getCurrentTab());
      // Nine requests from one tab run into the limit of eight; those past it are refused.
      for (int i = 0; i < 9; i++) {
         event(23); // new tab
      }
      assertEquals(8, app.openTabs.size());
      app.closeDialog(); // the "at most 8" message
      event(25);
      assertEquals(1, app.openTabs.size());
   }

   @Test
   public void tabMenuLeftAndRightGoToTheTabsBeside() throws Exception {
      event(25);
      event(23);
      event(23); // three tabs, the last one shown
      event(21); // the middle one
      event(88); // the tab menu
      app.closeDialog(); // its first-time hint
      App.key(-4); // Right
      // From the middle tab at index 1, Right gives 2 and two Lefts give 0.
      assertEquals(2, app.focusIndex);
      App.key(-3); // Left
      App.key(-3);
      assertEquals(0, app.focusIndex);
      app.hideMenu();
      event(25);
   }

   @Test
   public void tabBarGivesTheDrawingStateBack() throws Exception {
      event(25);
      event(23); // a second tab: the bar draws a tile for each
      GfxContext g = new GfxContext(Image.createImage(app.getWidth(), app.getHeight()).getGraphics());
      // The bar must restore the colour it found, so whatever paints after it keeps the colour set
      // before.
      g.setColor(0x123456);
      Method paint = AppContext.class.getDeclaredMethod("paintItems", GfxContext.class);
      paint.setAccessible(true);
      paint.invoke(app, g);
      assertEquals(0x123456, g.getColor()); // what was drawn after the bar
      event(25);
   }

   @Test
   public void localPageWithNoTabOpensInTheCurrentTab() throws Exception {
      app.openUrlIn("ext:lp:lp_help", 0, 0, null);
      assertEquals("ext:lp:lp_help", page().url);
   }

   @Test
   public void settingsSurviveARestart() throws Exception {
      event(37); // the settings menus
      for (int i = 0; i < 4; i++) {
         App.key(-2);
      }
      App.key(-5); // Display
      assertEquals("Display", page().title);
      App.key(-2); // down to the first box
      App.key(-5); // tick it
      event(100); // save
      assertEquals("Menu", page().title);
      event(53); // next theme
      byte theme = Settings.theme;
      event(56); // display mode
      event(124); // full screen
      // Each field is moved away from its saved value, so the asserts below pass only if load
      // reads the saved ones back.
      Settings.pref38 = 2;
      Settings.theme = 0;
      Settings.displayMode = 0;
      Settings.backgroundColor = false;
      Settings.load(); // as the next start does
      assertEquals(1, Settings.pref38);
      assertEquals(theme, Settings.theme);
      assertEquals(2, Settings.displayMode);
      assertTrue(Settings.backgroundColor);
      event(124);
      event(52); // restore the defaults: asks first
      event(52);
      assertEquals(2, Settings.pref38);
   }

   @Test
   public void settingsPagesSavedUnchangedKeepTheirChoices() throws Exception {
      int keypad = KeyMappingScreen.getMode();
      byte encoding = Settings.choice11;
      event(118); // Language: the keypad choice
      event(100); // save
      event(116); // Settings: the text encoding choice
      event(100);
      assertEquals(keypad, KeyMappingScreen.getMode());
      assertEquals(encoding, Settings.choice11);
   }

   @Test
   public void textSizeSetsTheFontOfNewPages() throws Exception {
      Settings.pref36 = 3; // Large, as the Settings page then shows it
      Settings.save();
      event(116); // Settings
      // Saving the Settings page applies the stored pref36 to new pages; 3 there ends up as font 2
      // below.
      event(100); // save
      open(site + "large");
      assertEquals(2, page().font); // the large font
      Settings.pref36 = 1;
      Settings.save();
      event(116);
      event(100);
   }

   @Test
   public void showBottomBarKeepsTheBarWhenMovingDown() throws Exception {
      Settings.pref38 = 1; // ticked, as the Display page then shows it
      Settings.save();
      open(site + "bar");
      app.bottomBar.setMode(0); // shown
      App.key(-2); // down
      assertEquals(0, app.bottomBar.mode); // still shown
      Settings.pref38 = 2;
      Settings.save();
   }

   @Test
   public void imageZoomShowsTheImageScaledByTheService() throws Exception {
      java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
      // Image type 1 is TYPE_INT_RGB; a 100 px wide picture at 300 % has to come back 300 px wide.
      javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(100, 10, 1), "png", png);
      open(App.serve(png.toByteArray(), "image/png") + "pic.png");
      assertTrue(page().hasFlag(3)); // an image page, not a download
      event(36); // the zoom layer
      event(111); // 300 %
      App.waitFor("the zoomed image", new App.Check() {
         public boolean done() {
            return page() != null && page().imageWidth == 300;
         }
      });
      assertEquals(Strings.get(39), page().title); // the layer's title stays
      assertEquals(300, page().boundsOf(page().focusIndex)[2]); // at its own size, wider than the screen
      App.key(-4); // right: sideways
      assertTrue(page().scrollX > 0);
   }

   @Test
   public void clearingHistoryEmptiesTheHistoryPage() throws Exception {
      open(site + "h");
      AppContext.recordHistory(page(), null); // as a visit records it
      event(8); // the history page lists it
      page().setIndex(0);
      assertEquals(site + "h", page().getLinkUrl());
      event(34); // the clear-data form, its history box ticked
      assertTrue(app.hasOpenPages());
      event(26); // OK
      assertEquals(0, Settings.historyEntries.size());
      event(8);
      assertEquals("ext:lp:lp_history", page().url);
      page().setIndex(0);
      assertNull(page().getLinkUrl()); // built again, without it
      Settings.recentUrls.addElement(site);
      event(99); // reset
      assertEquals(0, Settings.recentUrls.size());
   }

   @Test
   public void pageToolsCopyToTheClipboardList() throws Exception {
      Settings.clipboard.removeAllElements();
      open(site + "info");
      event(33); // page info
      assertEquals("ext:pg_attribute", page().id);
      app.closeDialog();
      event(91); // copy the title
      assertEquals("Job page", Settings.clipboard.elementAt(0));
      app.openUrl("ext:cp:" + site + "info"); // the copy link of the page info
      // Each copy goes in at index 0, so the address comes first and the title second: 2 entries.
      assertEquals(site + "info", Settings.clipboard.elementAt(0));
      event(38); // the clipboard list
      waitFor("the clipboard list", List.class);
      assertEquals(2, ((List) app.display.getCurrent()).size());
   }

   /** The box's Clipboard command comes from the phone's command menu, still shown then; the entry picked goes into the box. */
   @Test
   public void clipboardEntryPickedGoesIntoTheTextBox() throws Exception {
      Settings.clipboard.removeAllElements();
      Settings.clipboard.addElement("Job page");
      event(106); // Downloads > Menu > Download from address
      waitFor("its text box", TextBox.class);
      TextBox box = (TextBox) app.display.getCurrent();
      // The Clipboard command arrives while the phone's command menu is current, not the box; the
      // box must still come back.
      app.display.setCurrent(new List("Menu", List.IMPLICIT)); // the phone's command menu
      app.commandAction(app.clipboardCommand, box); // its Clipboard
      waitFor("the clipboard list", ActionForm.class);
      app.commandAction(List.SELECT_COMMAND, app.display.getCurrent()); // the entry picked
      waitFor("the text box again", "Job page");
      assertSame(box, app.display.getCurrent());
   }

   /** Back from a message over a dialog (Copied to the clipboard), the canvas draws the page under it again. */
   @Test
   public void whatCoveredTheCanvasGoesWhenItIsBack() throws Exception {
      open(site + "info");
      event(33); // page info
      App.waitFor("the dialog", new App.Check() {
         public boolean done() {
            return AppContext.hasOpenPages();
         }
      });
      final Image shown = Image.createImage(app.getWidth(), app.getHeight());
      final int[] px = {0, 0};
      // Drawing runs through callSerially on the display's event thread; px[1] turns 1 once the
      // pixel is read, which the wait below polls for.
      app.display.callSerially(new Runnable() {
         public void run() {
            GfxContext g = new GfxContext(shown.getGraphics());
            app.render(g);
            g.setColor(0); // the message's text over the canvas
            g.fillRect(0, 0, shown.getWidth(), shown.getHeight());
            // showNotify is the canvas coming back; the render after it must cover the black fill.
            app.showNotify();
            app.render(g);
            shown.getRGB(px, 0, 1, 5, 60, 1, 1); // above the dialog
            px[1] = 1;
         }
      });
      App.waitFor("the frame", new App.Check() {
         public boolean done() {
            return px[1] == 1;
         }
      });
      // Bits 8 to 15 are the green channel; over 128 means the page's light background showed, not
      // the black fill.
      assertTrue((px[0] >> 8 & 255) > 128); // the page's white under the dialog's shade
   }

   @Test
   public void findInPageCountsAndStepsThroughTheHits() throws Exception {
      open(App.serve("<html><body><p>An apple.</p><p>Two apples.</p></body></html>") + "find");
      event(35); // find: the inline input, drawn at its place
      assertTrue(Profiles.get().getSize() > 0);
      Profiles.get().appendInput("apple"); // typed
      // Both paragraphs hold "apple", so 2 hits; one Down then moves to the second, index 1.
      assertEquals(2, app.callbackTarget.find.count);
      App.key(-2); // down: the next hit
      assertEquals(1, app.callbackTarget.find.index);
      Profiles.get().appendInput("z");
      assertEquals("0/0", Profiles.get().middleKey.getLabel()); // not found
      App.key(-7); // cancel
      assertFalse(Profiles.isEnabled());
   }

   @Test
   public void shareMenuModeItemsAreNamedForTheModeTheySelect() throws Exception {
      int[] names = {148, 149, 150, 151, 152}; // the modes that event 123 names
      event(-13);
      // names maps Settings.mode to a string id; event -13 must pick a mode named by string 552,
      // event -12 one named by string 404.
      assertEquals(Strings.get(552), Strings.get(names[Settings.mode]));
      event(-12);
      assertEquals(Strings.get(404), Strings.get(names[Settings.mode]));
      assertEquals(Strings.get(404), Strings.get(405)); // the key mapping's name of event -12
   }

   @Test
   public void phoneLinksReachThePhone() throws Exception {
      app.openUrl("tel:5551234");
      waitFor("the number box", "5551234");
      // The number box's Call soft key has id 800 and has to reach the phone as a tel: request.
      app.commandAction(new SoftKey("Call", (short) 800), app.display.getCurrent()); // its Call key
      app.openUrl("wtai://wp/mc;5556789");
      waitFor("the number box", "5556789");
      app.commandAction(new SoftKey("Call", (short) 800), app.display.getCurrent());
      app.openUrl("rtsp://127.0.0.1/clip");
      app.openUrl("ext:play:rtsp://127.0.0.1/song");
      assertEquals("[tel:5551234, tel:5556789, rtsp://127.0.0.1/clip, rtsp://127.0.0.1/song]", asked.toString());

      app.openUrl("sms:5550000?body=hi");
      assertEquals("ext:sms", page().url);
      for (int i = 0; i < 3; i++) {
         App.key(-2); // number, text, Send
      }
      App.key(-5);
      // Send builds the request again from the form: number 5550000 and body "hi" give
      // "sms:5550000?body=hi".
      waitFor("the SMS", "sms:5550000?body=hi");
      open(site + "s");
      event(63); // share the page
      assertEquals("ext:sms", page().url);
      // Form value [1][1], the message text, is the page address followed by " (Web Browser)".
      assertEquals(site + "s (Web Browser)", page().getFormValues()[1][1]);
   }

   @Test
   public void helpShortcutKeysAndFeedback() throws Exception {
      event(7);
      assertEquals("ext:lp:lp_help", page().url);
      app.openUrl("ext:shortcut_key"); // the help page's link
      assertTrue(page().scrollY > 0);
      event(-108); // the help menu
      assertEquals("Help", page().title);
      String feedback = Settings.startUrl;
      Settings.startUrl = site + "feedback"; // the service's feedback page (a setting)
      event(95); // feedback
      assertFalse(app.hasOpenPages());
      App.waitFor("the feedback page", new App.Check() {
         public boolean done() {
            return Settings.startUrl.equals(page().url);
         }
      });
      Settings.startUrl = feedback;
   }

   @Test
   public void pauseResumeAndExitSaveTheState() throws Exception {
      open(site + "p");
      Settings.pref29 = 7;
      WebClient.midlet.pauseApp();
      WebClient.midlet.startApp();
      assertEquals(site + "p", page().url);
      Settings.pref29 = 0;
      Settings.load();
      assertEquals(7, Settings.pref29);

      event(-127); // exit: asks first
      assertTrue(app.hasOpenPages());
      // 8 is set only after the question, so reading 8 back shows that the exit itself saved.
      Settings.pref29 = 8;
      try {
         // The proxy throws at notifyDestroyed; catching it lets the saved value be checked after
         // the quit.
         event(-127); // OK
      } catch (IllegalStateException quit) {
      }
      assertTrue(asked.contains("destroyed"));
      Settings.pref29 = 0;
      Settings.load();
      assertEquals(8, Settings.pref29);
   }

   @Test
   public void reloadBuildsLocalPagesAgain() throws Exception {
      event(8); // the history page
      Page history = page();
      event(14); // reload
      assertNotSame(history, page());
      assertEquals("ext:lp:lp_history", page().url);
      assertFalse(app.getCurrentTab().isBusy());
      event(37); // the settings menu, a page with no address, as a saved settings page reloads it
      event(14);
      assertFalse(app.getCurrentTab().isBusy());
   }

   @Test
   public void themesAreChosenOnTheServicesPage() throws Exception {
      open(Settings.sessionUrl); // the theme note's address
      page().setIndex(1);
      assertEquals("ext:use_theme:1", page().getLinkUrl());
      app.openUrl(page().getLinkUrl());
      Settings.theme = 0;
      Settings.load();
      assertEquals(1, Settings.theme);
      // Theme 1 inverts this colour: 0xffffff - 0xe8e8e8 is 0x171717.
      assertEquals(0xffffff - 0xe8e8e8, Settings.colors[213]); // dark rows in the download manager
      assertEquals(0x333333, Settings.colors[250]); // the file manager's rows on the white page stay dark
      app.openUrl("ext:use_theme:0");
   }

   @Test
   public void clearingStartPageEntriesBringsBackTheGivenOnes() throws Exception {
      event(1);
      DeviceInfo d = DeviceInfo.get();
      int given = d.entries.size();
      // Deleting one entry and then clearing must bring back the given list, so load finds the
      // same count as before.
      d.deleteAt(0);
      d.clear(); // Clear data, "Start page entries"
      d.load(); // as the next start does
      assertEquals(given, d.entries.size());
   }

   @Test
   public void helpShowsTheVersionOnce() throws Exception {
      event(7);
      String version = null;
      for (int i = 0; i < page().root.count; i++) {
         String t = Resource.stringOf(page().root.elementAt(i), Page.A_TEXT);
         // Keeps the last text holding the build number; with none, version stays null and trim
         // below throws.
         version = t != null && t.indexOf(AppContext.buildNumber) >= 0 ? t : version;
      }
      assertEquals("Version: " + AppContext.buildNumber, version.trim());
   }
}
