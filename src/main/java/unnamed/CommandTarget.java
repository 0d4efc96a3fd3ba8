package unnamed;

// The receiver of a text input of kind 1 opened for a page (the find text): it keeps the text, the hit count and the current hit.
public final class CommandTarget {
    public final Page page;
    public final TextItem find = new TextItem("");

    public CommandTarget(Page page) {
        this.page = page;
    }

    /** Opens the input (at the top of the screen): inline when supported, otherwise in a TextBox; text is the starting text. */
    public void start(boolean inline, String text) {
        // One line of font 0 plus 4 pixels high, full screen width.
        Profiles.get().setBounds((short) 0, (short) 0, (short) AppContext.getInstance().getWidth(), (short) (StreamUtil.fontHeight(0) + 4));
        Profiles.get().configure((byte) 1, (byte) (inline ? 1 : 0), text, 256, 0);
    }

    /** The text was changed: a new search starts at its first hit. */
    public void onText(String text) {
        // Null or unchanged text keeps the current hit instead of restarting.
        if (text != null && !text.equals(find.text)) {
            find.text = text;
            find.count = page.find(find.text, 0);
            // With no hits index becomes -1, so the key shows "0/0".
            find.index = find.count > 0 ? 0 : -1;
            showHit();
        }
    }

    /** Up (1) or down (6): the previous or the next hit. */
    public void onSelect(int key) {
        if (find.count > 0) {
            // Up adds count-1, one step back with wraparound: count 5, index 0 gives 4.
            find.index = (find.index + (key == 1 ? find.count - 1 : 1)) % find.count;
            page.find(find.text, find.index);
            showHit();
        }
    }

    /** The hit shown and the hit count ("0/0": not found) on the input's middle soft key. */
    private void showHit() {
        Profiles.get().middleKey = new SoftKey((find.index + 1) + "/" + find.count, (short) -1);
        AppContext.getInstance().updateSoftKeys();
        AppContext.getInstance().postEvent(2359418);
    }

    /** 1 confirmed, -1 confirmed with the other choice: the input closes and the text stays. */
    public void onResult(byte result) {
        // The result is not checked; both choices keep the typed text.
        onText(Profiles.get().getTypedText());
        Profiles.get().hide();
    }

    /** The TextBox's answer: ok with its text. */
    public void onResult(boolean ok, String text) {
        if (ok) {
            onText(text);
        }
        Profiles.get().hide();
    }

    /** Cancel: the input closes and the mark goes. */
    public void close() {
        // Null text clears the page's hit mark.
        page.find(null, 0);
        Profiles.get().clear();
    }
}
