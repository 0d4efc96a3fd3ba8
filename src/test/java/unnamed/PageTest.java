package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

// An HTML document read into a Page: title, links in focus order, form values, CSS, saved pages.
public class PageTest {

    /**
     * "/one.html" resolves to the host root and "two.html" to /dir/. The form has a text field, a
     * hidden field, one checked and one unchecked checkbox, and a submit button.
     */
    static final String HTML = "<html><head><title>My &amp; page</title>"
            + "<style>p.note { color: #ff0000 }</style></head><body>"
            + "<p>First paragraph.</p><p class=\"note\">Second <b>one</b>.</p>"
            + "<a href=\"/one.html\">One</a> <a href='two.html'>Two</a> <img src=\"pic.png\" alt=\"pic\">"
            + "<form action=\"/find\" method=\"post\"><input name=\"q\" value=\"abc\">"
            + "<input type=\"hidden\" name=\"h\" value=\"1\"><input type=\"checkbox\" name=\"c\" value=\"y\" checked>"
            + "<input type=\"checkbox\" name=\"d\" value=\"z\"><input type=\"submit\" value=\"Go\"></form></body></html>";

    /**
     * Each test parses its own fresh Page, so focus and form edits in one test do not reach
     * another.
     */
    static Page load() throws Exception {
        Page page = Page.create();
        page.setUrl("http://host/dir/index.html");
        page.load(HTML.getBytes("UTF-8"), null);
        return page;
    }

    // all text of the page in order, and the targets of its links in focus order
    static String text(Page p) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < p.root.count; i++) {
            byte[] d = p.root.elementAt(i);
            // A text node per string, joined by '|': "Second <b>one</b>." yields "Second |one|.|"
            // because the bold splits it into three nodes.
            if (d[0] == Page.TEXT) sb.append(Resource.stringOf(d, Page.A_TEXT)).append('|');
        }
        return sb.toString();
    }

    static String links(Page p) {
        StringBuffer sb = new StringBuffer();
        // Focus moves to each focusable element in order, and only those with a link URL add to
        // the result, so form fields add nothing; the page's focus is left on the last one.
        int[] order = p.focusOrder();
        for (int i = 0; i < order.length; i++) {
            p.setFocus(p.root, order[i], 0);
            if (p.getLinkUrl() != null) sb.append(p.getLinkUrl()).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void readsTitleLinksAndForm() throws Exception {
        Page page = load();
        assertEquals("My & page", page.getTitle());
        assertEquals("First paragraph.|Second |one|.|One| |Two| |", text(page));
        assertEquals("http://host/one.html http://host/dir/two.html ", links(page));
        assertEquals(1, page.sourceUrls.size());

        int[] order = page.focusOrder();
        // The third focusable element comes after the two links: the text field q.
        page.setFocus(page.root, order[2], 0); // the text field
        String[][] values = page.getFormValues();
        // Row 0 holds field names and row 1 their values, by field index; the unchecked box d has
        // an empty value, which gives the trailing space in "abc 1 y ".
        assertEquals("q h c d", values[0][0] + " " + values[0][1] + " " + values[0][2] + " " + values[0][3]);
        assertEquals("abc 1 y ", values[1][0] + " " + values[1][1] + " " + values[1][2] + " " + values[1][3]);
        page.append("xyz".toCharArray());
        // order[4] is box d, after the links, the text field and box c.
        page.setFocus(page.root, order[4], 0); // fire on the box d ticks it
        // Key 8 on the focused checkbox ticks it, so d's value becomes "z".
        page.handleKey(8, 0);
        values = page.getFormValues();
        assertEquals("xyz", values[1][0]);
        assertEquals("z", values[1][3]);
        // The form's action comes back resolved against the page URL, together with its method.
        String[] form = page.getForm(page.getCommandBytes());
        assertEquals("http://host/find post", form[0] + " " + form[1]);
    }

    @Test
    public void styleRuleChangesTheElementItSelects() throws Exception {
        Page page = load();
        // style keeps the element type of the latest BLOCK node; first and second start at -2, so
        // if a paragraph is missing the asserts fail instead of matching -1.
        int style = -1, first = -2, second = -2;
        for (int i = 0; i < page.root.count; i++) {
            byte[] d = page.root.elementAt(i);
            if (d[0] == Page.BLOCK) style = Resource.getElementType(d);
            String t = d[0] == Page.TEXT ? Resource.stringOf(d, Page.A_TEXT) : "";
            // The colour lookup uses the block that holds the text: the plain paragraph gives -1,
            // and the "note" paragraph gives 0xff0000 from the style rule.
            if (t.startsWith("First")) first = page.lookup(style, StyleBuilder.COLOR_PROP);
            if (t.startsWith("Second")) second = page.lookup(style, StyleBuilder.COLOR_PROP);
        }
        assertEquals(-1, first);
        assertEquals(0xff0000, second);
    }

    @Test
    public void savedPageReadsBack() throws Exception {
        Page page = load();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        page.writeTo(new DataOutputStream(bytes));
        Page back = Page.create();
        back.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // finishRead() follows readFrom() before the page is used, and the page must then report
        // itself as loaded.
        back.finishRead();
        assertTrue(back.isLoaded());
        assertEquals("My & page", back.getTitle());
        // The read-back page must give the same text and link sequences as the page it was saved
        // from.
        assertEquals(text(page), text(back));
        assertEquals(links(page), links(back));
    }
}
