package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Key mapping: a key rebound and saved on KeyMappingScreen runs its action after a restart; the '#' menu by digits.
public class KeyJobsTest {

    private static String shown(AppContext app) {
        return app.getCurrentTab().getPage().url;
    }

    /** The start page on its navigation entry. */
    private static void home(AppContext app) {
        app.notifyEvent((byte) 1);
        app.handleEvent((byte) -124, (byte) 0, null);
        assertEquals("ext:lp:lp_navi", shown(app));
    }

    @Test
    public void reboundKeyRunsItsActionAfterRestart() throws Exception {
        AppContext app = App.start();
        // Opens the key mapping screen, as OK below and the restore of defaults show.
        app.handleEvent((byte) -103, (byte) -128, null);
        for (int i = 0; i < 13; i++) {
            App.key(-2); // down to the row of "Bookmarks"
        }
        // '7' binds the focused row's action to that key.
        App.key('7');
        App.key(-6); // OK: saved
        assertFalse(KeyMappingScreen.visible);

        KeyMappingScreen.loadKeyTable(); // a restart: the defaults, then what was saved
        KeyMappingScreen.load();
        home(app);
        App.key('7');
        // After the reload, '7' opens the bookmarks page instead of its default action.
        assertEquals("ext:lp:lp_favor", shown(app));

        app.handleEvent((byte) -103, (byte) -128, null);
        app.handleEvent((byte) -116, (byte) 1, null); // restore defaults
        App.key(-7);
        assertEquals(12, KeyMappingScreen.getCommand('7')); // refresh content again
    }

    /** A drag of half a row and a bit moves the key list on by one row, once; the next key binds that row. */
    @Test
    public void dragScrollsTheKeyList() throws Exception {
        AppContext app = App.start();
        app.handleEvent((byte) -103, (byte) -128, null);
        // One row of the key list is one line of the current font.
        int row = StreamUtil.fontHeight(AppContext.currentFont);
        try {
            app.keyMappingScreen.handlePointer(200, 0); // press
            // Up by row / 2 + 1, just over half a row, which is enough to move on one row. The
            // second call at the same place must not move a second row.
            app.keyMappingScreen.handlePointer(200 - row / 2 - 1, 2); // drag up
            app.keyMappingScreen.handlePointer(200 - row / 2 - 1, 2); // held still
            App.key('7');
            assertEquals(102, KeyMappingScreen.getCommand('7')); // the second row's action
        } finally {
            App.key(-7); // Cancel
            App.closeLayers();
        }
    }

    /** Cancel on the key mapping screen gives the Settings menu under it its own soft keys back. */
    @Test
    public void cancelledKeyMappingLeavesTheMenuItsSoftKeys() throws Exception {
        AppContext app = App.start();
        home(app);
        app.notifyEvent((byte) 37); // the Settings menu: no left key, Close
        // Kept to check by identity that Cancel gives back this same soft key, not a new one.
        SoftKey close = app.getSoftKey(3);
        app.handleEvent((byte) -103, (byte) -128, null);
        App.key('5');
        App.key(-7); // Cancel
        // The Settings menu has no left key, and none must come back from the key mapping screen.
        assertEquals(null, app.getSoftKey(1));
        assertSame(close, app.getSoftKey(3));
        App.closeLayers();
    }

    @Test
    public void hashMenuRunsTheItemOfADigit() throws Exception {
        AppContext app = App.start();
        home(app);
        App.key('#');
        assertEquals(-125, app.overlayMenu.type);
        App.key('2'); // "2.Bookmarks"
        assertEquals("ext:lp:lp_favor", shown(app));
    }

    @Test
    public void softKeyActsOnceOnTheScreenItWasPressedOn() throws Exception {
        AppContext app = App.start();
        home(app);
        UrlBarPanel.getInstance().show(true, (byte) 0, null); // the inline address bar, as on a touch screen
        App.key(-6); // its OK
        assertFalse(app.alertScreen.mode == 4); // the release does not open the grid menu too
        app.handleEvent((byte) 33, (byte) 0, null); // page info, a layer
        app.showScreen("Copied", app); // an alert: the right soft key's press closes it
        app.keyReleased(-7); // its release reaches the canvas
        // The pause lets any action of the stray release happen before the pages are checked.
        Thread.sleep(150);
        assertTrue(app.hasOpenPages());
        App.closeLayers();
    }
    /** The '#' menu's last line names what it does: Full screen, which lays the page over the bars, then Exit full screen. */
    @Test
    public void hashMenuFullScreenLineFollowsTheState() throws Exception {
        AppContext app = App.start();
        home(app);
        for (int i = 0; i < 2; i++) {
            App.key('#');
            App.key(-1); // up: the last line
            // The first pass expects string 361 with full screen off. The second expects 401 after
            // the '#' below switched it on, and switches it back off.
            assertEquals("#." + Strings.get(i == 0 ? 361 : 401), ((Object[]) app.overlayMenu.getSelectedItem())[1]);
            App.key('#');
            assertEquals(i == 0, AppContext.layoutMode != 0);
        }
    }

    /** The key map's page keys: 8 bottom, 2 page up, 6 top, 4 page down. */
    @Test
    public void digitKeysMoveThePageAsNamed() throws Exception {
        final AppContext app = App.start();
        StringBuffer html = new StringBuffer("<html><body>");
        // 200 lines make the page taller than the screen, so the bottom is at a scrollY above 0.
        for (int i = 0; i < 200; i++) {
            html.append("<p>line ").append(i).append("</p>");
        }
        final String url = App.serve(html.append("</body></html>").toString());
        app.openUrl(url);
        App.waitFor("the page", new App.Check() {
            public boolean done() {
                return App.page() != null && url.equals(App.page().url) && !app.getCurrentTab().isBusy()
                        && app.display.getCurrent() == app; // no alert of another job left over it
            }
        });
        App.key('8');
        int bottom = App.page().scrollY;
        assertTrue(bottom > 0);
        App.key('2');
        assertTrue(App.page().scrollY < bottom);
        App.key('6');
        assertEquals(0, App.page().scrollY);
        App.key('4');
        assertTrue(App.page().scrollY > 0);
    }
    /** '*' reloads the page each time, also as the emulator sends it: released as '8', then pressed as a repeat. */
    @Test
    public void starReloadsThePageEachTime() throws Exception {
        final AppContext app = App.start();
        final String url = App.serve("<html><body><p>star</p></body></html>");
        app.openUrl(url);
        // Waits for the request of the first load, so the count below does not include it.
        waitServed(app, App.served);
        int served = App.served;
        app.keyPressed('*');
        // A release reported as '8' must not stop the reload started by '*'.
        app.keyReleased('8');
        waitServed(app, served);
        // A repeat of '*' must reload once more, as another request to the server.
        app.keyRepeated('*');
        waitServed(app, served + 1);
    }

    private static void waitServed(final AppContext app, final int before) throws Exception {
        App.waitFor("a request", new App.Check() {
            public boolean done() {
                return App.served > before && !app.getCurrentTab().isBusy() && app.display.getCurrent() == app;
            }
        });
    }
}
