/*
 * Holds a block of CSS-like declarations as three parallel arrays (property id, value, unit) valid
 * up to count, where set either replaces the entry for a property or appends one.
 * parseDeclarations walks a CssTokenizer, collects the values of each declaration into a Values
 * buffer through addValue or its own rgb() branch, then hands them to declare. declare maps the
 * name to property ids and splits shorthands. merge lets a later block overwrite matching entries,
 * and compareTo orders blocks by the specificity and order fields that callers set.
 */
package unnamed;

// A block of style declarations: property ids with a value (x1000 for lengths) and a unit each.
public class StyleBuilder {

    // units of a value
    public static final byte NUMBER = 0, PERCENT = 1, EM = 2, PX = 9, KEYWORD = 16, COLOR = 17;

    // property ids (the first commit's callers use 0, 4, 10, 16, 22-25, 28, 32, 36, 38-43, 60)
    public static final int BACKGROUND = 0, COLOR_PROP = 4, FONT_WEIGHT = 10, FONT_SIZE = 11,
            FONT_STYLE = 12, TEXT_DECORATION = 13, TEXT_ALIGN = 16, MARGIN = 22, BORDER_COLOR = 28,
            BORDER_WIDTH = 32, BORDER_STYLE = 36, PADDING = 38, WIDTH = 42, HEIGHT = 43,
            BACKGROUND_IMAGE = 51, DISPLAY = 60;

    // keyword values (unit KEYWORD); index = value
    static final String[] KEYWORDS = new String[120];
    static {
        // Each entry is its keyword number as leading digits followed by the keyword text, so
        // "117inline-block" becomes KEYWORDS[117] = "inline-block"; slots not listed stay null.
        String[] k = {"0none", "1left", "2right", "3top", "4bottom", "5normal", "6italic",
            "7underline", "8center", "9justify", "29solid", "30dotted", "31dashed", "38bold",
            "39bolder", "40small", "41medium", "42large", "43x-small", "44x-large",
            "45smaller", "46larger", "115block", "116inline", "117inline-block", "118list-item"};
        for (int i = 0; i < k.length; i++) {
            // The scan starts at 1 because every entry begins with at least one digit, and it
            // stops at the first non-digit.
            int n = 1;
            while (Character.isDigit(k[i].charAt(n))) n++;
            KEYWORDS[Integer.parseInt(k[i].substring(0, n))] = k[i].substring(n);
        }
    }

    /**
     * PROPERTIES and PROPERTY_IDS are parallel by index; margin-top to margin-left map to 22..25
     * and padding-top to padding-left map to 38..41, which declare relies on when it adds 0..3 to
     * MARGIN or PADDING.
     */
    static final String[] PROPERTIES = {"background-color", "color", "font-weight", "font-size",
        "font-style", "text-decoration", "text-align", "margin-top", "margin-right",
        "margin-bottom", "margin-left", "border-color", "border-width", "border-style",
        "padding-top", "padding-right", "padding-bottom", "padding-left", "width", "height",
        "background-image", "display"};
    static final int[] PROPERTY_IDS = {0, 4, 10, 11, 12, 13, 16, 22, 23, 24, 25, 28, 32, 36, 38,
        39, 40, 41, 42, 43, 51, 60};

    /**
     * COLOR_NAMES is parallel to COLOR_VALUES, so gray and grey both give 0x808080.
     */
    static final String[] COLOR_NAMES = {"black", "white", "red", "green", "blue", "yellow",
        "gray", "grey", "silver", "maroon", "navy", "purple", "teal", "olive", "lime", "aqua",
        "fuchsia", "orange"};
    static final int[] COLOR_VALUES = {0, 0xffffff, 0xff0000, 0x008000, 0x0000ff, 0xffff00,
        0x808080, 0x808080, 0xc0c0c0, 0x800000, 0x000080, 0x800080, 0x008080, 0x808000, 0x00ff00,
        0x00ffff, 0xff00ff, 0xffa500};

    // cascade position, set by StyleSheet
    public int specificity;
    public int order;

    /**
     * Only the first count slots of props, values and units are meaningful; the arrays may be
     * longer.
     */
    public int count;
    public int[] props = new int[4];
    public int[] values = new int[4];
    public byte[] units = new byte[4];

    /**
     * Replaces the value of an existing property in place, otherwise appends it and doubles full
     * arrays (a fifth distinct property grows 4 to 8); returns this so calls chain.
     */
    public StyleBuilder set(int prop, int value, byte unit) {
        int i = indexOf(prop);
        if (i < 0) {
            if (count == props.length) {
                int[] p = new int[count * 2], v = new int[count * 2];
                byte[] u = new byte[count * 2];
                System.arraycopy(props, 0, p, 0, count);
                System.arraycopy(values, 0, v, 0, count);
                System.arraycopy(units, 0, u, 0, count);
                props = p;
                values = v;
                units = u;
            }
            i = count++;
            props[i] = prop;
        }
        values[i] = value;
        units[i] = unit;
        return this;
    }

    public final StyleBuilder setStyle(int prop, int value, byte unit) {
        return set(prop, value, unit);
    }

    /**
     * Linear search over the count entries; -1 when the property is absent.
     */
    public final int indexOf(int prop) {
        for (int i = 0; i < count; i++) {
            if (props[i] == prop) return i;
        }
        return -1;
    }

    // Later declarations win: each entry of other replaces the one with the same property.
    public final void merge(StyleBuilder other) {
        for (int i = 0; i < other.count; i++) {
            set(other.props[i], other.values[i], other.units[i]);
        }
    }

    // Cascade order: lower specificity first, then earlier rules first.
    public final int compareTo(StyleBuilder other) {
        if (specificity != other.specificity) return specificity < other.specificity ? -1 : 1;
        return order < other.order ? -1 : (order == other.order ? 0 : 1);
    }

    /**
     * Reads "name: value; ..." up to the closing '}' (left as the current token) or the end of
     * input. Unknown properties and values are skipped.
     */
    public final void parseDeclarations(CssTokenizer tk) {
        // Stops at '}' without consuming it, so the caller sees the closing brace as the current
        // token.
        while (tk.tokenType != '}' && tk.tokenType != CssTokenizer.TOKEN_EOF) {
            if (tk.tokenType != CssTokenizer.TOKEN_IDENT) {
                tk.nextToken(false);
                continue;
            }
            String name = tk.tokenText.toLowerCase();
            tk.nextToken(false);
            // A name not followed by ':' leaves the current token unconsumed, so the next pass
            // checks it as a possible property name.
            if (tk.tokenType != ':') continue;
            tk.nextToken(false);
            Values v = new Values();
            while (tk.tokenType != ';' && tk.tokenType != '}' && tk.tokenType != CssTokenizer.TOKEN_EOF) {
                // Steps onto the word after '!'; the advance at the end of the loop skips that
                // word, so "!important" adds no value.
                if (tk.tokenType == '!') {
                    tk.nextToken(false); // !important
                } else if (tk.tokenType == CssTokenizer.TOKEN_FUNCTION && "rgb".equals(tk.tokenText)) {
                    int rgb = 0;
                    tk.nextToken(false);
                    while (tk.tokenType != ')' && tk.tokenType != ';' && tk.tokenType != '}'
                            && tk.tokenType != CssTokenizer.TOKEN_EOF) {
                        if (tk.tokenType == CssTokenizer.TOKEN_NUMBER) {
                            // Each component shifts the earlier ones left 8 bits: rgb(255, 128, 0)
                            // arrives as 255000, 128000, 0 and gives 0xff8000. Commas are skipped,
                            // and the mask below keeps the last three components.
                            rgb = (rgb << 8) | Math.min(255, tk.tokenValue / 1000);
                        } else if (tk.tokenType == CssTokenizer.TOKEN_PERCENTAGE) {
                            // A percentage scales to 0..255: 50% arrives as 50000, and 50000 * 255
                            // / 100000 gives 127.
                            rgb = (rgb << 8) | Math.min(255, tk.tokenValue * 255 / 100000);
                        }
                        tk.nextToken(false);
                    }
                    v.add(rgb & 0xffffff, COLOR);
                } else {
                    addValue(v, tk);
                }
                // Leaves ';' or '}' as the current token so the outer loop can see where the
                // declaration ends.
                if (tk.tokenType == ';' || tk.tokenType == '}') break;
                tk.nextToken(false);
            }
            declare(name, v);
            // Only ';' is consumed here; '}' stays for the loop test and the caller.
            if (tk.tokenType == ';') tk.nextToken(false);
        }
    }

    private static void addValue(Values v, CssTokenizer tk) {
        switch (tk.tokenType) {
            case CssTokenizer.TOKEN_NUMBER:
                // A bare zero is stored as PX, so "margin: 0" counts as a length; other unitless
                // numbers stay NUMBER.
                v.add(tk.tokenValue, tk.tokenValue == 0 ? PX : NUMBER);
                break;
            case CssTokenizer.TOKEN_PERCENTAGE:
                v.add(tk.tokenValue, PERCENT);
                break;
            case CssTokenizer.TOKEN_DIMENSION: {
                String u = tk.tokenText.toLowerCase();
                if (u.equals("em") || u.equals("ex")) v.add(tk.tokenValue, EM);
                else if (u.equals("pt")) v.add(tk.tokenValue * 4 / 3, PX);
                else v.add(tk.tokenValue, PX);
                break;
            }
            case CssTokenizer.TOKEN_HASH: {
                int c = parseColor("#" + tk.tokenText);
                if (c >= 0) v.add(c, COLOR);
                break;
            }
            case CssTokenizer.TOKEN_URI:
                // A url() is stored only as the KEYWORD value -1, which is not an index of
                // KEYWORDS.
                v.add(-1, KEYWORD);
                break;
            case CssTokenizer.TOKEN_IDENT: {
                String s = tk.tokenText.toLowerCase();
                int c = parseColor(s);
                // Colours are tried before keywords; an identifier that is neither adds no value.
                if (c >= 0) {
                    v.add(c, COLOR);
                } else {
                    // Null slots of KEYWORDS never match, because equals(null) is false.
                    for (int i = 0; i < KEYWORDS.length; i++) {
                        if (s.equals(KEYWORDS[i])) {
                            v.add(i, KEYWORD);
                            break;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // "#rgb", "#rrggbb" or a colour name; -1 when it is none of them
    public static int parseColor(String s) {
        if (s == null) return -1;
        s = s.trim().toLowerCase();
        if (s.startsWith("#")) {
            s = s.substring(1);
            // Three digits are doubled, so "#abc" becomes "aabbcc", which is 0xaabbcc.
            if (s.length() == 3) {
                s = new StringBuffer().append(s.charAt(0)).append(s.charAt(0)).append(s.charAt(1))
                        .append(s.charAt(1)).append(s.charAt(2)).append(s.charAt(2)).toString();
            }
            // Any length other than 6, or any non-hex digit caught below, yields -1.
            if (s.length() != 6) return -1;
            try {
                return Integer.parseInt(s, 16);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(s)) return COLOR_VALUES[i];
        }
        return -1;
    }

    /**
     * Gives -1 for any name not in PROPERTIES, including shorthands such as "margin".
     */
    static int propertyId(String name) {
        for (int i = 0; i < PROPERTIES.length; i++) {
            if (PROPERTIES[i].equals(name)) return PROPERTY_IDS[i];
        }
        return -1;
    }

    // Stores one declaration; shorthands (margin, padding, border, background, font) are split.
    private void declare(String name, Values v) {
        // A declaration with no recognised value is dropped and leaves earlier entries untouched.
        if (v.n == 0) return;
        if (name.equals("margin") || name.equals("padding")) {
            int base = name.equals("margin") ? MARGIN : PADDING;
            // 1 to 4 values: top, right, bottom, left as in CSS
            int[] pick = v.n == 1 ? new int[]{0, 0, 0, 0} : v.n == 2 ? new int[]{0, 1, 0, 1}
                    : v.n == 3 ? new int[]{0, 1, 2, 1} : new int[]{0, 1, 2, 3};
            for (int i = 0; i < 4; i++) {
                // Keyword values are skipped for that side, so the side keeps any earlier setting.
                if (v.units[pick[i]] != KEYWORD) set(base + i, v.values[pick[i]], v.units[pick[i]]);
            }
        } else if (name.equals("background")) {
            // Only colour values count, and when there are several the last one wins.
            for (int i = 0; i < v.n; i++) {
                if (v.units[i] == COLOR) set(BACKGROUND, v.values[i], COLOR);
            }
        } else if (name.startsWith("border")) {
            for (int i = 0; i < v.n; i++) {
                if (v.units[i] == COLOR) set(BORDER_COLOR, v.values[i], COLOR);
                else if (v.units[i] == KEYWORD) set(BORDER_STYLE, v.values[i], KEYWORD);
                else set(BORDER_WIDTH, v.values[i], v.units[i]);
            }
        } else if (name.equals("font")) {
            for (int i = 0; i < v.n; i++) {
                // Keyword 6 (italic) is a style, keywords 40 and up (the size words) are a size,
                // and the rest, such as bold (38) or normal (5), set the weight.
                if (v.units[i] == KEYWORD) {
                    set(v.values[i] == 6 ? FONT_STYLE : v.values[i] >= 40 ? FONT_SIZE : FONT_WEIGHT,
                            v.values[i], KEYWORD);
                } else if (v.units[i] != COLOR) {
                    set(FONT_SIZE, v.values[i], v.units[i]);
                }
            }
        } else {
            int id = propertyId(name);
            // A numeric weight maps to keywords: 600 arrives as 600000 and becomes bold (38),
            // while lower numbers become normal (5). Other properties keep only their first value.
            if (id == FONT_WEIGHT && v.units[0] == NUMBER) {
                set(id, v.values[0] >= 600000 ? 38 : 5, KEYWORD);
            } else if (id >= 0) {
                set(id, v.values[0], v.units[0]);
            }
        }
    }

    // the values of one declaration
    private static final class Values {
        /**
         * Holds at most 8 values; add silently drops any beyond that.
         */
        int n;
        int[] values = new int[8];
        byte[] units = new byte[8];

        void add(int value, byte unit) {
            if (n < values.length) {
                values[n] = value;
                units[n++] = unit;
            }
        }
    }
}
