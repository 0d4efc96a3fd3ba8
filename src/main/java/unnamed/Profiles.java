package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import cn.uc.application.app.WebClient;

/**
 * The text input of the address bar (kind 2), the search bar (3), a page's text field (0) and a
 * CommandTarget (1): drawn inline on the canvas, or a TextBox when inline input is off. What
 * happens is told to AppContext as input events (handleEvent -94): 0 the text changed (String),
 * 1 confirmed, 2 cancelled, 3 up or down, or the search bar's left or right (Integer key), 4 shown or hidden
 * over a page (Boolean).
 */
public final class Profiles implements CommandListener {
    private static Profiles instance = null;
    public byte kind = 0;
    /** The text typed so far. */
    public String inputText = "";
    /** The completion shown after the typed text; right at the end of the text takes it. */
    public String suffix = "";
    /** True while the suggestion list under the bar has the focus. */
    public boolean listActive = false;
    /** True while the input takes the canvas's key presses and releases. */
    public boolean sharedMode = false;
    /** How far the input sits below the top of the bar it belongs to. */
    public int topOffset = 0;
    /** A confirmed address goes back to the bar with its suggestions instead of being opened. */
    public static boolean useAlternate = false;
    /** The address bar's content is to be built again. */
    public static boolean dirty = false;
    public SoftKey leftKey;
    public SoftKey middleKey = null;
    public SoftKey rightKey;
    private boolean open = false;
    private boolean inline = false;
    private int caret = 0;
    private int maxLength = 1024;
    private int constraints = 0;
    /** 1 types capital letters. */
    private byte letterCase = 0;
    private short x, y, width, height;
    private TextBox box = null;
    private Command okCommand;
    private Command cancelCommand;

    private Profiles() {
        leftKey = new SoftKey(Strings.get(328), (short) -1);
        rightKey = new SoftKey(Strings.get(324), (short) -1);
    }

    public static synchronized Profiles get() {
        if (instance == null) {
            instance = new Profiles();
        }
        return instance;
    }

    /** True while an input is shown inline and takes the keys. */
    public static boolean isReady() {
        // Both open and inline: an input in a TextBox takes no canvas keys.
        return instance != null && instance.open && instance.inline;
    }

    /** True while an input is open, inline or in its TextBox. */
    public static boolean isEnabled() {
        return instance != null && instance.open;
    }

    /** Inline input needs a full keyboard or a touch screen. */
    public static boolean isAllowed() {
        return Platform.isQwerty() || AppContext.getInstance().hasPointerEvents();
    }

    public boolean isIdle() {
        return !open;
    }

    /** Opens an input of the kind: inline (mode 1) or in a TextBox (mode 0), with flags as TextField constraints. */
    public void configure(byte type, byte mode, String text, int max, int flags) {
        kind = type;
        middleKey = null; // a find input shows its hits there
        inputText = text == null ? "" : text;
        caret = inputText.length();
        suffix = "";
        listActive = false;
        maxLength = max;
        constraints = flags;
        open = true;
        // Any mode other than 1 opens a TextBox. sharedMode routes the canvas keys here only when
        // inline.
        if (mode == 1) {
            inline = true;
            sharedMode = true;
            DeviceProfile.getInstance().show();
            repaint();
        } else {
            inline = false;
            sharedMode = false;
            openBox();
        }
    }

    /** Places the inline input. */
    public void setBounds(short x, short y, short w, short h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    /** Shows the inline input over a page's text field at the given place. */
    public void show(short x, short y, short w, short h) {
        setBounds(x, y, w, h);
        open = inline = sharedMode = true;
        DeviceProfile.getInstance().show();
        if (kind == 0) {
            post(4, Boolean.TRUE);
        }
        repaint();
    }

    public void hide() {
        // Taken before the flags are cleared. Only an inline page field posts the hidden event,
        // matching the shown event from show.
        boolean wasInline = open && inline;
        open = inline = sharedMode = listActive = false;
        // Dropping the box makes commandAction ignore any command still coming from it.
        box = null;
        if (DeviceProfile.isShown()) {
            DeviceProfile.getInstance().close();
        }
        if (wasInline && kind == 0) {
            post(4, Boolean.FALSE);
        }
        repaint();
    }

    /** Empties the input and closes it. */
    public void clear() {
        inputText = "";
        suffix = "";
        caret = 0;
        hide();
    }

    public String getTypedText() {
        return inputText;
    }

    public void setCompletion(String s) {
        suffix = s == null ? "" : s;
        repaint();
    }

    public void refreshList() {
        repaint();
    }

    /** The height the inline input takes. */
    public int getSize() {
        return height;
    }

    public void setSavedByte(byte b) {
        letterCase = b;
    }

    /** The address of the page shown becomes the text to edit. */
    public void save(String url) {
        if (open && url != null) {
            inputText = url;
            caret = url.length();
            suffix = "";
            repaint();
        }
    }

    /** The text from the TextBox, or a picked history entry, confirms the input. */
    public void submit(String s) {
        inputText = s == null ? "" : s;
        caret = inputText.length();
        commitInput();
    }

    public void appendInput(String s) {
        if (s != null) {
            // Inserts at the caret, not at the end. The length limit is checked by handle before
            // calling this.
            inputText = inputText.substring(0, caret) + s + inputText.substring(caret);
            caret += s.length();
            post(0, inputText);
        }
    }

    public void commitInput() {
        post(0, inputText);
        post(1, null);
    }

    /** A key (action 0 press, 1 repeat, 2 release) of the canvas while the input takes keys. */
    public void handle(int key, int action) {
        // Releases and keys after closing are ignored.
        if (!open || action == 2) {
            return;
        }
        // The search bar checks left and right before the caret moves, so its arrows never move
        // the caret.
        if (kind == 3 && (key == 2 || key == 5)) {
            post(3, new Integer(key)); // the search bar: left and right pick its engine
            return;
        }
        switch (key) {
            // -7 cancels. -6 and select confirm without posting the text again, because every
            // change already posted it.
            case -7:
                post(2, null);
                return;
            case -6:
            case 8:
                post(1, null);
                return;
            case 1:
            case 6:
                post(3, new Integer(key));
                return;
            case 2:
                if (caret > 0) {
                    caret--;
                }
                break;
            // Right at the end of the text takes the completion, which becomes typed text.
            case 5:
                if (caret < inputText.length()) {
                    caret++;
                } else if (suffix.length() > 0) {
                    inputText += suffix;
                    suffix = "";
                    caret = inputText.length();
                    post(0, inputText);
                }
                break;
            // -8 deletes the character before the caret.
            case -8:
                if (caret > 0) {
                    inputText = inputText.substring(0, caret - 1) + inputText.substring(caret);
                    caret--;
                    post(0, inputText);
                }
                break;
            default:
                // Only printable keys (32 and up) are typed, and only while the text is below
                // maxLength, e.g. under 1024.
                if (key >= 32 && inputText.length() < maxLength) {
                    char c = (char) key;
                    appendInput(String.valueOf(letterCase == 1 ? Character.toUpperCase(c) : c));
                }
                break;
        }
        repaint();
    }

    public void paint(GfxContext g) {
        if (!open || !inline || width <= 0) {
            return;
        }
        Font f = g.getFont();
        g.save();
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(0x3385D1);
        g.drawRect(x, y, width - 1, height - 1);
        g.clipRect(x + 2, y, width - 4, height);
        // the text moves left so that the caret stays inside the box
        int shift = Math.max(0, f.substringWidth(inputText, 0, caret) - (width - 8));
        int tx = x + 3 - shift, ty = y + (height - f.getHeight()) / 2;
        g.setColor(0);
        g.drawString(inputText, tx, ty);
        if (suffix.length() > 0) {
            int sx = tx + f.stringWidth(inputText);
            g.setColor(0xDDEBF7);
            g.fillRect(sx, ty, f.stringWidth(suffix), f.getHeight());
            g.setColor(0x878787);
            g.drawString(suffix, sx, ty);
        }
        g.restore();
    }

    /** The caret, over everything else. */
    public void paintForeground(GfxContext g) {
        // The caret is hidden while the suggestion list has the focus.
        if (!open || !inline || listActive || width <= 0) {
            return;
        }
        Font f = g.getFont();
        // The shift must match paint exactly, or the caret drifts off the drawn text.
        int shift = Math.max(0, f.substringWidth(inputText, 0, caret) - (width - 8));
        int cx = x + 3 - shift + f.substringWidth(inputText, 0, caret);
        int ty = y + (height - f.getHeight()) / 2;
        g.setColor(0);
        g.drawLine(cx, ty, cx, ty + f.getHeight() - 1);
    }

    public void commandAction(Command c, Displayable d) {
        if (d != box) {
            return;
        }
        String text = box.getString();
        // The canvas is made current again before submit, so the events posted next find it shown.
        Display.getDisplay(WebClient.midlet).setCurrent(AppContext.getInstance());
        box = null;
        if (c == okCommand) {
            submit(text);
        } else {
            post(2, null);
        }
    }

    private void openBox() {
        String title = kind == 2 ? Strings.get(36) : kind == 3 ? Strings.get(274) : "";
        try {
            // TextBox rejects text longer than its size, so the size is at least the text's
            // length.
            box = new TextBox(title, inputText, Math.max(maxLength, inputText.length()), constraints);
        } catch (IllegalArgumentException e) {
            // Constraints the phone rejects fall back to 0, which allows any text.
            box = new TextBox(title, inputText, Math.max(maxLength, inputText.length()), 0);
        }
        okCommand = new Command(Strings.get(328), Command.OK, 1);
        cancelCommand = new Command(Strings.get(324), Command.BACK, 1);
        box.addCommand(okCommand);
        box.addCommand(cancelCommand);
        box.setCommandListener(this);
        Display.getDisplay(WebClient.midlet).setCurrent(box);
    }

    private static void post(int code, Object data) {
        AppContext.getInstance().handleEvent((byte) -94, (byte) code, data);
    }

    private static void repaint() {
        AppContext c = AppContext.getInstance();
        // Soft keys are rebuilt only once the bottom bar exists.
        if (c != null && c.bottomBar != null) {
            c.updateSoftKeys(); // the input's own soft keys while it is open, the tab's again after
        }
        if (c != null) {
            c.postEvent(2359418);
        }
    }

    public static Profiles getInstance() {
        return get();
    }

    public static boolean isStandalone() {
        return isReady();
    }

    public String getValue() {
        return getTypedText();
    }

    public String getName() {
        return getTypedText();
    }

    public void handleKey(int key, int action) {
        handle(key, action);
    }
}
