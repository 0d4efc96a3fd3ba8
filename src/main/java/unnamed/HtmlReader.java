/*
 * Parses an HTML string in one forward pass and turns it into Page records, with CSS cascaded
 * through StyleSheet and StyleBuilder. A cursor p moves through the text. Character runs collect
 * in a buffer, and flushText turns that buffer into TEXT records before any element's records go
 * out, so the two stay in document order. A stack of Frames tracks open elements: each frame
 * records which records its close must emit and which saved counters it must restore. Selects are
 * handled apart by the select fields, and the last open frames are closed at the end of input.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads an HTML document into a Page: title, text, blocks and inline styles, links and anchors,
 * images, forms and their fields, with the CSS of <style> elements, linked sheets and style
 * attributes applied through StyleSheet.
 */
final class HtmlReader {

    /**
     * Tag lists are tested with indexOf(",tag,"); the commas stop partial hits, so "b" does not
     * match inside ",blockquote,".
     */
    private static final String BLOCKS = ",p,div,h1,h2,h3,h4,h5,h6,ul,ol,li,dl,dt,dd,table,tr,blockquote,pre,"
            + "center,form,hr,address,section,article,header,footer,nav,main,aside,fieldset,figure,caption,body,html,";
    private static final String INLINES = ",b,strong,i,em,u,small,big,font,span,code,tt,label,abbr,cite,td,th,sub,sup,var,kbd,q,";
    private static final String VOID = ",br,img,input,hr,meta,link,base,area,col,param,wbr,source,embed,";
    private static final String RAW = ",script,style,title,textarea,template,iframe,object,button,";
    // elements a new one of the same name closes
    private static final String SELF_CLOSING = ",p,li,dt,dd,tr,td,th,option,";

    /**
     * The page all records, fields, anchors and links are written to.
     */
    private final Page page;
    private final String s;
    /**
     * Read position in s; each branch of run and startTag moves it forward.
     */
    private int p;
    private final StyleSheet sheet = new StyleSheet();
    /**
     * How many sheets have been parsed so far; <style> and <link> share this count, so each sheet
     * gets its place in document order.
     */
    private int sheets;
    /**
     * Stack of open Frames, innermost last.
     */
    private final Vector frames = new Vector();
    /**
     * Raw character data not yet emitted; entities are decoded only when flushText runs.
     */
    private final StringBuffer text = new StringBuffer();
    /**
     * True after a block edge or hard break; addText then drops leading spaces.
     */
    private boolean lineStart = true;
    /**
     * Depth of open <pre> elements; while it is above 0, text keeps its line breaks and spaces.
     */
    private int pre;
    /**
     * Index of the current form as returned by page.addForm; it stays 0 until a form opens, and a
     * closing form restores the enclosing value.
     */
    private int form;
    /**
     * List counter: 0 inside ul (bullets), otherwise the number the next li gets.
     */
    private int olCount;
    // an open select: its name, options ("label\nvalue\n"...), chosen value
    private String selectName;
    /**
     * Options collected so far, as label and value pairs each ended by '\n'.
     */
    private StringBuffer selectOptions;
    private String selectValue, optionValue;
    private StringBuffer optionLabel;

    // an open element and what closing it ends
    private static final class Frame {
        String tag;
        /**
         * The bits are tested one by one in close, which emits or restores what the element set
         * up.
         */
        int ends; // 1 block, 2 inline style, 4 link, 8 form, 16 pre, 32 list
        /**
         * Values of form and olCount saved when the element opened, put back when it closes.
         */
        int prevForm, prevCount;
        /**
         * StyleSheets that collectRules handed back for this element: child ones are tried only on
         * its direct children, while desc ones are copied down to every descendant.
         */
        Vector desc = new Vector(), child = new Vector();
    }

    private HtmlReader(Page page, String s) {
        this.page = page;
        this.s = s;
    }

    /**
     * The charset is chosen in this order: the caller's, then one named in a meta tag, then UTF-8.
     * An unknown charset name falls back to UTF-8, and if that also fails, to the platform
     * default.
     */
    static void read(Page page, byte[] bytes, String charset) {
        if (charset == null) charset = metaCharset(bytes);
        String doc;
        try {
            doc = new String(bytes, charset == null ? "UTF-8" : charset);
        } catch (Exception e) {
            try {
                doc = new String(bytes, "UTF-8");
            } catch (Exception e2) {
                doc = new String(bytes);
            }
        }
        new HtmlReader(page, doc).run();
    }

    // the charset a <meta> of the document names, or null
    private static String metaCharset(byte[] b) {
        // Only the first 1024 bytes are scanned, decoded with the platform default, and
        // lower-cased so "Charset=" matches too.
        String head = new String(b, 0, Math.min(b.length, 1024)).toLowerCase();
        int i = head.indexOf("charset=");
        if (i < 0) return null;
        i += 8;
        while (i < head.length() && (head.charAt(i) == '"' || head.charAt(i) == '\'')) i++;
        int e = i;
        while (e < head.length() && "\"' />;".indexOf(head.charAt(e)) < 0) e++;
        // An empty name, as in `charset=""`, gives null.
        return e > i ? head.substring(i, e) : null;
    }

    private void run() {
        int n = s.length();
        while (p < n) {
            char c = s.charAt(p);
            if (c != '<') {
                // Text runs to the next '<', or to the end when there is none.
                int e = s.indexOf('<', p);
                if (e < 0) e = n;
                addChars(s.substring(p, e));
                p = e;
                continue;
            }
            if (s.startsWith("<!--", p)) {
                // An unclosed comment swallows the rest of the document.
                int e = s.indexOf("-->", p + 4);
                p = e < 0 ? n : e + 3;
            } else if (p + 1 < n && (s.charAt(p + 1) == '!' || s.charAt(p + 1) == '?')) {
                // Doctype, CDATA and processing instructions are skipped up to the next '>'.
                int e = s.indexOf('>', p);
                p = e < 0 ? n : e + 1;
            } else if (p + 1 < n && s.charAt(p + 1) == '/') {
                int e = s.indexOf('>', p);
                // End tags are trimmed and lower-cased, so "</P >" closes an open p.
                String tag = s.substring(p + 2, e < 0 ? n : e).trim().toLowerCase();
                p = e < 0 ? n : e + 1;
                endTag(tag);
            } else if (p + 1 < n && isLetter(s.charAt(p + 1))) {
                startTag();
            } else {
                // A '<' not followed by a letter, '/', '!' or '?' is kept as text, as in "a < b".
                addChars("<");
                p++;
            }
        }
        // Closes every frame still open, top first, so each opened block, link and style gets its
        // closing record.
        flushText();
        while (frames.size() > 0) close((Frame) frames.elementAt(frames.size() - 1));
    }

    private static boolean isLetter(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    // ---- tags

    private void startTag() {
        int n = s.length();
        int q = p + 1;
        while (q < n && (isLetter(s.charAt(q)) || Character.isDigit(s.charAt(q)) || s.charAt(q) == '-' || s.charAt(q) == ':')) q++;
        String tag = s.substring(p + 1, q).toLowerCase();
        Hashtable attrs = new Hashtable();
        // attributes up to '>' (quoted values may hold '>')
        for (;;) {
            while (q < n && (s.charAt(q) <= ' ' || s.charAt(q) == '/')) q++;
            // Slashes are skipped like spaces, so "<br/>" and "<img src=a />" parse with no extra
            // attribute.
            if (q >= n || s.charAt(q) == '>') break;
            int a = q;
            while (q < n && s.charAt(q) > ' ' && "=>/".indexOf(s.charAt(q)) < 0) q++;
            String name = s.substring(a, q).toLowerCase();
            while (q < n && s.charAt(q) <= ' ') q++;
            String value = "";
            if (q < n && s.charAt(q) == '=') {
                q++;
                while (q < n && s.charAt(q) <= ' ') q++;
                if (q < n && (s.charAt(q) == '"' || s.charAt(q) == '\'')) {
                    char quote = s.charAt(q);
                    int e = s.indexOf(quote, q + 1);
                    if (e < 0) e = n;
                    // A quoted value may hold '>' or spaces; when the closing quote is missing,
                    // the value runs to the end of the document.
                    value = s.substring(q + 1, e);
                    q = Math.min(n, e + 1);
                } else {
                    int v = q;
                    while (q < n && s.charAt(q) > ' ' && s.charAt(q) != '>') q++;
                    value = s.substring(v, q);
                }
            }
            // Only the first of duplicate attributes is kept. Values are entity-decoded, and a
            // bare attribute such as "checked" maps to "".
            if (name.length() > 0 && !attrs.containsKey(name)) attrs.put(name, entities(value));
            // Guarantees progress when the cursor sits on a stray '=' that starts no name.
            if (q == a) q++;
        }
        // Moves past the '>' that ends the tag.
        p = Math.min(n, q + 1);
        if (RAW.indexOf("," + tag + ",") >= 0) {
            raw(tag, attrs);
            return;
        }
        element(tag, attrs);
    }

    // elements whose content is not markup
    private void raw(String tag, Hashtable attrs) {
        // The body runs to the first "</tag" in any case. Markup inside it is never parsed, and
        // without a close the rest of the document is body.
        int e = indexOfIgnoreCase("</" + tag, p);
        String body = s.substring(p, e < 0 ? s.length() : e);
        int gt = e < 0 ? -1 : s.indexOf('>', e);
        p = gt < 0 ? s.length() : gt + 1;
        if (tag.equals("title")) {
            // Only the first title counts; its whitespace is collapsed.
            if (page.title == null) page.title = collapse(entities(body)).trim();
        } else if (tag.equals("style")) {
            // The sheet is parsed against the page address, with its order number.
            sheet.parse(page.url, body, ++sheets);
        } else if (tag.equals("textarea")) {
            Object[] m = match(tag, attrs);
            // A textarea whose cascaded style hides it adds no field.
            if (!hidden((StyleBuilder) m[0])) {
                flushText();
                // The textarea becomes one multi-line field, with its body as the initial value
                // and maxlength passed as a number.
                page.addField(Page.FIELD, form, (String) attrs.get("name"), entities(body), 0, Page.F_MULTI,
                        number(attrs, "maxlength"), null);
                lineStart = false;
            }
        } else if (tag.equals("button")) {
            String type = (String) attrs.get("type");
            // Only submit buttons, typed or untyped, become fields; a value attribute beats the
            // visible label.
            if (type == null || type.equals("submit")) {
                flushText();
                // The label is the button's text with tags dropped.
                String label = collapse(entities(stripTags(body))).trim();
                page.addField(Page.SUBMIT, form, (String) attrs.get("name"),
                        attrs.get("value") != null ? (String) attrs.get("value") : label, 0, 0, 0, null);
                lineStart = false;
            }
        }
    }

    private int indexOfIgnoreCase(String what, int from) {
        String l = what.toLowerCase();
        for (int i = from; i + l.length() <= s.length(); i++) {
            if (s.regionMatches(true, i, l, 0, l.length())) return i;
        }
        return -1;
    }

    /**
     * Drops everything between '<' and '>'; a '>' outside a tag is dropped too.
     */
    private static String stripTags(String b) {
        StringBuffer sb = new StringBuffer();
        boolean in = false;
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            if (c == '<') in = true;
            else if (c == '>') in = false;
            else if (!in) sb.append(c);
        }
        return sb.toString();
    }

    private Frame top() {
        return frames.size() == 0 ? null : (Frame) frames.elementAt(frames.size() - 1);
    }

    /** The cascaded style of an element: {StyleBuilder or null, Frame to push}. */
    private Object[] match(String tag, Hashtable attrs) {
        // Candidates are the document sheet plus the sheets the parent passed down for descendants
        // and for direct children.
        Frame parent = top();
        Frame f = new Frame();
        f.tag = tag;
        Vector cands = new Vector();
        cands.addElement(sheet);
        if (parent != null) {
            for (int i = 0; i < parent.desc.size(); i++) cands.addElement(parent.desc.elementAt(i));
            for (int i = 0; i < parent.child.size(); i++) cands.addElement(parent.child.elementAt(i));
            // Descendant sheets go on to every deeper level; child sheets do not.
            for (int i = 0; i < parent.desc.size(); i++) f.desc.addElement(parent.desc.elementAt(i));
        }
        Vector rules = new Vector();
        for (int i = 0; i < cands.size(); i++) {
            ((StyleSheet) cands.elementAt(i)).collectRules(tag, null, attrs, rules, f.child, f.desc);
        }
        // The tag's built-in style comes first, then the collected rules in order, then the style
        // attribute.
        StyleBuilder style = defaultStyle(tag, attrs);
        for (int i = 0; i < rules.size(); i++) style.merge((StyleBuilder) rules.elementAt(i));
        String inline = (String) attrs.get("style");
        if (inline != null) style.parseDeclarations(new CssTokenizer(page.url, inline));
        // A style with no properties comes back as null, so callers can skip the style record.
        return new Object[]{style.count == 0 ? null : style, f};
    }

    private static boolean hidden(StyleBuilder s) {
        int i = s == null ? -1 : s.indexOf(StyleBuilder.DISPLAY);
        // True only when DISPLAY is set as a keyword with value 0; a null style is never hidden.
        return i >= 0 && s.units[i] == StyleBuilder.KEYWORD && s.values[i] == 0;
    }

    private static StyleBuilder defaultStyle(String tag, Hashtable attrs) {
        StyleBuilder b = new StyleBuilder();
        // Headings h1 to h6 get FONT_WEIGHT and both margins; h1 and h2 also get FONT_SIZE.
        if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            b.set(StyleBuilder.FONT_WEIGHT, 38, StyleBuilder.KEYWORD);
            if (tag.charAt(1) <= '2') b.set(StyleBuilder.FONT_SIZE, 42, StyleBuilder.KEYWORD);
            b.set(StyleBuilder.MARGIN, 4000, StyleBuilder.PX).set(StyleBuilder.MARGIN + 2, 4000, StyleBuilder.PX);
        } else if (tag.equals("p") || tag.equals("ul") || tag.equals("ol") || tag.equals("dl")) {
            b.set(StyleBuilder.MARGIN, 3000, StyleBuilder.PX).set(StyleBuilder.MARGIN + 2, 3000, StyleBuilder.PX);
            // ul and ol also get left padding; p and dl get only margins.
            if (!tag.equals("p") && !tag.equals("dl")) b.set(StyleBuilder.PADDING + 3, 10000, StyleBuilder.PX);
        } else if (tag.equals("blockquote") || tag.equals("dd")) {
            b.set(StyleBuilder.PADDING + 3, 10000, StyleBuilder.PX);
        } else if (tag.equals("center")) {
            b.set(StyleBuilder.TEXT_ALIGN, 8, StyleBuilder.KEYWORD);
        } else if (tag.equals("b") || tag.equals("strong") || tag.equals("th") || tag.equals("dt")) {
            b.set(StyleBuilder.FONT_WEIGHT, 38, StyleBuilder.KEYWORD);
        } else if (tag.equals("i") || tag.equals("em") || tag.equals("cite") || tag.equals("var")) {
            b.set(StyleBuilder.FONT_STYLE, 6, StyleBuilder.KEYWORD);
        } else if (tag.equals("u")) {
            b.set(StyleBuilder.TEXT_DECORATION, 7, StyleBuilder.KEYWORD);
        } else if (tag.equals("small")) {
            b.set(StyleBuilder.FONT_SIZE, 40, StyleBuilder.KEYWORD);
        } else if (tag.equals("big")) {
            b.set(StyleBuilder.FONT_SIZE, 42, StyleBuilder.KEYWORD);
        } else if (tag.equals("hr")) {
            b.set(StyleBuilder.BACKGROUND, 0x999999, StyleBuilder.COLOR).set(StyleBuilder.HEIGHT, 1000, StyleBuilder.PX)
                    .set(StyleBuilder.MARGIN, 3000, StyleBuilder.PX).set(StyleBuilder.MARGIN + 2, 3000, StyleBuilder.PX);
        }
        String color = (String) attrs.get("color");
        // A color attribute counts only if parseColor accepts it, which means a result of 0 or
        // more.
        if (color != null && StyleBuilder.parseColor(color) >= 0) {
            b.set(StyleBuilder.COLOR_PROP, StyleBuilder.parseColor(color), StyleBuilder.COLOR);
        }
        String bg = (String) attrs.get("bgcolor");
        // bgcolor and align apply only to block elements; align values other than center and right
        // are ignored.
        if (bg != null && StyleBuilder.parseColor(bg) >= 0 && BLOCKS.indexOf("," + tag + ",") >= 0) {
            b.set(StyleBuilder.BACKGROUND, StyleBuilder.parseColor(bg), StyleBuilder.COLOR);
        }
        String align = (String) attrs.get("align");
        if (align != null && BLOCKS.indexOf("," + tag + ",") >= 0) {
            align = align.toLowerCase();
            if (align.equals("center")) b.set(StyleBuilder.TEXT_ALIGN, 8, StyleBuilder.KEYWORD);
            else if (align.equals("right")) b.set(StyleBuilder.TEXT_ALIGN, 2, StyleBuilder.KEYWORD);
        }
        return b;
    }

    private void element(String tag, Hashtable attrs) {
        // While a select is open, only option tags matter and nothing is pushed.
        if (selectName != null) {
            option(tag, attrs);
            return;
        }
        // These wrappers make no frame, and their end tags then find no match.
        if (tag.equals("head") || tag.equals("tbody") || tag.equals("thead") || tag.equals("tfoot")) return;
        if (SELF_CLOSING.indexOf("," + tag + ",") >= 0) {
            // a new p, li, tr... ends the open one of its kind
            for (int i = frames.size() - 1; i >= 0; i--) {
                Frame f = (Frame) frames.elementAt(i);
                if (f.tag.equals(tag)) {
                    while (frames.size() > i) close(top());
                    break;
                }
                if (BLOCKS.indexOf("," + f.tag + ",") >= 0 && !f.tag.equals("p")) break;
            }
        }
        // A new block other than p or li ends a p open directly on top.
        if (BLOCKS.indexOf("," + tag + ",") >= 0 && !tag.equals("p") && !tag.equals("li")) {
            Frame f = top();
            if (f != null && f.tag.equals("p")) close(f);
        }
        Object[] m = match(tag, attrs);
        StyleBuilder style = (StyleBuilder) m[0];
        Frame f = (Frame) m[1];
        String idName = (String) attrs.get("id");
        if (idName == null && tag.equals("a")) idName = (String) attrs.get("name");
        // An id, or an a's name, becomes an anchor placed before the element's own content.
        if (idName != null) {
            flushText();
            page.addAnchor(idName);
        }
        boolean isVoid = VOID.indexOf("," + tag + ",") >= 0;
        // Void elements emit their records at once and are never pushed, so no end tag closes
        // them.
        if (isVoid) {
            if (!hidden(style)) voidElement(tag, attrs, style);
            return;
        }
        // Pending text goes out before this element's records, so it stays ahead of them.
        flushText();
        f.prevForm = form;
        if (BLOCKS.indexOf("," + tag + ",") >= 0) {
            page.openBlock(style, 0);
            f.ends |= 1;
            lineStart = true;
            if (tag.equals("pre")) {
                pre++;
                f.ends |= 16;
            } else if (tag.equals("ol")) {
                f.prevCount = olCount;
                olCount = 1;
                f.ends |= 32;
            } else if (tag.equals("ul")) {
                f.prevCount = olCount;
                olCount = 0;
                f.ends |= 32;
            } else if (tag.equals("li")) {
                // In an ol the counter is used and then bumped, giving "1. ", "2. "; in a ul it
                // stays 0 and gives a bullet.
                addText(olCount > 0 ? (olCount++) + ". " : "\u2022 ");
            } else if (tag.equals("form")) {
                String method = (String) attrs.get("method");
                String enc = (String) attrs.get("enctype");
                // The action is encoded, the method is 1 only for post, and the encoding is 1 when
                // it contains "multipart".
                form = page.addForm(Resource.encode(attrs.get("action") == null ? "" : (String) attrs.get("action")),
                        method != null && method.toLowerCase().equals("post") ? 1 : 0,
                        enc != null && enc.toLowerCase().indexOf("multipart") >= 0 ? 1 : 0, null, null);
                f.ends |= 8;
            }
        } else if (style != null) {
            // An inline element with its own style brings that style into force until close emits
            // UNSTYLE.
            page.append(Resource.pack(Page.STYLE, Page.A_STYLE, page.styleIndex(style)));
            f.ends |= 2;
        }
        if (tag.equals("a") && attrs.get("href") != null) {
            page.beginLink((String) attrs.get("href"), attrs.get("target"));
            f.ends |= 4;
        } else if (tag.equals("select")) {
            // From here until </select>, option and endTag collect the options; the select's frame
            // is not pushed.
            selectName = attrs.get("name") == null ? "" : (String) attrs.get("name");
            selectOptions = new StringBuffer();
            selectValue = null;
            return;
        }
        frames.addElement(f);
    }

    private void voidElement(String tag, Hashtable attrs, StyleBuilder style) {
        if (tag.equals("br")) {
            flushText();
            // A hard BREAK record; the next text starts a fresh line.
            page.append(Resource.pack(Page.BREAK, Page.A_FLAGS, Page.F_HARD));
            lineStart = true;
        } else if (tag.equals("hr")) {
            flushText();
            // hr is an empty block carrying its default rule style.
            page.openBlock(style, 0);
            page.closeBlock();
            lineStart = true;
        } else if (tag.equals("img")) {
            String src = (String) attrs.get("src");
            if (src == null) return;
            flushText();
            // Width and height come from the attributes' leading digits, or 0.
            page.addImage(src, number(attrs, "width"), number(attrs, "height"), (String) attrs.get("alt"));
            lineStart = false;
        } else if (tag.equals("input")) {
            input(attrs);
        } else if (tag.equals("meta")) {
            String name = (String) attrs.get("name");
            if (name != null && name.toLowerCase().equals("description")) page.description = (String) attrs.get("content");
        } else if (tag.equals("base")) {
            // The base is resolved against the current address before it replaces baseUrl.
            if (attrs.get("href") != null) page.baseUrl = page.resolve((String) attrs.get("href"));
        } else if (tag.equals("link")) {
            String rel = (String) attrs.get("rel");
            String href = (String) attrs.get("href");
            if (rel != null && rel.toLowerCase().indexOf("stylesheet") >= 0 && href != null) {
                String u = page.resolve(href);
                // Only sheets whose resolved address starts with "http" are fetched, and they are
                // decoded as UTF-8.
                byte[] css = u.startsWith("http") ? Page.fetch(u) : null;
                if (css != null) sheet.parse(u, (String) Resource.decode(css, "UTF-8", 0), ++sheets);
            }
        }
    }

    private void input(Hashtable attrs) {
        // A missing type means a text field; the type is compared in lower case.
        String type = attrs.get("type") == null ? "text" : ((String) attrs.get("type")).toLowerCase();
        String name = (String) attrs.get("name");
        String value = (String) attrs.get("value");
        flushText();
        lineStart = false;
        if (type.equals("hidden")) {
            page.addField(Page.HIDDEN, form, name, value, 0, 0, 0, null);
        } else if (type.equals("checkbox") || type.equals("radio")) {
            int i = page.addField(Page.CHECKBOX, form, name, null, 0, type.equals("radio") ? Page.F_RADIO : 0, 0,
                    value == null ? "on" : value);
            if (attrs.containsKey("checked")) page.setValue(i, value == null ? "on" : value);
        } else if (type.equals("submit") || type.equals("image") || type.equals("button")) {
            page.addField(Page.SUBMIT, form, name, value == null ? "Submit" : value, 0, 0, 0, null);
        } else if (type.equals("file")) {
            page.addField(Page.FILE, form, name, null, 0, 0, -1, (String) attrs.get("accept"));
        } else if (!type.equals("reset")) {
            page.addField(Page.FIELD, form, name, value, number(attrs, "size") * 8,
                    type.equals("password") ? Page.F_PASSWORD : 0, number(attrs, "maxlength"), null);
        }
    }

    // inside a select: options and their labels
    private void option(String tag, Hashtable attrs) {
        if (tag.equals("option")) {
            // A new option ends the open one, since option end tags are optional.
            endOption();
            optionLabel = new StringBuffer();
            optionValue = (String) attrs.get("value");
            optionSelected = attrs.containsKey("selected");
        }
    }

    private void endOption() {
        if (optionLabel == null) return;
        // For example, "<option> Two  words" gives the label "Two words", which is also the value
        // when there is no value attribute.
        String label = collapse(optionLabel.toString()).trim();
        String value = optionValue != null ? optionValue : label;
        selectOptions.append(label).append('\n').append(value).append('\n');
        // The first option's value is kept as the default choice.
        if (firstValue == null) firstValue = value;
        // If several options are selected, the last one wins.
        if (optionSelected) selectValue = value;
        optionLabel = null;
    }

    /**
     * Value of the first option of the open select, used when none is selected.
     */
    private String firstValue;
    private boolean optionSelected;

    private void endSelect() {
        endOption();
        // Stores the select as one field, with the options text as its list.
        page.addField(Page.SELECT, form, selectName, selectValue != null ? selectValue : firstValue, 0, 0, 0, null,
                selectOptions.toString());
        selectName = null;
        firstValue = null;
        lineStart = false;
    }

    private void endTag(String tag) {
        if (selectName != null) {
            // Inside a select, every end tag other than select and option is ignored.
            if (tag.equals("select")) endSelect();
            else if (tag.equals("option")) endOption();
            return;
        }
        for (int i = frames.size() - 1; i >= 0; i--) {
            Frame f = (Frame) frames.elementAt(i);
            // The nearest open element of that name closes, along with every frame above it. An
            // end tag with no open match is ignored.
            if (f.tag.equals(tag)) {
                flushText();
                while (frames.size() > i) close(top());
                return;
            }
        }
    }

    private void close(Frame f) {
        // Text is flushed before the frame pops, so it still belongs inside the link or style
        // being ended.
        flushText();
        frames.removeElementAt(frames.size() - 1);
        if ((f.ends & 4) != 0) page.endLink();
        if ((f.ends & 2) != 0) page.append(new byte[]{Page.UNSTYLE});
        if ((f.ends & 16) != 0) pre--;
        if ((f.ends & 32) != 0) olCount = f.prevCount;
        if ((f.ends & 8) != 0) form = f.prevForm;
        if ((f.ends & 1) != 0) {
            page.closeBlock();
            lineStart = true;
        } else if (f.tag.equals("td") || f.tag.equals("th")) {
            addText(" ");
        }
    }

    // ---- text

    private void addChars(String raw) {
        if (selectName != null) {
            // Inside a select, text feeds only the open option's label; text outside an option is
            // dropped.
            if (optionLabel != null) optionLabel.append(entities(raw));
            return;
        }
        text.append(raw);
    }

    private void flushText() {
        if (text.length() == 0) return;
        String t = entities(text.toString());
        text.setLength(0);
        if (pre > 0) {
            int a = 0;
            for (int i = 0; i <= t.length(); i++) {
                if (i == t.length() || t.charAt(i) == '\n') {
                    // In pre, each line becomes a TEXT record and each '\n' a hard BREAK: "a\nb"
                    // gives TEXT a, BREAK, TEXT b.
                    if (i > a) page.append(Resource.pack(Page.TEXT, new Object[]{new Integer(Page.A_TEXT), t.substring(a, i)}));
                    if (i < t.length()) page.append(Resource.pack(Page.BREAK, Page.A_FLAGS, Page.F_HARD));
                    a = i + 1;
                }
            }
            lineStart = false;
            return;
        }
        // Outside pre, whitespace is collapsed first.
        addText(collapse(t));
    }

    private void addText(String t) {
        if (lineStart) {
            int i = 0;
            while (i < t.length() && t.charAt(i) == ' ') i++;
            t = t.substring(i);
        }
        if (t.length() == 0) return;
        page.append(Resource.pack(Page.TEXT, new Object[]{new Integer(Page.A_TEXT), t}));
        lineStart = false;
    }

    private static String collapse(String t) {
        StringBuffer sb = new StringBuffer(t.length());
        boolean space = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // Any character up to ' ', such as a tab, newline or control character, counts as
            // space: "a \n\t b" becomes "a b".
            if (c <= ' ') {
                if (!space) sb.append(' ');
                space = true;
            } else {
                sb.append(c);
                space = false;
            }
        }
        return sb.toString();
    }

    private static final String[] NAMES = {"amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg",
        "laquo", "raquo", "middot", "hellip", "mdash", "ndash", "bull", "euro", "pound", "yen", "times"};
    private static final char[] CHARS = {'&', '<', '>', '"', '\'', '\u00a0', '\u00a9', '\u00ae',
        '\u00ab', '\u00bb', '\u00b7', '\u2026', '\u2014', '\u2013', '\u2022', '\u20ac', '\u00a3', '\u00a5', '\u00d7'};

    static String entities(String t) {
        if (t.indexOf('&') < 0) return t;
        StringBuffer sb = new StringBuffer(t.length());
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            int semi = c == '&' ? t.indexOf(';', i) : -1;
            // A reference needs a ';' within 9 characters after '&' and a name of at least one
            // character; "&amp" without ';' stays literal.
            if (semi > i + 1 && semi - i < 10) {
                String name = t.substring(i + 1, semi);
                int code = -1;
                // Numeric forms are decimal or hex: "&#65;" and "&#x41;" both give 'A'.
                if (name.charAt(0) == '#') {
                    try {
                        code = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                                ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                    } catch (NumberFormatException e) {
                        code = -1;
                    }
                } else {
                    for (int k = 0; k < NAMES.length; k++) {
                        // Named lookup is case-sensitive, so "&AMP;" stays literal.
                        if (NAMES[k].equals(name)) code = CHARS[k];
                    }
                }
                // Codes of 0, codes at 0x10000 or above, unknown names and bad numbers leave the
                // '&' as written.
                if (code > 0 && code < 0x10000) {
                    sb.append((char) code);
                    i = semi;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static int number(Hashtable attrs, String name) {
        String v = (String) attrs.get(name);
        if (v == null) return 0;
        // Only leading digits count: "100px" gives 100, "50%" gives 50, "auto" gives 0.
        int e = 0;
        while (e < v.length() && Character.isDigit(v.charAt(e))) e++;
        try {
            // Digit runs too long for an int throw, and give 0.
            return e == 0 ? 0 : Integer.parseInt(v.substring(0, e));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
