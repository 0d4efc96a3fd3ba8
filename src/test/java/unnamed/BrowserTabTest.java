/*
 * Checks a BrowserTab's page history using pages that carry only an address. Going back and forth
 * moves among the pages set, and setting a page after going back drops the pages ahead of the
 * current one.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BrowserTabTest {

    private static Page page(String url) {
        Page p = Page.create();
        p.setUrl(url);
        return p;
    }

    @Test
    public void goesBackAndForwardThroughThreePages() {
        // The tab is given null and no app around it, so only its own history is used.
        BrowserTab tab = new BrowserTab(null);
        Page a = page("http://a/"), b = page("http://b/"), c = page("http://c/");
        tab.setPage(a);
        tab.setPage(b);
        tab.setPage(c);
        assertSame(c, tab.getPage());
        assertFalse(tab.canGoForward());

        tab.refreshContent(); // back (event 12)
        assertSame(b, tab.getPage());
        tab.refreshContent();
        assertSame(a, tab.getPage());
        assertFalse(tab.canGoBack());

        tab.runPendingAction(); // forward (event 11)
        assertSame(b, tab.getPage());
        // After going forward to b, a is again the page before it.
        assertSame(a, tab.getPreviousPage());
        assertTrue(tab.hasPendingAction());

        // a new page after going back drops the pages ahead
        Page d = page("http://d/");
        // d takes the place of c, which was ahead of b.
        tab.setPage(d);
        assertSame(d, tab.getPage());
        assertFalse(tab.canGoForward());
        tab.refreshContent();
        assertSame(b, tab.getPage());
        assertSame(b, tab.findPage("http://b/"));
        // b is still held by the tab and can be found, but c was dropped when d was set.
        assertNull(tab.findPage("http://c/"));
    }
}
