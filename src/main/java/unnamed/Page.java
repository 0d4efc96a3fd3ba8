/*
 * Holds one page as a flat list of packed element records in a Resource, whose kind byte is d[0].
 * The list is built through the builder calls (blocks, styled runs, text, links, images, fields,
 * list rows), by HtmlReader from fetched bytes, or restored from a saved-page stream. layout()
 * walks the list once with a stack of computed styles and a stack of block frames, producing
 * positioned boxes, each element's start point and the focus order. Queries and paint use those
 * boxes and lay out again when the dirty flag or a width change marks them stale. Field values sit
 * in a side table keyed by element index, and web images arrive from a background thread.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One page the browser shows: a document tree of Resource blocks whose children are element data
 * (text, links, images, form fields, blocks and styles, list rows), built by local page builders
 * or read from HTML, laid out to the page width, drawn through GfxContext, scrolled, with a focus
 * moving over links and fields. The callers reach the same state under several names (root,
 * document, elements, body; focusIndex, focusedIndex, col; view, form, selection, content).
 */
public final class Page implements Runnable {

    // ---- element kinds (data[0]); AppContext's menus know a link as 14 and an image as 17
    public static final byte TEXT = 1, BLOCK = 2, IMAGE = 17, END = 4, BREAK = 5, STYLE = 6,
            UNSTYLE = 8, FORM = 9, LINK = 14, LINK_END = 15, FIELD = 20, HIDDEN = 22, CHECKBOX = 23,
            SUBMIT = 25, FILE = 26, ANCHOR = 27, SELECT = 29;
    // rows drawn by the page's owner have kinds from ROW up (the row's action)
    public static final int ROW = 50;

    // ---- attribute keys of element data
    public static final int A_TEXT = 1, A_HREF = 2, A_NAME = 3, A_VALUE = 4, A_SRC = 5, A_W = 6,
            A_H = 7, A_STYLE = 8, A_FORM = 9, A_FLAGS = 10, A_SIZE = 11, A_ACCEPT = 12;
    // A_FLAGS bits
    static final int F_HARD = 1, F_PASSWORD = 2, F_MULTI = 4, F_RADIO = 8, F_CHECKED = 16,
            F_BOLD = 32, F_EXTERNAL = 64, F_OFF = 128;

    /** The charset of the text held in element data. */
    public static String charset = "UTF-8";
    /** The table of the product's encoded link data; this program's pages hold none. */
    public static Object keyTable;
    /** The walk key of named anchors (Resource.findAttribute); other keys walk the drawn elements. */
    public static final long anchorKey = 134217728L;
    /**
     * The attribute key under which element data keeps an image's index into sourceUrls; both
     * start as A_SRC, the key addImage writes.
     */
    public static int preloadSourceAttr = A_SRC;
    public static int imageSourceAttr = A_SRC;
    /** Image bytes fetched for pages, by URL. */
    public static Hashtable imageCache = new Hashtable();

    /**
     * Padding in pixels round the content: layout narrows each line by 2 * INSET, paint shifts the
     * origin by INSET, and viewHeight adds 2 * INSET below and above.
     */
    static final int INSET = 2;
    /**
     * Colours are 0xRRGGBB values passed to GfxContext.setColor: FOCUS_COLOR fills focused items,
     * FOCUS_BORDER outlines them and the find mark, and LINK_COLOR draws link text whose style
     * colour is 0.
     */
    static final int FOCUS_COLOR = 0xc8defa, FOCUS_BORDER = 0x3385d1, LINK_COLOR = 0x0033cc;

    // ---- the document
    public Resource root, document, elements, body, rootBlock, resources, row;
    /** Style table: elements refer to entries by index (A_STYLE). */
    public Vector styles = new Vector();
    /** Forms: String[]{action, method, enctype} by form id. */
    public Vector forms = new Vector();
    /** Image sources by index: URL bytes, index into imageBytes (Integer or null) and the bytes. */
    public Vector sourceUrls = new Vector(), imageRefs = new Vector(), imageBytes = new Vector();
    /**
     * The constructor points images and photos at the same Vector as imageBytes and data at
     * sourceUrls, so these are views of those lists rather than separate storage.
     */
    public Vector images, photos, data;
    /** Row data of list pages (rows keep their index under their owner's key). */
    public Vector entries = new Vector(), actionData = new Vector(), ids = new Vector();
    public Vector tabs;
    // field values by element index
    private Hashtable values = new Hashtable();

    // ---- the same page under the names its callers use for its parts
    public Page view, form, selection, content, codec, currentView, attributeTable, attachedLink,
            keyHandler, formRow;

    // ---- identity
    public String url, title, name, id, baseUrl, description, link, location;
    /**
     * features starts as -1 (every bit set) so removeFeature can clear bits one at a time; margin
     * starts at INSET.
     */
    public int type, layout, mode, alignment, columns, features = -1, options, kind, displayMode;
    public int flags, styleFlags, priority, leftLabel, margin = INSET, counter, accessCount;
    public int state, cacheFlag, stepCount, selectedEntry;
    /** Bumped by the owner of the rows when what they show changed (the page is drawn again). */
    public int changeCount;
    /**
     * A 64-bit set driven by setFlag, clearFlag and hasFlag; bit 3 marks an image page
     * (finishImage sets it, and takesFocus, isEditable, getBytes and getData test it).
     */
    private long pageFlags;
    public boolean isForm, temporary, editing;
    public boolean loaded, cacheable = true, historyKept = true;
    /** The fetched document's bytes. */
    private byte[] sourceBytes;
    public Object owner, attachment, source, target, formData;
    /**
     * Ten slots whose last holds an int[4]; load and finishLoad replace the whole array with
     * savedArgs when that is set.
     */
    public Object[] savedArgs, attributes = new Object[]{null, null, null, null, null, null, null,
            null, null, new int[]{0, 0, 0, 0}};
    public String[] navParams;
    public Object params;
    public BaseScreen screen;
    public Menu menu;
    public Crypto crypto;
    public byte[] keyData;
    public SoftKey leftSoftKey, rightSoftKey;
    /** The two actions (address in value) a service page offers on its soft keys. */
    public DataNode primaryAction, secondaryAction;

    // ---- geometry (page coordinates; the tab draws the page at its own place)
    public short width, displayWidth, imageWidth;
    /** The found text that find marks: x, y, w, h in page coordinates, or null. */
    private int[] mark;
    public int height, displayHeight, scaledHeight, pageHeight, viewHeight, contentLength;
    public int scrollX, scrollY, scrollPos, scrollTop, offsetX, offsetY;
    /**
     * zoom is fixed point with 256 meaning 1.0: scale(v) is v * zoom >> 8, so with zoom 384 a
     * value of 100 becomes 150, and isScaled is true for any zoom but 256.
     */
    public int zoom = 256, frame = 256, font = -1;
    public int processedImages;

    // ---- focus: element index in root (the same value under four names) and place in the focus order
    public int focusIndex = -1, focusedIndex = -1, col = -1, anchorX = -1, anchorY, caretY;
    /**
     * The focused element's position within the focus order (not its root index), or -1;
     * setFocusIndex recomputes it, and in list mode layout uses it to pick the element to focus.
     */
    public int selectedIndex = -1;
    /**
     * Rebuilt by every layout with the data of each focusable element that was laid out, in focus
     * order.
     */
    public ListItem list = new ListItem();
    public boolean listMode;
    /**
     * The count of non-hidden fields added (and the entry of an image document); readFrom recounts
     * it from the restored elements.
     */
    public int size;

    // ---- build state
    private StyleBuilder pendingStyle;
    /**
     * inlineDepth counts STYLE runs opened since the last line or block boundary, blockDepth the
     * open BLOCKs, boldBlock the blockDepth level of the current bold section (-1 for none),
     * formId the last form added and linkDepth the open links.
     */
    private int inlineDepth, blockDepth, boldBlock = -1, formId, linkDepth;

    // ---- layout
    private boolean dirty = true;
    private int laidWidth = -1;
    private Vector boxes = new Vector(); // Object[]{int[]{x, y, w, h, element, owner, color, font, kind}, String}
    private int[] elemX = new int[0], elemY = new int[0];
    // the focusable elements laid out (not hidden), in order
    private int[] shown;
    /**
     * Set only while paint runs; paintRow sets paintingFocused around each row so isFocused and
     * itemState can answer for the row the owner is drawing.
     */
    private boolean painting;
    private boolean paintingFocused;
    /**
     * Non-null while a fetch thread runs; startImages will not start a second one, and run clears
     * it when done.
     */
    private Thread imageThread;

    /**
     * One Resource serves under every document alias, and the page itself under every view alias,
     * so a caller writing through any name changes the same state. Form 0 is a default with empty
     * action and GET, so fields without a form and getForm always find an entry.
     */
    public Page() {
        root = new Resource(this);
        document = elements = body = rootBlock = resources = row = root;
        view = form = selection = content = codec = currentView = attributeTable = attachedLink = keyHandler = formRow = this;
        images = photos = imageBytes;
        data = sourceUrls;
        // Width is kept as a short; the screen size comes from the app context, or 240 by 320 if
        // asking for it throws.
        width = displayWidth = (short) getScaledWidth();
        height = displayHeight = pageHeight = defaultHeight();
        forms.addElement(new String[]{"", "get", ""});
    }

    /**
     * The factory variants differ only in what they preset: type and layout for create(int, int)
     * and newPage, and loaded for empty().
     */
    public static Page create() {
        return new Page();
    }

    public static Page create(int type, int layout) {
        Page p = new Page();
        p.type = type;
        p.layout = layout;
        return p;
    }

    public static Page newPage(int type, int layout) {
        return create(type, layout);
    }

    public static Page createEmpty() {
        return new Page();
    }

    public static Page newBlank() {
        return new Page();
    }

    public static Page empty() {
        Page p = new Page();
        p.loaded = true;
        return p;
    }

    /** The screen width pages are laid out to. */
    public static int getScaledWidth() {
        // Any Throwable from the app context (including it not being available) falls back to a
        // 240-pixel width.
        try {
            return AppContext.getInstance().getWidth();
        } catch (Throwable t) {
            return 240;
        }
    }

    static int defaultHeight() {
        try {
            return AppContext.getInstance().getHeight();
        } catch (Throwable t) {
            return 320;
        }
    }

    public static int getLeftInset() {
        return INSET;
    }

    public static int getTopInset() {
        return INSET;
    }

    public static int getOriginX() {
        return INSET;
    }

    public static int getOriginY() {
        return INSET;
    }

    // ---- element kinds

    public static boolean isCommandType(byte kind) {
        // Kinds are bytes, so kinds of 128 and up are negative; & 0xff makes the ROW test
        // unsigned. For example a row kind of (byte) 0xC8 is -56 as a byte but 200 after the mask,
        // which counts as a row.
        return kind == LINK || kind == SUBMIT || (kind & 0xff) >= ROW;
    }

    public static boolean isImageType(byte kind) {
        return kind == IMAGE;
    }

    public static boolean isSvgElement(byte kind) {
        return kind == IMAGE;
    }

    public static boolean isTextType(byte kind) {
        return kind == FIELD;
    }

    public static boolean isFocusable(byte kind) {
        // Text and images are not focusable; of the form kinds HIDDEN and ANCHOR are left out, and
        // every row kind (50 and up, unsigned) is focusable.
        return kind == LINK || kind == FIELD || kind == CHECKBOX || kind == SUBMIT || kind == FILE
                || kind == SELECT || (kind & 0xff) >= ROW;
    }

    /** Elements that take room on the page. */
    static boolean isContent(byte kind) {
        // Text, images and every focusable kind take room; block and style markers, breaks, hidden
        // fields and anchors do not.
        return kind == TEXT || kind == IMAGE || (kind != HIDDEN && isFocusable(kind));
    }

    /**
     * A null block gives null; the other three getters are the same lookup under their callers'
     * names.
     */
    public static byte[] getElementData(Resource block, int index) {
        return block == null ? null : block.elementAt(index);
    }

    public static byte[] getElementInfo(Resource block, int index) {
        return getElementData(block, index);
    }

    public static byte[] getAction(Resource block, int index) {
        return getElementData(block, index);
    }

    public static byte[] getRowData(Resource block, int index) {
        return getElementData(block, index);
    }

    // ---- flags and state

    public final void setFlag(int bit) {
        // bit is a position from 0 to 63 in the long flag set; setFlag(3) marks an image page.
        pageFlags |= 1L << bit;
    }

    public final void clearFlag(int bit) {
        pageFlags &= ~(1L << bit);
    }

    public final boolean hasFlag(int bit) {
        return (pageFlags & (1L << bit)) != 0;
    }

    public final int getFlags() {
        return flags;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final boolean hasState(int bit) {
        // Bit 0 of state is the one stop() sets: isCancelled, startImages and run all read it.
        return (state & (1 << bit)) != 0;
    }

    public final void removeFeature(int bit) {
        features &= ~(1 << bit);
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setLayout(int layout) {
        this.layout = layout;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * ORs the bit in; nothing here clears alignment bits again.
     */
    public final void setAlignment(int bit) {
        alignment |= 1 << bit;
    }

    public final void setColumns(int columns) {
        this.columns = columns;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setCaption(String caption) {
        setTitle(caption);
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setAction(String action) {
        ((String[]) forms.elementAt(0))[0] = action;
    }

    public final void setSubmit() {
        ((String[]) forms.elementAt(0))[1] = "post";
    }

    public final void hideRow() {
        listMode = false;
    }

    public final void disableCache() {
        cacheable = false;
    }

    public final void disableHistory() {
        historyKept = false;
    }

    public final void setOwner(BaseScreen screen) {
        // Sets both screen and owner; addListener later overwrites owner alone, and setScreen also
        // stores the screen as attachment.
        this.screen = screen;
        this.owner = screen;
    }

    public final void setHandler(BaseScreen screen) {
        setOwner(screen);
    }

    /** The screen that owns and fills the page (a local page's controller). */
    public final void setScreen(BaseScreen screen) {
        setOwner(screen);
        attachment = screen;
    }

    /** A listener of the page (the upload helper of its form): not the screen that owns its keys. */
    public final void addListener(Object listener) {
        owner = listener;
    }

    public final void setWidth(int w) {
        // Changing the width invalidates the layout; paint calls this whenever it is given a
        // different width, so the next layout wraps to the new width.
        width = displayWidth = (short) w;
        dirty = true;
    }

    public final void setListMode(boolean on, int selected) {
        listMode = on;
        selectedIndex = selected;
        dirty = true;
    }

    public final String getTitle() {
        return title;
    }

    public final String getUrl() {
        return url;
    }

    public final String getName() {
        // A name starting with "ext:" is not shown: the title stands in for it, as it does for a
        // null name.
        return name != null && !name.startsWith("ext:") ? name : title;
    }

    public final String getDescription() {
        return description;
    }

    public final String buildDisplayTitle() {
        return title != null && title.length() > 0 ? title : url;
    }

    public final String getDisplayTitle() {
        return buildDisplayTitle();
    }

    public final boolean isLoaded() {
        return loaded;
    }

    /** A page made for a web request that has not got its document yet. */
    public final boolean isLoading() {
        // True only for an http or https address with no elements yet and not marked loaded; a
        // page built locally or with content is never loading.
        return !loaded && root.count == 0 && url != null && url.startsWith("http");
    }

    public final boolean isCancelled() {
        return hasState(0) && !loaded;
    }

    public final boolean isValid() {
        return url != null || root.count > 0;
    }

    public final boolean isOpen() {
        return screen != null;
    }

    public final boolean isSettled() {
        return menu != null;
    }

    public final boolean isReady() {
        return editing;
    }

    public final boolean hasContent() {
        return root.count > 0;
    }

    public final boolean isReturnable() {
        return temporary;
    }

    /** Fetched straight from its web address (not a local or service page). */
    public final boolean isWapDirect() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A page loaded for a named target window. */
    public final boolean isWindowOpen() {
        return target != null;
    }

    public final boolean isLaidOut() {
        // Boxes are valid only when nothing changed since the last layout and the width is the one
        // that layout used; every layout-dependent query checks this first.
        return !dirty && laidWidth == width;
    }

    public final boolean isScaled() {
        return zoom != 256;
    }

    public final boolean usesIntrinsicSize() {
        return false;
    }

    public final int scale(int v) {
        return v * zoom >> 8;
    }

    public final int scaleX(int v) {
        return scale(v);
    }

    public final int scaleY(int v) {
        return scale(v);
    }

    public final boolean isRemapped(int source) {
        return false;
    }

    /**
     * imageRefs holds, per source, an Integer index into imageBytes or null while the image has no
     * bytes. With imageRefs [null, 0], source 1 gives 0 and source 0 gives -1, as does a source
     * past the end.
     */
    public final int getRemappedIndex(int source) {
        Object r = source < imageRefs.size() ? imageRefs.elementAt(source) : null;
        return r == null ? -1 : ((Integer) r).intValue();
    }

    // ---- building

    /** Empties the page for a new build. */
    public final void reset() {
        // Clears every build list and the field values, re-seeds the default form 0 and drops
        // focus, scroll and the loaded mark. url, title, baseUrl, sourceBytes and the stop bit in
        // state are kept.
        root.clear();
        styles.removeAllElements();
        forms.removeAllElements();
        forms.addElement(new String[]{"", "get", ""});
        sourceUrls.removeAllElements();
        imageRefs.removeAllElements();
        imageBytes.removeAllElements();
        entries.removeAllElements();
        actionData.removeAllElements();
        ids.removeAllElements();
        values.clear();
        pendingStyle = null;
        inlineDepth = blockDepth = linkDepth = formId = size = 0;
        boldBlock = -1;
        setFocusIndex(-1);
        selectedIndex = -1;
        scrollX = scrollY = contentLength = 0;
        loaded = false;
        dirty = true;
    }

    public final void clear() {
        reset();
    }

    public final void clearContent() {
        reset();
    }

    public final void beginBuild() {
        dirty = true;
    }

    public final void beginBody() {
        dirty = true;
    }

    public final void beginContent() {
        dirty = true;
    }

    public final void startContent() {
        dirty = true;
    }

    final int append(byte[] d) {
        // Every element added marks the layout stale; the returned index is the element's position
        // in root, the key used for its field value and its focus.
        dirty = true;
        return root.add(d);
    }

    final int styleIndex(StyleBuilder s) {
        // The style is merged into a fresh builder and appended, and the new entry's index is what
        // elements store under A_STYLE; equal styles added twice get two entries.
        StyleBuilder copy = new StyleBuilder();
        copy.merge(s);
        styles.addElement(copy);
        return styles.size() - 1;
    }

    /** The style for the next block or the next run of content (up to the end of the line). */
    public final void setStyle(StyleBuilder style) {
        // The pending style is used once: by the next block opened, as that block's style, or by
        // the next content added, as an inline STYLE run; whichever comes first clears it.
        pendingStyle = style;
    }

    public final void addStyle(StyleBuilder style) {
        setStyle(style);
    }

    public final void add(StyleBuilder style) {
        setStyle(style);
    }

    public final void addItems(StyleBuilder style) {
        setStyle(style);
    }

    // opens a pending style as an inline run before content
    private void beforeContent() {
        // The inline run is counted in inlineDepth so closeInline writes the matching UNSTYLE at
        // the next line break or block boundary.
        if (pendingStyle != null) {
            append(Resource.pack(STYLE, A_STYLE, styleIndex(pendingStyle)));
            pendingStyle = null;
            inlineDepth++;
        }
    }

    private void closeInline() {
        // Closes every inline run open since the last boundary, so STYLE/UNSTYLE pairs never
        // straddle a BLOCK or END.
        while (inlineDepth > 0) {
            append(new byte[]{UNSTYLE});
            inlineDepth--;
        }
    }

    final void openBlock(StyleBuilder style, int flags) {
        // Inline runs are closed before the BLOCK so the layout's style stack and frame stack
        // nest; a null style leaves the A_STYLE value null.
        closeInline();
        Object[] a = {new Integer(A_FLAGS), new Integer(flags), new Integer(A_STYLE),
            style == null ? null : new Integer(styleIndex(style))};
        append(Resource.pack(BLOCK, a));
        blockDepth++;
    }

    final void closeBlock() {
        closeInline();
        // END is written only while a block is open, so extra closing calls only close inline
        // runs.
        if (blockDepth > 0) {
            append(new byte[]{END});
            blockDepth--;
        }
    }

    private void beginBlock(int flags) {
        openBlock(pendingStyle, flags);
        pendingStyle = null;
    }

    public final void beginBlock() {
        beginBlock(0);
    }

    public final void beginCell() {
        beginBlock(0);
    }

    public final void beginParagraph() {
        beginBlock(0);
    }

    public final void beginRow() {
        beginBlock(0);
    }

    public final void beginForm() {
        beginBlock(0);
    }

    public final void open() {
        beginBlock(0);
    }

    /** A titled section: its first line is bold; the previous section ends here. */
    public final void beginBold() {
        // Each titled section is a block whose first line is bold. Trace at top level: the first
        // call opens depth 1 and sets boldBlock 0; the next call sees 1 > 0, closes that block and
        // opens a new one. The bold STYLE counts as an inline run, so the next line break ends the
        // bold.
        if (boldBlock >= 0 && blockDepth > boldBlock) closeBlock();
        beginBlock(0);
        boldBlock = blockDepth - 1;
        append(Resource.pack(STYLE, A_FLAGS, F_BOLD));
        inlineDepth++;
    }

    public final void endBlock() {
        closeBlock();
    }

    public final void endCell() {
        closeBlock();
    }

    public final void endRow() {
        closeBlock();
    }

    public final void endForm() {
        closeBlock();
    }

    public final void flush() {
        closeBlock();
    }

    /** Ends the build: open runs and blocks are closed. */
    public final void end() {
        // The pending style is dropped rather than written; every inline run and block still open
        // is closed, so a finished build always has balanced markers.
        pendingStyle = null;
        closeInline();
        while (blockDepth > 0) closeBlock();
        boldBlock = -1;
        loaded = true;
        dirty = true;
    }

    public final void endBody() {
        end();
    }

    public final void endList() {
        end();
    }

    public final void finish() {
        end();
    }

    public final void finishLayout() {
        end();
    }

    public final void commit() {
        end();
    }

    public final void close() {
        end();
    }

    public final void done() {
        end();
    }

    public final void finishRead() {
        end();
    }

    public final void finishLoad() {
        // Unlike end(), this closes nothing: it marks the page loaded, takes savedArgs as
        // attributes and starts fetching web images.
        loaded = true;
        if (savedArgs != null) attributes = savedArgs;
        startImages();
    }

    private void lineBreak(boolean hard) {
        // Inline runs close at every break, so a bold title or styled run ends with its line; a
        // hard break (F_HARD) keeps a full line height even on an empty line, where a soft one
        // adds nothing.
        closeInline();
        append(Resource.pack(BREAK, A_FLAGS, hard ? F_HARD : 0));
    }

    public final void newLine() {
        lineBreak(true);
    }

    public final void endLine() {
        lineBreak(false);
    }

    public final void nextItem() {
        lineBreak(false);
    }

    public final void endSection() {
        lineBreak(false);
    }

    public final void appendFooter() {
        lineBreak(true);
    }

    public final void addText(String text) {
        // Null or empty text adds no element and leaves a pending style pending.
        if (text == null || text.length() == 0) return;
        beforeContent();
        append(Resource.pack(TEXT, new Object[]{new Integer(A_TEXT), text}));
    }

    public final void appendText(String text) {
        addText(text);
    }

    public final void append(String text) {
        addText(text);
    }

    public final void write(String text) {
        addText(text);
    }

    public final void beginLink(String href, Object target) {
        beforeContent();
        // A non-String target is stored as null under A_NAME; linkDepth lets endLink write one
        // LINK_END per open link and ignore extra calls.
        append(Resource.pack(LINK, new Object[]{new Integer(A_HREF), href,
            new Integer(A_NAME), target instanceof String ? target : null}));
        linkDepth++;
    }

    public final void endLink() {
        if (linkDepth > 0) {
            append(new byte[]{LINK_END});
            linkDepth--;
        }
    }

    /** A named place that page#name scrolls to. */
    final void addAnchor(String name) {
        append(Resource.pack(ANCHOR, new Object[]{new Integer(A_NAME), name}));
    }

    final int addImage(String src, int w, int h, String alt) {
        // The source index s ties the element to sourceUrls; imageRefs gets a null placeholder so
        // the two lists stay parallel. Sizes that are not positive are passed as null so layout
        // measures the image, and an "ext:li:" source is flagged F_EXTERNAL so layout and paint
        // load it through ImageLoader.
        beforeContent();
        int s = sourceUrls.size();
        sourceUrls.addElement(Resource.encode(src));
        imageRefs.addElement(null);
        append(Resource.pack(IMAGE, new Object[]{new Integer(A_SRC), new Integer(s),
            new Integer(A_W), w > 0 ? new Integer(w) : null, new Integer(A_H), h > 0 ? new Integer(h) : null,
            new Integer(A_TEXT), alt, new Integer(A_FLAGS), src.startsWith("ext:li:") ? new Integer(F_EXTERNAL) : null}));
        return s;
    }

    /** An image from its address (bytes of the URL). */
    public final void addImage(byte[] src) {
        // The URL bytes are decoded with the page charset; a null source adds nothing.
        if (src != null) addImage((String) Resource.decode(src, charset, 0), 0, 0, null);
    }

    /** An image document: the image bytes themselves, under their name. */
    public final void addImage(byte[] name, Object unused, byte[] bytes) {
        // The bytes are stored at once and imageRefs points at them, so startImages never fetches
        // this source.
        int s = addImage((String) Resource.decode(name, charset, 0), 0, 0, null);
        imageBytes.addElement(bytes);
        imageRefs.setElementAt(new Integer(imageBytes.size() - 1), s);
        entries.addElement(name);
        size++; // the image is the entry of an image page (zoom and download act on it)
    }

    public final void addImageType(String type, Object unused) {
        dirty = true;
    }

    public final void finishImage() {
        // Marks the page as an image page and takes the first image's width from its header;
        // layout then widens the line to fit it and handleKey scrolls sideways when it is wider
        // than the screen.
        setFlag(3);
        byte[] b = imageOf(0);
        int[] size = b == null ? null : StreamUtil.getImageSize(b);
        if (size != null) imageWidth = (short) size[0];
    }

    // ---- forms

    /** A form posting to action; returns its id for the fields. */
    public final int addForm(byte[] action, int method, int enctype, Object a, Object b) {
        // method 1 gives "post" and anything else "get"; enctype 1 gives multipart/form-data and
        // anything else "". The returned id is the new entry's index, so ids start at 1 after the
        // default form.
        forms.addElement(new String[]{action == null ? "" : (String) Resource.decode(action, charset, 0),
            method == 1 ? "post" : "get", enctype == 1 ? "multipart/form-data" : ""});
        formId = forms.size() - 1;
        return formId;
    }

    public final int addLabel(byte[] action, int method, int enctype, Object a, Object b) {
        return addForm(action, method, enctype, a, b);
    }

    final int addField(byte kind, int form, String name, String value, int w, int flags, int max, String accept) {
        return addField(kind, form, name, value, w, flags, max, accept, null);
    }

    final int addField(byte kind, int form, String name, String value, int w, int flags, int max, String accept,
            String text) {
        // Sizes that are not positive are passed as null. An initial value goes into the value
        // table under the element's index, where getFormValues reads it; hidden fields are not
        // counted in size.
        beforeContent();
        int i = append(Resource.pack(kind, new Object[]{new Integer(A_TEXT), text, new Integer(A_FORM), new Integer(form),
            new Integer(A_NAME), name, new Integer(A_VALUE), value, new Integer(A_W), w > 0 ? new Integer(w) : null,
            new Integer(A_FLAGS), new Integer(flags), new Integer(A_SIZE), max > 0 ? new Integer(max) : null,
            new Integer(A_ACCEPT), accept}));
        if (value != null) values.put(new Integer(i), value);
        if (kind != HIDDEN) size++;
        return i;
    }

    private static String str(byte[] b) {
        return b == null ? null : (String) Resource.decode(b, charset, 0);
    }

    public final void addTextField(int form, String name, String label, String value, String initial,
            int font, int constraints, int maxLength, int width, int rows, int columns, boolean password) {
        // rows above 1 gives F_MULTI (three lines tall in layout) and password gives F_PASSWORD
        // (drawn as asterisks).
        addField(FIELD, form, name, value, width, (rows > 1 ? F_MULTI : 0) | (password ? F_PASSWORD : 0), maxLength, null);
    }

    public final void addTextField(int form, byte[] name, byte[] label, byte[] value, byte[] initial,
            Object width, int height, int flags, int maxLength, int rows, int columns) {
        // A width that is not an Integer becomes -1, so layout uses three quarters of the line.
        // The field is multi-line when rows > 1 or its height is over twice maxLength (at least
        // 1): with maxLength 10, a height of 30 is multi-line.
        addField(FIELD, form, str(name), str(value), width instanceof Integer ? ((Integer) width).intValue() : -1,
                rows > 1 || height > 2 * Math.max(1, maxLength) ? F_MULTI : 0, maxLength, null);
    }

    public final void addInput(int form, String name, String label, String value, String initial,
            int font, int constraints, int maxLength, int width, int rows, int columns, boolean password) {
        addTextField(form, name, label, value, initial, font, constraints, maxLength, width, rows, columns, password);
    }

    public final void addInput(int form, byte[] name, byte[] label, byte[] value, byte[] initial,
            Object width, int height, int flags, int maxLength, int rows, int columns) {
        addTextField(form, name, label, value, initial, width, height, flags, maxLength, rows, columns);
    }

    public final void addInput(String name, String label, String value, int width, int font) {
        // Adds a single-line field to the default form 0.
        addField(FIELD, 0, name, value, width, 0, 0, null);
    }

    public final void addControl(int form, byte[] name, byte[] label, byte[] value, int flags, int height,
            int maxLength, int rows, int columns, boolean a, boolean b, boolean c, boolean d) {
        addField(FIELD, form, str(name), str(value), -1, rows > 1 ? F_MULTI : 0, maxLength, null);
    }

    public final void addHidden(byte[] name, Object label, byte[] value, int form) {
        addField(HIDDEN, form, str(name), str(value), 0, 0, 0, null);
    }

    public final void addHiddenField(byte[] name, Object label, byte[] value, int form) {
        addHidden(name, label, value, form);
    }

    public final void addCheckbox(int form, String name, String label, String value) {
        // The box's value goes in the last argument, which addField stores under A_ACCEPT; toggle
        // reads it from there as the value to submit. The box starts unticked.
        addField(CHECKBOX, form, name, null, 0, 0, 0, value);
    }

    public final void addCheckbox(int form, byte[] name, byte[] label, byte[] value, int w, int h,
            boolean checked, boolean a, boolean b, boolean c) {
        // A checked box starts with its value in the value table, the same state toggle produces.
        int i = addField(CHECKBOX, form, str(name), null, 0, 0, 0, str(value));
        if (checked) values.put(new Integer(i), str(value));
    }

    public final void addSubmit(int form, String name, String label, int font) {
        // The label is the field's value: layout sizes the button from A_VALUE and paint draws the
        // value table's entry, and the button is submitted only when it has the focus.
        addField(SUBMIT, form, name, label, 0, 0, 0, null);
    }

    public final void addSubmitButton(int form, String name, String label, int font) {
        addSubmit(form, name, label, font);
    }

    /** A row drawn by the page's owner: data holds its kind (the row's action) and its owner's keys. */
    public final int addItem(byte[] data, int width, int height) {
        // Closes inline runs but writes no break, since layout puts every row on its own line. The
        // size attributes are packed under a kind byte of 0 that is cut off, so the result keeps
        // data's kind byte followed by data's attributes and then A_W and A_H.
        closeInline();
        byte[] size = Resource.pack(0, new Object[]{new Integer(A_W), new Integer(width), new Integer(A_H), new Integer(height)});
        byte[] d = new byte[data.length + size.length - 1];
        System.arraycopy(data, 0, d, 0, data.length);
        System.arraycopy(size, 1, d, data.length, size.length - 1);
        return append(d);
    }

    // ---- element values

    /** The A_FLAGS bits of element data (none when it has no flags). */
    static int flagsOf(byte[] d) {
        // A negative result (no flags) is clamped to 0, so every bit test on it is false.
        return Math.max(0, Resource.findAttribute(d, A_FLAGS, 0));
    }

    final void setValue(int index, String value) {
        values.put(new Integer(index), value);
    }

    final String valueOf(int index) {
        return (String) values.get(new Integer(index));
    }

    public final byte[] imageOf(int source) {
        int i = getRemappedIndex(source);
        return i < 0 || i >= imageBytes.size() ? null : (byte[]) imageBytes.elementAt(i);
    }

    /** The focus order: indexes of the focusable elements of the root in document order. */
    final int[] focusOrder() {
        // After a layout the cached list is returned; it leaves out focusable elements inside
        // display: none blocks. Before a layout every element of the root is scanned, hidden ones
        // included, and a new array is built each call.
        if (shown != null && !dirty) return shown;
        Vector v = new Vector();
        for (int i = 0; i < root.count; i++) {
            byte[] d = root.elementAt(i);
            if (takesFocus(d)) v.addElement(new Integer(i));
        }
        int[] o = new int[v.size()];
        for (int i = 0; i < o.length; i++) o[i] = ((Integer) v.elementAt(i)).intValue();
        return o;
    }

    private void setFocusIndex(int i) {
        // The four focus aliases always hold the same root index; selectedIndex becomes that
        // index's position in the focus order, or -1 when it is not there or i is -1.
        focusIndex = focusedIndex = col = anchorX = i;
        int[] o = focusOrder();
        selectedIndex = -1;
        for (int k = 0; k < o.length; k++) {
            if (o[k] == i) selectedIndex = k;
        }
    }

    public final void setFocus(Resource block, int index, int mode) {
        // block and mode are ignored: the index is always taken in the root. The element is
        // scrolled into view only when the layout is current.
        setFocusIndex(index);
        ensureVisible(index);
    }

    /** Focus the n-th focusable element. */
    public final void setIndex(int n) {
        // n outside the focus order leaves the focus unchanged.
        int[] o = focusOrder();
        if (n >= 0 && n < o.length) setFocus(root, o[n], 0);
    }

    /** Focus the i-th form field (field index among the fields added). */
    public final void setHighlight(Page row, int i, int mode) {
        int n = 0;
        for (int k = 0; k < root.count; k++) {
            byte[] d = root.elementAt(k);
            // Counts the field kinds FIELD to SELECT except hidden fields and anchors, the same
            // kinds readFrom counts. With a text field then a checkbox on the page, i = 1 focuses
            // the checkbox; an i past the last field changes nothing.
            if (d != null && d[0] >= FIELD && d[0] <= SELECT && d[0] != HIDDEN && d[0] != ANCHOR) {
                if (n++ == i) {
                    setFocus(root, k, mode);
                    return;
                }
            }
        }
    }

    public final void setOffset(int y) {
        offsetY = y;
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void open(String location, int entry, int mode) {
        // mode is not used; entry is a position in the focus order, as in setIndex.
        this.location = location;
        setIndex(entry);
    }

    public final byte[] getCommandBytes() {
        return root.elementAt(focusIndex);
    }

    public final byte[] getFocusedAction() {
        return getCommandBytes();
    }

    public final Object getStyle() {
        return getCommandBytes();
    }

    /** Whether the row being drawn (its owner's item) has the focus. */
    public final boolean isFocused(Object item) {
        // item is not consulted: the answer is the focus state of the row paintRow is drawing, and
        // false outside paint.
        return painting && paintingFocused;
    }

    public final boolean hasEntryAt(Resource block, int index) {
        return takesFocus(getElementData(block, index));
    }

    /** Links, fields and rows take the focus, and so does the image of an image page (its menu zooms). */
    private boolean takesFocus(byte[] d) {
        // The image of an image page (flag 3) is focusable so its menu can act on it; no other
        // image is.
        return d != null && (isFocusable(d[0]) || d[0] == IMAGE && hasFlag(3));
    }

    public final boolean isLinkAt(Resource block, int index) {
        byte[] d = getElementData(block, index);
        // True only for a LINK element that carries an A_HREF text.
        return d != null && d[0] == LINK && Resource.textOf(d, A_HREF) != null;
    }

    public final boolean hasContent(Resource block, int index) {
        return isLinkAt(block, index);
    }

    public final boolean isEditableAt(Resource block, int index) {
        byte[] d = getElementData(block, index);
        return d != null && isFocusable(d[0]);
    }

    /** A field has the focus, or the page is an image (its zoom levels change it). */
    public final boolean isEditable() {
        byte[] d = getCommandBytes();
        // An image page counts as editable whatever has the focus.
        return hasFlag(3) || d != null && d[0] == FIELD;
    }

    /** The boxes an element is drawn in: Object[]{element data, int[]{x, y, w, h}} (page coordinates). */
    public final Vector getElements(Resource block, int index) {
        Vector v = new Vector();
        for (int i = 0; i < boxes.size(); i++) {
            Object[] b = (Object[]) boxes.elementAt(i);
            int[] r = (int[]) b[0];
            // r[5] is the link or field a box belongs to and r[4] the element it draws: the text
            // boxes inside a link at 5 belong to 5 and are found for it. Block backgrounds are
            // left out when matched by their END element. With no box, one zero-size box at the
            // element's start point is returned, so the result is never empty.
            if (r[5] == index || r[4] == index && r[8] != BLOCK) {
                v.addElement(new Object[]{root.elementAt(r[4]), new int[]{r[0], r[1], r[2], r[3]}});
            }
        }
        if (v.size() == 0) {
            int x = index >= 0 && index < elemX.length ? elemX[index] : 0;
            int y = index >= 0 && index < elemY.length ? elemY[index] : 0;
            v.addElement(new Object[]{getElementData(block, index), new int[]{x, y, 0, 0}});
        }
        return v;
    }

    public final Vector getEntries(Resource block, int index) {
        return getElements(block, index);
    }

    public final Vector getStyles(Resource block, int index) {
        return getElements(block, index);
    }

    public final int[] boundsOf(int index) {
        Vector v = getElements(root, index);
        // Only the first box counts; for a link wrapped over two lines that is its first line.
        return (int[]) ((Object[]) v.elementAt(0))[1];
    }

    /** The text of the focused element (a field's value, else its text). */
    public final String getSelectedText() {
        if (focusIndex < 0) return null;
        byte[] d = getCommandBytes();
        // A field gives its value; otherwise text is collected from the focused element on. For a
        // link the loop stops at LINK_END or the next focusable element; for any other kind it
        // stops after the first element, so a checkbox gives "".
        if (d != null && d[0] == FIELD) return valueOf(focusIndex);
        StringBuffer sb = new StringBuffer();
        for (int i = focusIndex; i < root.count; i++) {
            byte[] e = root.elementAt(i);
            if (e == null) continue;
            if (e[0] == TEXT) sb.append(Resource.stringOf(e, A_TEXT));
            if (e[0] == LINK_END || i > focusIndex && isFocusable(e[0]) || d[0] != LINK) break;
        }
        return sb.toString();
    }

    /** The focused link's address, made absolute. */
    public final String getLinkUrl() {
        byte[] d = getCommandBytes();
        return d != null && d[0] == LINK ? decodeUrl(d) : null;
    }

    /** The address of the focused image, or of the image inside the focused link. */
    public final String getImageUrl() {
        // Starts at the focused element: an image there answers at once, and for a link the first
        // image before its LINK_END or the next focusable element. With no focus (-1) the loop
        // does not run and null is returned.
        for (int i = focusIndex; i >= 0 && i < root.count; i++) {
            byte[] d = root.elementAt(i);
            if (d == null) continue;
            if (d[0] == IMAGE) {
                int s = Resource.findAttribute(d, A_SRC, 0);
                return resolve((String) Resource.decode((byte[]) sourceUrls.elementAt(s), charset, 0));
            }
            if (d[0] == LINK_END || i > focusIndex && isFocusable(d[0])) break;
        }
        return null;
    }

    /** An address held in element data (a link's) or in plain bytes, made absolute. */
    public final String decodeUrl(byte[] b) {
        if (b == null || b.length == 0) return null;
        // A first byte below 32 means element data, whose kind bytes are small (a link's is 14),
        // and the address is read from A_HREF; otherwise the bytes are the URL itself in the page
        // charset.
        String s = (b[0] & 0xff) < 32 ? Resource.stringOf(b, A_HREF) : (String) Resource.decode(b, charset, 0);
        return s == null ? null : resolve(s);
    }

    public final Object decode(byte[] b) {
        return Resource.decode(b, charset, 0);
    }

    final String resolve(String href) {
        if (href == null) return null;
        href = href.trim();
        // Kept as given: "ext:" addresses, any address with a colon at positions 1 to 6 (a scheme
        // such as "http:", colon at 4, or "mailto:", colon at 6), and "#name" when the page has no
        // URL. Anything else is resolved against baseUrl, else url.
        if (href.startsWith("ext:") || href.indexOf(':') > 0 && href.indexOf(':') < 7 || href.startsWith("#") && url == null) {
            return href;
        }
        return StyleSheet.resolveUrl(baseUrl != null ? baseUrl : url, href);
    }

    /** The form of element data d: {action (absolute), method, enctype}. */
    public final String[] getForm(byte[] d) {
        // A missing A_FORM clamps to form 0, and an id past the list also uses form 0. An empty
        // action means the page's own URL. The result is a new array, so resolving never changes
        // the stored form.
        int f = d == null ? 0 : Math.max(0, Resource.findAttribute(d, A_FORM, 0));
        String[] form = (String[]) forms.elementAt(f < forms.size() ? f : 0);
        return new String[]{resolve(form[0].length() == 0 ? (url == null ? "" : url) : form[0]), form[1], form[2]};
    }

    /**
     * The fields of the focused element's form, or of the whole page when the focus is on no form
     * field: {names, values}. Unticked boxes give "", unchosen radio buttons and buttons other than
     * the focused one are left out.
     */
    public final String[][] getFormValues() {
        byte[] fd = getCommandBytes();
        // With no focused element, or one without A_FORM (a negative result), every form's fields
        // are taken.
        return fieldValues(fd == null ? -1 : Resource.findAttribute(fd, A_FORM, 0));
    }

    /** The fields of form f, or of every form when f < 0: {names, values}. */
    private String[][] fieldValues(int f) {
        Vector n = new Vector(), v = new Vector();
        for (int i = 0; i < root.count; i++) {
            byte[] d = root.elementAt(i);
            // Takes the kinds FIELD to SELECT except ANCHOR, so hidden fields are included; fields
            // without a name are skipped. Names may repeat, and the order is document order.
            if (d == null || d[0] < FIELD || d[0] > SELECT || d[0] == ANCHOR) continue;
            if (f >= 0 && Resource.findAttribute(d, A_FORM, 0) != f) continue;
            String name = Resource.stringOf(d, A_NAME);
            if (name == null) continue;
            String value = valueOf(i);
            // A radio button with no value is left out, but a plain unticked checkbox is sent as
            // ""; a submit button is sent only when it is the focused element, so its name tells
            // which button fired.
            if (d[0] == CHECKBOX && (flagsOf(d) & F_RADIO) != 0 && value == null) continue;
            if (d[0] == SUBMIT && i != focusIndex) continue;
            n.addElement(name);
            v.addElement(value == null ? "" : value);
        }
        // The two arrays are parallel: r[0][i] is the name of the value r[1][i].
        String[][] r = new String[2][n.size()];
        n.copyInto(r[0]);
        v.copyInto(r[1]);
        return r;
    }

    /** All the fields of a page the program built (its settings, save and rename forms spread their
     *  fields over several forms and look them up by name). */
    public final String[][] getValues() {
        return fieldValues(-1);
    }

    public final String[][] getFields() {
        return fieldValues(-1);
    }

    /** The number of fields. */
    public final int size() {
        return size;
    }

    /** Sets the focused field's text (from the input box). */
    public final void append(char[] text) {
        // Whatever element has the focus gets the text as its value; with no focus nothing
        // changes. The drawn value changes at once, and dirty forces a fresh layout.
        if (focusIndex >= 0) {
            values.put(new Integer(focusIndex), new String(text));
            dirty = true;
        }
    }

    public final void enterText(char[] text) {
        append(text);
    }

    /** The chosen file of the focused upload field. */
    public final void setSelection(char[] path) {
        append(path);
    }

    /** The file types the focused upload field takes, or null. */
    public final String getText() {
        byte[] d = getCommandBytes();
        // Reads A_ACCEPT of whatever element has the focus; for a checkbox that key holds its
        // value.
        return d == null ? null : Resource.stringOf(d, A_ACCEPT);
    }

    /** The size limit of the focused upload field, -1 for none. */
    public final int getMaxSize() {
        byte[] d = getCommandBytes();
        // Only a FILE field has a size limit; any other kind, or no focus, gives -1.
        return d == null || d[0] != FILE ? -1 : Resource.findAttribute(d, A_SIZE, 0);
    }

    /** Ticks or unticks a box (radio buttons untick the others of their name). */
    final void toggle(int index) {
        byte[] d = root.elementAt(index);
        // A checkbox flips: a stored value is removed, and none becomes its A_ACCEPT value or
        // "on". A radio button never unticks itself: every CHECKBOX of the same name is cleared,
        // then this one is set, so one of a group stays chosen.
        boolean radio = (flagsOf(d) & F_RADIO) != 0;
        Integer key = new Integer(index);
        if (values.get(key) != null && !radio) {
            values.remove(key);
        } else {
            if (radio) {
                String name = Resource.stringOf(d, A_NAME);
                for (int i = 0; i < root.count; i++) {
                    byte[] e = root.elementAt(i);
                    if (e != null && e[0] == CHECKBOX && name != null && name.equals(Resource.stringOf(e, A_NAME))) {
                        values.remove(new Integer(i));
                    }
                }
            }
            String v = Resource.stringOf(d, A_ACCEPT);
            values.put(key, v == null ? "on" : v);
        }
        dirty = true;
    }

    // a select keeps its options as "label\nvalue" lines in A_TEXT; FIRE picks the next one
    private void nextOption(int index) {
        // Options come in label/value pairs; the value after the current one is chosen and the
        // choice wraps. With "Red\nr\nBlue\nb": value "r" gives k = 2 and "b"; "b" gives k = 4,
        // wrapping to "r"; no value gives "r". If a value repeats, the last match decides.
        String[] o = options(root.elementAt(index));
        if (o.length == 0) return;
        String cur = valueOf(index);
        int k = 0;
        for (int i = 0; i < o.length; i += 2) {
            if (o[i + 1].equals(cur)) k = i + 2;
        }
        if (k >= o.length) k = 0;
        values.put(new Integer(index), o[k + 1]);
        dirty = true;
    }

    static String[] options(byte[] d) {
        // Lines are split on '\n'; an odd count gets a trailing "" so each label has a value.
        // "a\n" gives ["a", ""], since the loop ends at the text's end, and a null text gives no
        // options.
        String s = Resource.stringOf(d, A_TEXT);
        Vector v = new Vector();
        int p = 0;
        while (s != null && p < s.length()) {
            int e = s.indexOf('\n', p);
            if (e < 0) e = s.length();
            v.addElement(s.substring(p, e));
            p = e + 1;
        }
        if ((v.size() & 1) != 0) v.addElement("");
        String[] o = new String[v.size()];
        v.copyInto(o);
        return o;
    }

    /** Opens link data (or a start page entry) in a tab; false when the data is neither. */
    public final boolean handle(BrowserTab tab, byte[] edge) {
        if (edge == null) return false;
        // a start page entry (kind 54) opens its address as a link does
        String href = edge[0] == LINK ? decodeUrl(edge) : edge[0] == 54 ? DeviceInfo.getInstance().getUrl(DeviceInfo.findIndex(this)) : null;
        if (href == null) return false;
        AppContext.getInstance().openUrlIn(href, 1, 10, tab);
        return true;
    }

    public final byte[] getEncryptedData() {
        return null;
    }

    public final int itemState(Object item) {
        // Returns 1 only while paintRow draws a focused row; otherwise 0 whatever item is passed.
        return painting && paintingFocused ? 1 : 0;
    }

    public final boolean isItemVisible(ListItem list, int i) {
        // i is a position in the focus order. With a stale layout there are no boxes to test, so
        // any valid position counts as visible; otherwise the element's first box must overlap the
        // visible band.
        int[] o = focusOrder();
        if (i < 0 || i >= o.length) return false;
        if (dirty) return true;
        int[] r = boundsOf(o[i]);
        return r[1] + r[3] > scrollY && r[1] < scrollY + pageHeight;
    }

    // ---- document data

    public final byte[] getBytes() {
        // An image page's document is its first image; other pages give null here and their
        // fetched HTML from getData.
        return hasFlag(3) ? imageOf(0) : null;
    }

    public final byte[] getData() {
        return hasFlag(3) ? imageOf(0) : sourceBytes;
    }

    public final byte[] getData(int index) {
        return imageOf(index);
    }

    public final int getLength() {
        // Two units: the fetched document's length in bytes, or when there is none the number of
        // elements.
        return sourceBytes != null ? sourceBytes.length : root.count;
    }

    /** Memory the page holds: its document and its images. */
    public final int getSize() {
        // Adds the fetched bytes, every element record and every image held.
        int n = sourceBytes == null ? 0 : sourceBytes.length;
        for (int i = 0; i < root.count; i++) {
            byte[] d = root.elementAt(i);
            n += d == null ? 0 : d.length;
        }
        for (int i = 0; i < imageBytes.size(); i++) {
            byte[] b = (byte[]) imageBytes.elementAt(i);
            n += b == null ? 0 : b.length;
        }
        return n;
    }

    /** Value of a style property of style table entry type (lengths in pixels), or -1. */
    public final int lookup(int type, int prop) {
        // The style keeps its values in thousandths: a PX, NUMBER or PERCENT value of 12000 gives
        // 12, and an EM value is based on 14 pixels, so 1500 (1.5em) gives 21; other units are
        // returned as stored.
        if (type < 0 || type >= styles.size()) return -1;
        StyleBuilder s = (StyleBuilder) styles.elementAt(type);
        int i = s.indexOf(prop);
        if (i < 0) return -1;
        int v = s.values[i];
        switch (s.units[i]) {
            case StyleBuilder.PX:
            case StyleBuilder.NUMBER:
            case StyleBuilder.PERCENT:
                return v / 1000;
            case StyleBuilder.EM:
                return v * 14 / 1000;
            default:
                return v;
        }
    }

    // ---- reading documents

    /** Reads a fetched HTML document (charset from the reply, else the document, else UTF-8). */
    public final void load(byte[] bytes, String cs) {
        // reset comes first so the reader builds into an empty page; the bytes are kept for
        // getData and getLength. end() then closes whatever the document left open before images
        // are fetched.
        reset();
        sourceBytes = bytes;
        if (savedArgs != null) attributes = savedArgs;
        HtmlReader.read(this, bytes, cs);
        end();
        startImages();
    }

    /** Fetches the page's web images in the background; they show as they come. */
    final synchronized void startImages() {
        // Synchronized so two callers cannot start two threads. Nothing starts after stop(), or
        // when every source either has bytes or resolves to a non-http address; one thread then
        // fetches all missing images.
        if (imageThread != null || (state & 1) != 0) return;
        for (int i = 0; i < sourceUrls.size(); i++) {
            String u = (String) Resource.decode((byte[]) sourceUrls.elementAt(i), charset, 0);
            if (imageRefs.elementAt(i) == null && resolve(u).startsWith("http")) {
                imageThread = new Thread(this);
                imageThread.start();
                return;
            }
        }
    }

    public final void run() {
        // The loop checks the stop bit before each image, so stop() ends the fetch between images.
        // Sources that already have bytes or are not http are skipped.
        for (int i = 0; i < sourceUrls.size() && (state & 1) == 0; i++) {
            if (imageRefs.elementAt(i) != null) continue;
            String u = resolve((String) Resource.decode((byte[]) sourceUrls.elementAt(i), charset, 0));
            if (!u.startsWith("http")) continue;
            byte[] b = (byte[]) imageCache.get(u);
            if (b == null) {
                b = fetch(u);
                if (b != null) {
                    // The shared cache is capped at 32 images by emptying it whole when full.
                    if (imageCache.size() >= 32) imageCache.clear();
                    imageCache.put(u, b);
                }
            }
            if (b != null) {
                // The bytes are added before imageRefs points at them, so a reader never sees an
                // index past the end of imageBytes; dirty makes the next paint measure the new
                // image.
                imageBytes.addElement(b);
                imageRefs.setElementAt(new Integer(imageBytes.size() - 1), i);
                dirty = true;
                try {
                    AppContext.getInstance().refresh();
                } catch (Throwable t) {
                }
            }
        }
        // Cleared at the end so a later startImages can start a new fetch.
        imageThread = null;
    }

    /** The body of a GET of url, or null. */
    static byte[] fetch(String url) {
        // Only a 200 reply gives a body; any other code, and any Throwable while connecting or
        // reading, gives null. The body is read 2048 bytes at a time until read returns 0 or less,
        // and the stream and connection are closed in every case.
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.GET);
            if (c.getResponseCode() != HttpConnection.HTTP_OK) return null;
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (c != null) c.close();
            } catch (IOException e) {
            }
        }
    }

    // ---- saved pages (.uhtml)

    public final void writeTo(DataOutputStream out) throws IOException {
        // Order: header, url, title and baseUrl (null as ""), the styles (entry count, then
        // property, value and unit), the forms (three strings each), the elements (length, bytes,
        // value, value-present flag), then the sources (URL bytes, image length or -1, image
        // bytes). readFrom reads in exactly this order.
        out.writeUTF("UHTML1");
        out.writeUTF(url == null ? "" : url);
        out.writeUTF(title == null ? "" : title);
        out.writeUTF(baseUrl == null ? "" : baseUrl);
        out.writeInt(styles.size());
        for (int i = 0; i < styles.size(); i++) {
            StyleBuilder s = (StyleBuilder) styles.elementAt(i);
            out.writeInt(s.count);
            for (int k = 0; k < s.count; k++) {
                out.writeInt(s.props[k]);
                out.writeInt(s.values[k]);
                out.writeByte(s.units[k]);
            }
        }
        out.writeInt(forms.size());
        for (int i = 0; i < forms.size(); i++) {
            String[] f = (String[]) forms.elementAt(i);
            for (int k = 0; k < 3; k++) out.writeUTF(f[k]);
        }
        out.writeInt(root.count);
        for (int i = 0; i < root.count; i++) {
            byte[] d = root.elementAt(i);
            // A null element is written as a lone UNSTYLE so later elements keep their indexes,
            // which key their field values.
            if (d == null) d = new byte[]{UNSTYLE};
            out.writeInt(d.length);
            out.write(d);
            String v = valueOf(i);
            // The value is written as "" plus a flag, so a null value and an empty one come back
            // different.
            out.writeUTF(v == null ? "" : v);
            out.writeBoolean(v != null);
        }
        out.writeInt(sourceUrls.size());
        for (int i = 0; i < sourceUrls.size(); i++) {
            byte[] u = (byte[]) sourceUrls.elementAt(i);
            out.writeInt(u.length);
            out.write(u);
            byte[] img = imageOf(i);
            out.writeInt(img == null ? -1 : img.length);
            if (img != null) out.write(img);
        }
        out.flush();
    }

    public final void readFrom(DataInputStream in) throws IOException {
        reset();
        // reset runs first; a stream not starting with the header fails with an IOException. An
        // empty baseUrl comes back as null, but url and title stay "".
        if (!"UHTML1".equals(in.readUTF())) throw new IOException("not a saved page");
        url = in.readUTF();
        title = in.readUTF();
        baseUrl = in.readUTF();
        if (baseUrl.length() == 0) baseUrl = null;
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            StyleBuilder s = new StyleBuilder();
            int c = in.readInt();
            for (int k = 0; k < c; k++) s.set(in.readInt(), in.readInt(), in.readByte());
            styles.addElement(s);
        }
        // reset seeded the default form, but the saved list already holds form 0, so it replaces
        // the list whole.
        forms.removeAllElements();
        n = in.readInt();
        for (int i = 0; i < n; i++) forms.addElement(new String[]{in.readUTF(), in.readUTF(), in.readUTF()});
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            byte[] d = new byte[in.readInt()];
            in.readFully(d);
            root.add(d);
            String v = in.readUTF();
            if (in.readBoolean()) values.put(new Integer(i), v);
            // Field count rebuilt with the same kinds setHighlight counts (FIELD to SELECT, not
            // hidden or anchor).
            if (d[0] >= FIELD && d[0] <= SELECT && d[0] != HIDDEN && d[0] != ANCHOR) size++;
        }
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            byte[] u = new byte[in.readInt()];
            in.readFully(u);
            sourceUrls.addElement(u);
            // A length of -1 means the source had no bytes; its null entry lets startImages fetch
            // it later. readFrom neither marks the page loaded nor starts that fetch.
            int len = in.readInt();
            if (len >= 0) {
                byte[] img = new byte[len];
                in.readFully(img);
                imageBytes.addElement(img);
                imageRefs.addElement(new Integer(imageBytes.size() - 1));
            } else {
                imageRefs.addElement(null);
            }
        }
        dirty = true;
    }

    // ---- layout

    private static Font fontOf(int style, int size) {
        // style & 7 keeps the MIDP bold, italic and underlined bits (1, 2 and 4); the face is
        // always the system face.
        return Font.getFont(Font.FACE_SYSTEM, style & 7, size);
    }

    // the page's font (a font id of StreamUtil.getFont)
    private int baseSize() {
        // The page's font id is turned into a MIDP size constant through StreamUtil; it sizes
        // plain lines, fields and rows.
        return StreamUtil.getFont(font).getSize();
    }

    // computed style of a run: {color, font style bits, font size, align, hidden}
    private int[] apply(int[] parent, StyleBuilder s) {
        // The parent array is copied, so entries saved on the style stack are never changed by a
        // child style. The keyword values compared below are StyleBuilder's codes.
        int[] c = new int[]{parent[0], parent[1], parent[2], parent[3], parent[4]};
        if (s == null) return c;
        for (int i = 0; i < s.count; i++) {
            int v = s.values[i];
            byte u = s.units[i];
            switch (s.props[i]) {
                case StyleBuilder.COLOR_PROP:
                    if (u == StyleBuilder.COLOR) c[0] = v;
                    break;
                case StyleBuilder.FONT_WEIGHT:
                    c[1] = v == 38 || v == 39 ? c[1] | Font.STYLE_BOLD : c[1] & ~Font.STYLE_BOLD;
                    break;
                case StyleBuilder.FONT_STYLE:
                    c[1] = v == 6 ? c[1] | Font.STYLE_ITALIC : c[1] & ~Font.STYLE_ITALIC;
                    break;
                case StyleBuilder.TEXT_DECORATION:
                    c[1] = v == 7 ? c[1] | Font.STYLE_UNDERLINED : c[1] & ~Font.STYLE_UNDERLINED;
                    break;
                case StyleBuilder.FONT_SIZE: {
                    // Pixels from the units: PX in thousandths, EM on a 14-pixel base, PERCENT of
                    // 14 pixels. Below 13 pixels is small, up to 16 medium, above that large:
                    // 1.2em (1200) gives 16 and medium, 150% (150000) gives 21 and large.
                    int px = u == StyleBuilder.PX ? v / 1000 : u == StyleBuilder.EM ? v * 14 / 1000
                            : u == StyleBuilder.PERCENT ? v * 14 / 100000 : -1;
                    if (u == StyleBuilder.KEYWORD) {
                        c[2] = v == 40 || v == 43 || v == 45 ? Font.SIZE_SMALL : v == 41 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
                    } else if (px > 0) {
                        c[2] = px < 13 ? Font.SIZE_SMALL : px <= 16 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
                    }
                    break;
                }
                case StyleBuilder.TEXT_ALIGN:
                    c[3] = v == 8 ? 1 : v == 2 ? 2 : 0;
                    break;
                case StyleBuilder.DISPLAY:
                    // A DISPLAY value of 0 sets the hidden slot; layout then skips the block's
                    // content.
                    if (v == 0) c[4] = 1;
                    break;
                default:
                    break;
            }
        }
        return c;
    }

    /**
     * Lengths in pixels: PERCENT is taken of `of` in long arithmetic, so 50% (50000) of 200 gives
     * 100; EM uses a 14-pixel base; keyword and colour values and a missing property give 0.
     */
    private static int px(StyleBuilder s, int prop, int of) {
        int i = s == null ? -1 : s.indexOf(prop);
        if (i < 0) return 0;
        int v = s.values[i];
        switch (s.units[i]) {
            case StyleBuilder.PERCENT:
                return (int) ((long) v * of / 100000);
            case StyleBuilder.EM:
                return v * 14 / 1000;
            case StyleBuilder.KEYWORD:
            case StyleBuilder.COLOR:
                return 0;
            default:
                return v / 1000;
        }
    }

    private static int colorOf(StyleBuilder s, int prop) {
        int i = s == null ? -1 : s.indexOf(prop);
        // -1 when the property is missing or not a colour; layout and paint read -1 as "draw
        // nothing".
        return i >= 0 && s.units[i] == StyleBuilder.COLOR ? s.values[i] : -1;
    }

    private StyleBuilder styleAt(byte[] d) {
        // The style table index that Resource.getElementType reads from d; an index outside the
        // table gives no style.
        int s = Resource.getElementType(d);
        return s >= 0 && s < styles.size() ? (StyleBuilder) styles.elementAt(s) : null;
    }

    // layout state
    private int lx, ly, left, right, lineH, lineStart, lineAlign, owner2;

    private void box(int x, int y, int w, int h, int elem, int color, int fontBits, int kind, String text) {
        // owner2 is the link or field the box belongs to (-1 for none), and getElements and paint
        // use it to find focus.
        boxes.addElement(new Object[]{new int[]{x, y, w, h, elem, owner2, color, fontBits, kind}, text});
    }

    private void place(int w, int h, int elem, int color, int fontBits, int kind, String text, int[] cs) {
        // A box that does not fit starts a new line unless it is the first on its line, so a box
        // wider than the line overflows rather than wrapping for ever. The first box on a line
        // sets the line's alignment.
        if (lx + w > right && lx > left) endLine(false);
        if (boxes.size() == lineStart) lineAlign = cs[3];
        box(lx, ly, w, h, elem, color, fontBits, kind, text);
        lx += w;
        if (h > lineH) lineH = h;
    }

    // closes the line: boxes sit on its bottom and move by the alignment
    private void endLine(boolean hard) {
        // A soft break on an empty line does nothing; a hard one still advances by the base font's
        // height.
        if (boxes.size() == lineStart && !hard) return;
        int h = lineH;
        if (h == 0 && hard) h = fontOf(0, baseSize()).getHeight();
        // Boxes are pushed down to sit on the line's bottom, then shifted by half the spare width
        // to centre or all of it to the right: with right 200 and the line ending at 120, centring
        // shifts by 40.
        int shift = lineAlign == 0 ? 0 : (right - lx) / (lineAlign == 1 ? 2 : 1);
        for (int i = lineStart; i < boxes.size(); i++) {
            int[] r = (int[]) ((Object[]) boxes.elementAt(i))[0];
            r[1] = ly + h - r[3];
            r[0] += shift;
        }
        ly += h;
        lx = left;
        lineH = 0;
        lineStart = boxes.size();
        lineAlign = 0;
    }

    /** Lays the page out to its width. */
    public final synchronized void layout() {
        // Every run starts from fresh boxes and start points, at the top left of the content area.
        boxes = new Vector();
        int n = root.count;
        elemX = new int[n];
        elemY = new int[n];
        left = lx = 0;
        // The line is the page width less the insets, unless an image page's image is wider: with
        // imageWidth 400 and width 240, right becomes 404.
        right = Math.max(width, imageWidth + 2 * INSET) - 2 * INSET; // an image page's image keeps its own width
        ly = lineH = lineStart = lineAlign = 0;
        owner2 = -1;
        // Computed style: black, the page font's style and size, left aligned, shown.
        int[] cs = {0, StreamUtil.getFont(font).getStyle(), baseSize(), 0, 0};
        Vector stack = new Vector(); // saved computed styles
        // int[]{left, right, top, bg, border color, border, margin bottom, padding bottom, min height,
        // first box, margin left, margin right, styles saved before}
        Vector frames = new Vector();
        Vector focusable = new Vector();
        for (int i = 0; i < n; i++) {
            byte[] d = root.elementAt(i);
            // Start points are recorded for every index, including nulls and elements skipped as
            // hidden, so positionOf has a value for each.
            elemX[i] = lx;
            elemY[i] = ly;
            if (d == null) continue;
            byte k = d[0];
            // Inside display: none only the structure kinds are read, so the style and frame
            // stacks still balance when the hidden block ends.
            if (cs[4] != 0 && k != END && k != UNSTYLE && k != BLOCK && k != STYLE) continue;
            // Hidden focusable elements were skipped above, so the focus order built here leaves
            // them out.
            if (takesFocus(d)) focusable.addElement(new Integer(i));
            switch (k) {
                case BLOCK: {
                    StyleBuilder s = styleAt(d);
                    // Each frame records the style stack's depth before this block's push, so its
                    // END restores exactly the style it started with.
                    endLine(false);
                    int depth = stack.size();
                    stack.addElement(cs);
                    cs = apply(cs, s);
                    if (cs[4] != 0) {
                        // display: none takes no room
                        frames.addElement(new int[]{left, right, ly, -1, -1, 0, 0, 0, 0, boxes.size(), 0, 0, depth});
                        break;
                    }
                    int avail = right - left;
                    // Margins are read as top, right, bottom and left from MARGIN to MARGIN + 3,
                    // and padding likewise from PADDING; percentages are of the available width.
                    int mt = px(s, StyleBuilder.MARGIN, avail), mr = px(s, StyleBuilder.MARGIN + 1, avail);
                    int mb = px(s, StyleBuilder.MARGIN + 2, avail), ml = px(s, StyleBuilder.MARGIN + 3, avail);
                    // A border colour without a width gives a 1-pixel border; a width alone also
                    // draws one.
                    int bw = colorOf(s, StyleBuilder.BORDER_COLOR) >= 0 || px(s, StyleBuilder.BORDER_WIDTH, 0) > 0
                            ? Math.max(1, px(s, StyleBuilder.BORDER_WIDTH, 0)) : 0;
                    ly += mt;
                    frames.addElement(new int[]{left, right, ly, colorOf(s, StyleBuilder.BACKGROUND),
                        colorOf(s, StyleBuilder.BORDER_COLOR), bw, mb, px(s, StyleBuilder.PADDING + 2, avail),
                        px(s, StyleBuilder.HEIGHT, 0), boxes.size(), ml, mr, depth});
                    left += ml + bw + px(s, StyleBuilder.PADDING + 3, avail);
                    right -= mr + bw + px(s, StyleBuilder.PADDING + 1, avail);
                    int w = px(s, StyleBuilder.WIDTH, avail);
                    // A style width only narrows the block; a width that does not fit leaves the
                    // full line.
                    if (w > 0 && left + w < right) right = left + w;
                    ly += bw + px(s, StyleBuilder.PADDING, avail);
                    lx = left;
                    lineStart = boxes.size();
                    break;
                }
                // END pops the latest frame and restores the style saved at its depth, so STYLE
                // runs left open inside the block are dropped with it. An END with no open frame
                // only ends the line.
                case END: {
                    endLine(false);
                    if (frames.size() == 0) break;
                    int[] f = (int[]) frames.elementAt(frames.size() - 1);
                    frames.removeElementAt(frames.size() - 1);
                    cs = (int[]) stack.elementAt(f[12]);
                    stack.setSize(f[12]);
                    // Bottom padding and border are added, then the minimum height: a block
                    // starting at y 10 with height 50 whose content ends at 30 ends at 60.
                    ly += f[7] + f[5];
                    if (ly - f[2] < f[8]) ly = f[2] + f[8];
                    left = f[0];
                    right = f[1];
                    if (f[3] >= 0 || f[5] > 0) {
                        int[] r = {left + f[10], f[2], right - f[11] - left - f[10], ly - f[2], i, -1,
                            f[3], f[4], BLOCK};
                        // The background box is inserted where the block's first box was, so paint
                        // draws it under the block's content.
                        boxes.insertElementAt(new Object[]{r, null}, f[9]);
                    }
                    ly += f[6];
                    lx = left;
                    lineStart = boxes.size();
                    break;
                }
                case STYLE: {
                    stack.addElement(cs);
                    cs = apply(cs, styleAt(d));
                    if ((flagsOf(d) & F_BOLD) != 0) cs[1] |= Font.STYLE_BOLD;
                    break;
                }
                case UNSTYLE:
                    // A pop goes no lower than one above the open block's saved depth, so an
                    // UNSTYLE cannot undo the block's own style. Trace: a block at depth 0 leaves
                    // the stack at 1; a STYLE makes it 2; one UNSTYLE pops back to 1, and a second
                    // is ignored.
                    if (stack.size() > (frames.size() == 0 ? 0 : ((int[]) frames.lastElement())[12] + 1)) {
                        cs = (int[]) stack.elementAt(stack.size() - 1);
                        stack.removeElementAt(stack.size() - 1);
                    }
                    break;
                case BREAK:
                    endLine((flagsOf(d) & F_HARD) != 0);
                    break;
                case LINK:
                    // While a link is open every text box records it as owner, which underlines
                    // it, colours it and lets the whole link show focus.
                    owner2 = i;
                    break;
                case LINK_END:
                    owner2 = -1;
                    break;
                case TEXT:
                    layoutText(Resource.stringOf(d, A_TEXT), i, cs);
                    break;
                case IMAGE: {
                    int[] wh = imageSize(d, i);
                    place(wh[0], wh[1], i, cs[0], 0, IMAGE, null, cs);
                    break;
                }
                case HIDDEN:
                case ANCHOR:
                case FORM:
                    break;
                default: {
                    Font f = fontOf(cs[1] & ~Font.STYLE_UNDERLINED, cs[2]);
                    int o = owner2;
                    // For its own box a field or row is its own owner, so getElements and the
                    // focus highlight find it; the enclosing link's owner is restored after.
                    owner2 = i;
                    if ((k & 0xff) >= ROW) {
                        endLine(false);
                        int w = Resource.findAttribute(d, A_W, 0), h = Resource.findAttribute(d, A_H, 0);
                        // A row takes its own line: its width is A_W capped at the line, else the
                        // full line, and its height is A_H, else the font height plus 4.
                        place(w > 0 ? Math.min(w, right - left) : right - left, h > 0 ? h : f.getHeight() + 4, i, cs[0], 0, k, null, cs);
                        endLine(false);
                    } else {
                        int[] wh = fieldSize(d, f, right - left);
                        place(wh[0], wh[1], i, cs[0], cs[1], k, null, cs);
                    }
                    owner2 = o;
                    break;
                }
            }
        }
        // Blocks still open at the end get a background reaching to the content's bottom; only
        // those with a background colour get a box.
        endLine(false);
        while (frames.size() > 0) {
            int[] f = (int[]) frames.elementAt(frames.size() - 1);
            frames.removeElementAt(frames.size() - 1);
            if (f[3] >= 0) {
                boxes.insertElementAt(new Object[]{new int[]{f[0], f[2], f[1] - f[0], ly - f[2], -1, -1, f[3], f[4], BLOCK}, null}, f[9]);
            }
        }
        // The content height, including the insets, is what scrolling is clamped to.
        viewHeight = scaledHeight = ly + 2 * INSET;
        laidWidth = width;
        dirty = false;
        shown = new int[focusable.size()];
        for (int k = 0; k < shown.length; k++) shown[k] = ((Integer) focusable.elementAt(k)).intValue();
        int[] o = shown;
        list = new ListItem();
        for (int k = 0; k < o.length; k++) list.add(root.elementAt(o[k]));
        // In list mode the focus follows selectedIndex when it names a laid-out row, else the
        // first row is focused if nothing is.
        if (listMode && selectedIndex >= 0 && selectedIndex < o.length && focusIndex != o[selectedIndex]) {
            setFocusIndex(o[selectedIndex]);
        } else if (listMode && focusIndex < 0 && o.length > 0) {
            setFocusIndex(o[0]);
        }
    }

    private void layoutText(String s, int elem, int[] cs) {
        if (s == null) return;
        boolean link = owner2 >= 0;
        // Text inside a link is underlined and, when its style colour is 0, drawn in LINK_COLOR.
        int fontBits = cs[1] | (link ? Font.STYLE_UNDERLINED : 0);
        Font f = fontOf(fontBits, cs[2]);
        int color = link && cs[0] == 0 ? LINK_COLOR : cs[0];
        int p = 0, len = s.length();
        StringBuffer run = new StringBuffer();
        int runX = lx;
        while (p < len) {
            int e = p;
            while (e < len && s.charAt(e) != ' ') e++;
            if (e < len) e++; // the space goes with the word
            String word = s.substring(p, e);
            int w = f.stringWidth(word);
            // A word that does not fit ends the line, unless it is the first thing on that line.
            if (lx + w > right && lx > left) {
                if (run.length() > 0) {
                    // the space at the end of a wrapped line is not drawn (nor underlined)
                    String r = run.toString();
                    int rw = lx - runX;
                    if (r.endsWith(" ")) {
                        rw -= f.stringWidth(" ");
                        r = r.substring(0, r.length() - 1);
                    }
                    box(runX, ly, rw, f.getHeight(), elem, color, fontBits, TEXT, r);
                }
                // If the run's box is the first on its line, the run's alignment applies to that
                // line.
                if (run.length() > 0 && boxes.size() - 1 == lineStart) lineAlign = cs[3];
                run.setLength(0);
                if (f.getHeight() > lineH && lx > runX) lineH = f.getHeight();
                endLine(false);
                runX = lx;
                // A lone space that would start the new line is dropped.
                if (word.equals(" ")) {
                    p = e;
                    continue;
                }
            }
            // a word wider than the line is cut where it fills the line
            while (w > right - left && word.length() > 1) {
                // The longest prefix (at least one character) that fits what is left of the line
                // is boxed, and the line ends; the rest is tried again. A word of 300 pixels on a
                // 200-pixel line is cut into a first part that fills the line and a remainder on
                // the next line.
                int c = word.length() - 1;
                while (c > 1 && f.stringWidth(word.substring(0, c)) > right - lx) c--;
                if (boxes.size() == lineStart) lineAlign = cs[3];
                box(lx, ly, f.stringWidth(word.substring(0, c)), f.getHeight(), elem, color, fontBits, TEXT, word.substring(0, c));
                lineH = Math.max(lineH, f.getHeight());
                lx += f.stringWidth(word.substring(0, c));
                endLine(false);
                word = word.substring(c);
                w = f.stringWidth(word);
                runX = lx;
            }
            if (run.length() == 0) runX = lx;
            run.append(word);
            lx += w;
            p = e;
        }
        // The last run stays on the open line, so text that follows can continue it.
        if (run.length() > 0) {
            if (boxes.size() == lineStart) lineAlign = cs[3];
            box(runX, ly, lx - runX, f.getHeight(), elem, color, fontBits, TEXT, run.toString());
            if (f.getHeight() > lineH) lineH = f.getHeight();
        }
    }

    private int[] imageSize(byte[] d, int elem) {
        // Both sizes given are used as they are. With one, the other keeps the image's
        // proportions: a 100 by 50 image given width 60 gets height 30. With neither, the image's
        // own size is used, and 16 by 16 when it is not known yet.
        int w = Resource.findAttribute(d, A_W, 0), h = Resource.findAttribute(d, A_H, 0);
        int s = Resource.findAttribute(d, A_SRC, 0);
        if (w <= 0 || h <= 0) {
            int[] is = null;
            if ((flagsOf(d) & F_EXTERNAL) != 0) {
                Image img = ImageLoader.getImage(this, root, elem, 1, s, null, true);
                if (img != null) is = new int[]{img.getWidth(), img.getHeight()};
            } else {
                byte[] b = imageOf(s);
                if (b != null) is = StreamUtil.getImageSize(b);
            }
            if (is != null && is[0] > 0) {
                if (w > 0) {
                    h = is[1] * w / is[0];
                } else if (h > 0) {
                    w = is[0] * h / Math.max(1, is[1]);
                } else {
                    w = is[0];
                    h = is[1];
                }
            } else {
                w = w > 0 ? w : 16;
                h = h > 0 ? h : 16;
            }
        }
        int avail = right - left;
        // An image wider than the line is scaled to fit in proportion: 300 by 150 on a 200-pixel
        // line becomes 200 by 100; neither side goes below 1.
        if (w > avail && avail > 0) {
            h = h * avail / w;
            w = avail;
        }
        return new int[]{Math.max(w, 1), Math.max(h, 1)};
    }

    private int[] fieldSize(byte[] d, Font f, int avail) {
        // Heights are the font height plus 4: a checkbox is a square 2 pixels smaller, a button is
        // its label plus 10 wide (capped at the line). Other fields use A_W or three quarters of
        // the line, and multi-line ones show three rows: a 16-pixel font gives 52 pixels.
        int h = f.getHeight() + 4;
        switch (d[0]) {
            case CHECKBOX:
                return new int[]{h - 2, h - 2};
            case SUBMIT: {
                String label = Resource.stringOf(d, A_VALUE);
                return new int[]{Math.min(avail, f.stringWidth(label == null ? "Submit" : label) + 10), h};
            }
            default: {
                int w = Resource.findAttribute(d, A_W, 0);
                if (w <= 0) w = avail * 3 / 4;
                int rows = (flagsOf(d) & F_MULTI) != 0 ? 3 : 1;
                return new int[]{Math.min(w, avail), (h - 4) * rows + 4};
            }
        }
    }

    /** Where an element starts (page coordinates), as laid out. */
    public final int[] positionOf(Resource block, int index) {
        // Lays out first if needed; an index outside the laid-out range gives 0, 0.
        if (!isLaidOut()) layout();
        return index >= 0 && index < elemX.length ? new int[]{elemX[index], elemY[index]} : new int[]{0, 0};
    }

    public final int[] position(int index, int offset) {
        return positionOf(root, index);
    }

    // ---- scrolling and focus

    private int maxScroll() {
        // The furthest scroll that still fills the screen; 0 when the content fits.
        return Math.max(0, viewHeight - pageHeight);
    }

    public final void scrollTo(int x, int y) {
        // contentLength mirrors scrollY. Sideways scroll is allowed only as far as an image wider
        // than the screen reaches; otherwise it stays 0.
        scrollY = contentLength = Math.max(0, Math.min(y, maxScroll()));
        scrollX = Math.max(0, Math.min(x, imageWidth + 2 * INSET - width));
    }

    public final void scrollBy(int dx, int dy) {
        scrollTo(scrollX + dx, scrollY + dy);
    }

    public final void scroll(int dx, int dy, boolean focus) {
        scrollBy(dx, dy);
    }

    /** Scrolls by steps of a line; false when the page did not move. */
    public final boolean scroll(int dx, int dy) {
        // Each step is one line of the base font.
        int before = scrollY;
        scrollBy(0, dy * fontOf(0, baseSize()).getHeight());
        return scrollY != before;
    }

    /** Marks the n-th place (from 0) where the text is found in the page's text and scrolls to it; returns how many there are. */
    public final int find(String text, int n) {
        // Matching ignores case and looks inside one text box at a time, so text split over boxes
        // or lines does not match. Overlapping finds count: "aa" is found twice in "aaa". The n-th
        // find is marked and scrolled a third of the screen down.
        if (!isLaidOut()) layout();
        mark = null;
        int count = 0;
        String t = text == null ? "" : text.toLowerCase();
        for (int i = 0; t.length() > 0 && i < boxes.size(); i++) {
            Object[] b = (Object[]) boxes.elementAt(i);
            int[] r = (int[]) b[0];
            String s = r[8] == TEXT ? (String) b[1] : "", low = s.toLowerCase();
            for (int at = low.indexOf(t); at >= 0; at = low.indexOf(t, at + 1)) {
                if (count++ == n) {
                    // The box stores style bits but not a font size, so the size is worked out
                    // again from the box height.
                    Font f = fontOf(r[7], fontSizeOf(r));
                    mark = new int[]{r[0] + f.substringWidth(s, 0, at), r[1], f.substringWidth(s, at, t.length()), r[3]};
                    scrollTo(scrollX, r[1] - pageHeight / 3);
                }
            }
        }
        return count;
    }

    /** Back to the top with no focus (and no field being edited). */
    public final void resetState() {
        // Drops the focus, ends editing and returns to the top left.
        setFocusIndex(-1);
        editing = false;
        scrollTo(0, 0);
    }

    /** Stops the load of the page's images. */
    public final void stop() {
        // Sets bit 0 of state: the running fetch stops before its next image and startImages
        // starts no other.
        state |= 1;
    }

    /** Lays the page out again on its next drawing. */
    public final void update() {
        dirty = true;
    }

    public final boolean isBlockVisible(Resource block, int index, int w, int h, int dw, int dh, int mode) {
        // Only the element's first box is tested; with a stale layout everything counts as
        // visible.
        if (dirty) return true;
        Vector v = getElements(block, index);
        int[] r = (int[]) ((Object[]) v.elementAt(0))[1];
        return r[1] + r[3] >= scrollY && r[1] <= scrollY + pageHeight;
    }

    // makes the element's boxes visible as far as they fit
    private void ensureVisible(int index) {
        // Skipped when the layout is stale. The bottom is shown first, then the top, so an element
        // taller than the screen shows its top: with a 300-pixel screen and an element from 350 to
        // 370, scrollY becomes 74.
        if (index < 0 || dirty) return;
        Vector v = getElements(root, index);
        int top = Integer.MAX_VALUE, bottom = 0;
        for (int i = 0; i < v.size(); i++) {
            int[] r = (int[]) ((Object[]) v.elementAt(i))[1];
            top = Math.min(top, r[1]);
            bottom = Math.max(bottom, r[1] + r[3]);
        }
        if (bottom > scrollY + pageHeight) scrollTo(0, bottom - pageHeight + INSET * 2);
        if (top < scrollY) scrollTo(0, top);
    }

    /**
     * Moves the focus to the next focusable element in direction dir (1 down, -1 up) when it is on
     * screen, else scrolls a screen's worth; false when there is nothing to move to.
     */
    final boolean moveFocus(int dir) {
        // From the focus, the next element in the order is taken; with no focus, the first visible
        // one in that direction.
        if (!isLaidOut()) layout();
        int[] o = focusOrder();
        int cur = -1;
        for (int k = 0; k < o.length; k++) {
            if (o[k] == focusIndex) cur = k;
        }
        // A scroll step is the screen less two lines, at least 16 pixels: 300 pixels with a
        // 16-pixel font gives 268.
        int step = Math.max(pageHeight - 2 * fontOf(0, baseSize()).getHeight(), 16);
        int next = cur < 0 ? firstVisible(o, dir) : cur + dir;
        if (next >= 0 && next < o.length) {
            int[] r = boundsOf(o[next]);
            // The next element gets the focus only if it lies on screen or within one step beyond
            // it; otherwise the page scrolls a step.
            boolean near = dir > 0 ? r[1] < scrollY + pageHeight + (cur < 0 ? 0 : step)
                    && r[1] + r[3] > scrollY : r[1] + r[3] > scrollY - (cur < 0 ? 0 : step) && r[1] < scrollY + pageHeight;
            if (near) {
                setFocusIndex(o[next]);
                ensureVisible(o[next]);
                return true;
            }
        }
        int before = scrollY;
        scrollBy(0, dir * step);
        if (scrollY == before) return false;
        // A focused element that scrolled out of view loses the focus; false means neither the
        // focus nor the page moved.
        if (cur >= 0) {
            int[] r = boundsOf(o[cur]);
            if (r[1] + r[3] <= scrollY || r[1] >= scrollY + pageHeight) setFocusIndex(-1);
        }
        return true;
    }

    private int firstVisible(int[] o, int dir) {
        // Searches from the top when going down and from the bottom when going up, for the first
        // element with a box in view.
        for (int k = dir > 0 ? 0 : o.length - 1; k >= 0 && k < o.length; k += dir) {
            int[] r = boundsOf(o[k]);
            if (r[1] + r[3] > scrollY && r[1] < scrollY + pageHeight) return k;
        }
        return -1;
    }

    /**
     * Keys on the page (game actions; phase 0 press, 1 repeat, 2 release): up and down move the
     * focus, left and right turn a screen (sideways on an image wider than it), fire ticks boxes
     * and turns selects. False when the key is left to the caller (fire on a link, field or
     * button: see getCommandBytes).
     */
    public final boolean handleKey(int gameAction, int phase) {
        // Releases are never handled; presses and repeats act the same.
        if (phase == 2) return false;
        switch (gameAction) {
            case 1: // UP
                return moveFocus(-1);
            case 6: // DOWN
                return moveFocus(1);
            case 2: // LEFT
            case 5: { // RIGHT
                if (imageWidth + 2 * INSET > width) { // an image wider than the screen turns sideways
                    int x = scrollX;
                    // Sideways steps are the screen width less 16, at least 16.
                    scrollTo(scrollX + (gameAction == 2 ? -1 : 1) * Math.max(width - 16, 16), scrollY);
                    return scrollX != x;
                }
                int before = scrollY;
                scrollBy(0, (gameAction == 2 ? -1 : 1) * Math.max(pageHeight - 16, 16));
                // A focused element left off screen by the turn loses the focus.
                if (focusIndex >= 0 && !isBlockVisible(root, focusIndex, 0, 0, 0, 0, 0)) setFocusIndex(-1);
                return scrollY != before;
            }
            case 8: { // FIRE
                byte[] d = getCommandBytes();
                if (d != null && d[0] == CHECKBOX) {
                    toggle(focusIndex);
                    return true;
                }
                if (d != null && d[0] == SELECT) {
                    nextOption(focusIndex);
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    // ---- drawing

    /** Draws the page in the area (x, y, w, h) of the screen at its scroll position. */
    public final void paint(GfxContext g, int x, int y, int w, int h) {
        // Width and height come from the caller each time, so a new width lays the page out again.
        // After a layout the scroll is clamped to the new content height.
        if (w != width) setWidth(w);
        height = displayHeight = pageHeight = h;
        if (!isLaidOut()) layout();
        if (scrollY > maxScroll()) scrollTo(0, scrollY);
        painting = true;
        // The graphics state is saved and restored in finally, so a failing box cannot leave the
        // clip or colour changed.
        g.save();
        try {
            g.clipRect(x, y, w, h);
            g.setColor(0xffffff);
            g.fillRect(x, y, w, h);
            // Screen position of page point 0, 0: the area's corner plus the inset and offset,
            // less the scroll.
            int ox = x + INSET + offsetX - scrollX, oy = y + INSET + offsetY - scrollY;
            for (int i = 0; i < boxes.size(); i++) {
                Object[] b = (Object[]) boxes.elementAt(i);
                int[] r = (int[]) b[0];
                // Boxes wholly above or below the visible band are not drawn.
                if (r[1] + r[3] < scrollY || r[1] > scrollY + h) continue;
                paintBox(g, r, (String) b[1], ox + r[0], oy + r[1]);
            }
            if (mark != null) {
                g.setColor(FOCUS_BORDER);
                g.drawRect(ox + mark[0] - 1, oy + mark[1], mark[2] + 1, mark[3] - 1);
            }
            // A 3-pixel bar at the right edge of the area, absent when the page fits.
            drawScrollbar(g, x + w - 3, y, 3, h, viewHeight, h, scrollY, FOCUS_BORDER, 0);
        } finally {
            g.restore();
            painting = false;
        }
        ImageLoader.wakeUp();
    }

    /** A scroll bar in (x, y, w, h) for offset of total with visible shown; none when all fits. */
    public static void drawScrollbar(GfxContext g, int x, int y, int w, int h, int total, int visible, int offset,
            int color, int mode) {
        // The thumb is in proportion to the part shown, at least 6 pixels. With h 300, total 900,
        // visible 300 and offset 300: th is 100 and ty is y + 100.
        if (total <= visible || h <= 0) return;
        int th = Math.max(6, h * visible / total);
        int ty = y + (h - th) * Math.max(0, Math.min(offset, total - visible)) / (total - visible);
        g.setColor(0xe8e8e8);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, ty, w, th);
    }

    private void paintBox(GfxContext g, int[] r, String text, int x, int y) {
        int w = r[2], h = r[3];
        // A box counts as focused when its owner is the focused element, so every text box of a
        // link lights up together.
        boolean focused = r[5] >= 0 && r[5] == focusIndex;
        int kind = r[8];
        if (kind == BLOCK) {
            if (r[6] >= 0) {
                g.setColor(r[6]);
                g.fillRect(x, y, w, h);
            }
            if (r[7] >= 0) {
                g.setColor(r[7]);
                g.drawRect(x, y, w - 1, h - 1);
            }
            return;
        }
        // Buttons, fields and rows draw their own focus; other boxes get a highlight behind them.
        if (focused && kind != SUBMIT && kind != FIELD && kind != FILE && kind != SELECT && kind < ROW) {
            g.setColor(FOCUS_COLOR);
            g.fillRect(x - 1, y, w + 2, h);
        }
        // A text box's font size is worked out again from its height; other boxes use the page
        // font's size.
        Font f = fontOf(r[7], kind == TEXT ? fontSizeOf(r) : baseSize());
        g.setFont(f);
        byte[] d = root.elementAt(r[4]);
        switch (kind) {
            case TEXT:
                g.setColor(r[6]);
                g.drawString(text, x, y);
                break;
            case IMAGE: {
                int s = Resource.findAttribute(d, A_SRC, 0);
                int fl = (flagsOf(d) & F_EXTERNAL) != 0 ? 1 : 0;
                Image img = ImageLoader.getImage(this, root, r[4], fl, s, new int[]{w, h}, fl == 1);
                if (img != null) {
                    g.drawImage(img, x, y, 20);
                } else {
                    g.setColor(0xdddddd);
                    g.fillRect(x, y, w, h);
                    g.setColor(0x999999);
                    g.drawRect(x, y, w - 1, h - 1);
                }
                if (focused) {
                    g.setColor(FOCUS_BORDER);
                    g.drawRect(x, y, w - 1, h - 1);
                }
                break;
            }
            case CHECKBOX: {
                boolean radio = (flagsOf(d) & F_RADIO) != 0;
                g.setColor(0xffffff);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(focused ? FOCUS_BORDER : 0x666666);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                // A tick (or a dot for a radio button) is drawn whenever the box has a value.
                if (valueOf(r[4]) != null) {
                    g.setColor(0x000000);
                    if (radio) {
                        g.fillRect(x + w / 2 - 2, y + h / 2 - 2, 4, 4);
                    } else {
                        g.drawLine(x + 3, y + h / 2, x + w / 2 - 1, y + h - 4);
                        g.drawLine(x + w / 2 - 1, y + h - 4, x + w - 4, y + 3);
                    }
                }
                break;
            }
            case SUBMIT: {
                // The button shows its stored value, the label addSubmit gave it, else "Submit".
                String label = valueOf(r[4]);
                g.setColor(focused ? FOCUS_COLOR : 0xe4e4e4);
                g.fillRect(x, y, w, h);
                g.setColor(focused ? FOCUS_BORDER : 0x888888);
                g.drawRect(x, y, w - 1, h - 1);
                g.setColor(0);
                g.drawString(label == null ? "Submit" : label, x + 5, y + 2);
                break;
            }
            default: {
                if ((kind & 0xff) >= ROW) {
                    paintRow(g, d, new int[]{x, y, w, h}, focused);
                    break;
                }
                String v = valueOf(r[4]);
                // A select shows the label of its current value; a value with no matching option
                // is shown as it is.
                if (kind == SELECT) {
                    String[] o = options(d);
                    for (int i = 0; i + 1 < o.length; i += 2) {
                        if (o[i + 1].equals(v)) v = o[i];
                    }
                } else if (v != null && (flagsOf(d) & F_PASSWORD) != 0) {
                    // A password field shows one asterisk per character.
                    char[] c = new char[v.length()];
                    for (int i = 0; i < c.length; i++) c[i] = '*';
                    v = new String(c);
                }
                g.setColor(0xffffff);
                g.fillRect(x, y, w, h);
                g.setColor(focused ? FOCUS_BORDER : 0x888888);
                g.drawRect(x, y, w - 1, h - 1);
                if (focused) g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.save();
                // Clipped to the inside of the frame so a long value does not spill over the
                // border.
                g.clipRect(x + 2, y + 1, w - 4, h - 2);
                g.setColor(0);
                g.drawString(v == null ? "" : v, x + 3, y + 2);
                g.restore();
                break;
            }
        }
    }

    private int fontSizeOf(int[] r) {
        // Box height back to a size: at least the large font's height is large, at most the small
        // font's height is small (unless the page font is small), at least the medium height is
        // medium, else the page font's size.
        return r[3] >= fontOf(0, Font.SIZE_LARGE).getHeight() ? Font.SIZE_LARGE
                : r[3] <= fontOf(0, Font.SIZE_SMALL).getHeight() && baseSize() != Font.SIZE_SMALL
                ? Font.SIZE_SMALL : r[3] >= fontOf(0, Font.SIZE_MEDIUM).getHeight() ? Font.SIZE_MEDIUM : baseSize();
    }

    // a row of a list page: drawn by the screen that owns it, or as its text
    private void paintRow(GfxContext g, byte[] d, int[] r, boolean focused) {
        // paintingFocused tells the owner's drawing code whether this row has the focus. A
        // FileBrowser screen draws the entry whose index the row keeps under BrowserTab.keyField,
        // and kinds 55, 56 and 60 are drawn by TransferScreen.
        paintingFocused = focused;
        boolean drawn = false;
        try {
            int k = d[0] & 0xff;
            if (screen instanceof FileBrowser) {
                int i = Resource.readIndex(d, BrowserTab.keyField, 0);
                drawn = i >= 0 && i < entries.size() && FileBrowser.drawEntry(g, this, r, entries.elementAt(i));
            } else if (k == 55 || k == 56 || k == 60) {
                int i = Resource.readIndex(d, BrowserTab.actionKey, 0);
                TransferScreen.drawItem(g, this, d, r, i >= 0 && i < actionData.size() ? actionData.elementAt(i) : null);
                drawn = true;
            }
        } catch (Throwable t) {
        }
        // When the owner did not draw the row, or its drawing threw, the row's own text is drawn,
        // with the focus as a filled background.
        if (!drawn) {
            if (focused) {
                g.setColor(FOCUS_COLOR);
                g.fillRect(r[0], r[1], r[2], r[3]);
            }
            String s = Resource.stringOf(d, A_TEXT);
            if (s != null) {
                g.setColor((flagsOf(d) & F_OFF) != 0 ? 0x999999 : 0); // a start page entry that is off
                g.drawString(s, r[0] + 2, r[1] + 2);
            }
        }
        paintingFocused = false;
    }
}
