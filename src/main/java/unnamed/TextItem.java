/*
 * Holds a text with a count of zero and an index of -1.
 */
package unnamed;

public final class TextItem {
    public int count = 0;
    public int index = -1;
    public String text;

    public TextItem(String text) {
        this.text = text;
    }
}
