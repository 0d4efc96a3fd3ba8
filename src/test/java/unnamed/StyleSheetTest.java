/*
 * Checks that one parsed sheet gives a p inside a div, carrying an id and two classes, its four
 * matching rules sorted by weight, and that a two-value margin shorthand fills its sides in px.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

// StyleSheet parses rules and gives those of an element in cascade order (StyleBuilder entries).
public class StyleSheetTest {

    /**
     * Finds the slot of the color property in the builder's property list and reads the value
     * stored in that slot.
     */
    private static int color(StyleBuilder s) {
        return s.values[s.indexOf(StyleBuilder.COLOR_PROP)];
    }

    @Test
    public void collectsRulesForIdClassAndDescendantInCascadeOrder() {
        StyleSheet sheet = new StyleSheet().parse("http://h/a.css",
                "#top { color: #000001 } p { color: #000002; margin: 1px 2px } "
                + ".note { color: #000003 } div p { color: #000004 } span { color: #000005 }", 1);
        Hashtable attrs = new Hashtable();
        attrs.put("id", "top");
        attrs.put("class", "x note");

        // the p inside a div: collect on the div first to get its descendant selectors
        Vector rules = new Vector(), child = new Vector(), desc = new Vector();
        // No rule selects a bare div, so nothing lands in rules, while "div p" leaves its nested
        // sheet in desc.
        sheet.collectRules("div", null, new Hashtable(), rules, child, desc);
        assertEquals(0, rules.size());
        rules = new Vector();
        // A fresh vector here keeps any descendant selectors of the p apart from those the div
        // left in desc.
        sheet.collectRules("p", null, attrs, rules, child, new Vector());
        for (int i = 0; i < desc.size(); i++) {
            ((StyleSheet) desc.elementAt(i)).collectRules("p", null, attrs, rules, child, new Vector());
        }
        // element (1), element+element (2), class (100), id (10000)
        assertEquals(4, rules.size());
        assertEquals(2, color((StyleBuilder) rules.elementAt(0)));
        assertEquals(4, color((StyleBuilder) rules.elementAt(1)));
        assertEquals(3, color((StyleBuilder) rules.elementAt(2)));
        assertEquals(1, color((StyleBuilder) rules.elementAt(3)));
        StyleBuilder p = (StyleBuilder) rules.elementAt(0);
        // The second value, 2px, is expected at both MARGIN + 1 and MARGIN + 3, held as 2000.
        assertEquals(2000, p.values[p.indexOf(StyleBuilder.MARGIN + 1)]);
        assertEquals(StyleBuilder.PX, p.units[p.indexOf(StyleBuilder.MARGIN + 3)]);
    }
}
