package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import org.junit.Test;

/** The start, the soft keys and the options menu (jobs 1 and 17), run from the start. */
public class StartJobsTest {

   @Test
   public void startShowsTheStartPageWithItsSoftKeys() throws Exception {
      // Read before App.start: a null canvas means no earlier test class in this JVM started the
      // MIDlet.
      boolean first = WebClient.canvas == null;
      AppContext app = App.start();
      assertTrue(WebClient.midlet.startupDone);
      if (first) {
         // (when another test class started the MIDlet first, its pages may be open)
         assertSame(app, WebClient.midlet.display.getCurrent());
         assertEquals(1, app.openTabs.size());
      }
      // Event 1 is Home, which shows the start page whatever tabs are open.
      app.handleEvent((byte) 1, (byte) 0, null);
      assertTrue(app.getCurrentTab().isStartPage());
      assertEquals(Strings.get(323), app.getSoftKey(1).getLabel());
      assertEquals(Strings.get(324), app.getSoftKey(3).getLabel());
   }

   @Test
   public void leftSoftKeyOpensTheMenuWhoseItemsRunByDigit() throws Exception {
      final AppContext app = App.start();
      app.handleEvent((byte) 1, (byte) 0, null);
      // The left soft key opens the menu. Its left label then changes to string 331.
      App.key(-6);
      assertEquals(4, app.alertScreen.mode);
      assertEquals(Strings.get(331), app.getSoftKey(1).getLabel());
      App.key(-2);
      App.key(-5);
      assertEquals(2, app.alertScreen.mode);
      assertTrue(app.hasVisibleMenu());
      // The right soft key closes the menu and the start page's labels return.
      App.key(-7);
      assertFalse(app.hasVisibleMenu());
      assertEquals(Strings.get(323), app.getSoftKey(1).getLabel());
      App.key(-6);
      App.key(-2);
      App.key(-5);
      // The digit runs menu item 5 directly, without moving to it.
      App.key('5');
      App.waitFor("page info", new App.Check() {
         public boolean done() {
            return AppContext.hasOpenPages();
         }
      });
      assertEquals("ext:pg_attribute", app.getCurrentTab().getPage().id);
      assertFalse(app.hasVisibleMenu());
      // The right key closes page info, leaving no open pages.
      App.key(-7);
      assertFalse(AppContext.hasOpenPages());
      assertEquals(Strings.get(323), app.getSoftKey(1).getLabel());
   }

   @Test
   public void homeShowsTheNavigationViewAndTheRightKeyOpensTheViewSwitcher() throws Exception {
      AppContext app = App.start();
      // Layers left by earlier tests would otherwise catch the keys below.
      App.closeLayers();
      app.handleEvent((byte) 1, (byte) 0, null);
      app.openUrl("ext:bmk"); // the start page's Bookmarks link: its Bookmarks view
      assertEquals("ext:lp:lp_favor", App.page().url);
      app.handleEvent((byte) 1, (byte) 0, null); // Home
      assertEquals("ext:lp:lp_navi", App.page().url);
      App.key(-7); // the right soft key: the switcher
      assertTrue(app.startMenu.visible);
      App.key('2'); // Downloads
      assertTrue(App.page().screen instanceof TransferScreen);
      app.handleEvent((byte) 1, (byte) 0, null);
   }

   @Test
   public void aCommandRunForANewTabLeavesNoWaitingTab() throws Exception {
      AppContext app = App.start();
      App.closeLayers();
      int tabs = app.openTabs.size();
      app.openUrlIn("ext:bmk", 0, 0, app.newEmptyTab()); // shown in the current tab
      // Shown in the current tab, so the empty tab made for it is never added.
      assertEquals(tabs, app.openTabs.size());
      app.handleEvent((byte) 1, (byte) 0, null);
      app.openUrlIn("ext:dwlist_offline", 1, 10, app.newEmptyTab()); // an entry's Open in new tab
      App.closeLayers(); // Cancel: the start tab is shown again
      // Cancelling must bring back the start tab, not leave a blank one waiting.
      assertTrue(app.getCurrentTab().isStartPage());
   }
}
