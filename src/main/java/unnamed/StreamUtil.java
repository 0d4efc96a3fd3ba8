package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

// Static helpers (strings, flags, fonts, byte and URL encoding, images, streams) and, as an object, a small URL parser.
public final class StreamUtil {

    /** Shown in place of an image that could not be decoded. */
    public static Image brokenImage;
    /** Font id of page text; font id of popups and notes (see getFont). */
    public static byte defaultMode = 0;
    public static byte defaultRows = 0;
    /** Key/value pairs waiting to be written into the settings store (Vector or String[]). */
    public static Object pendingKeys;
    public static Object pendingValues;
    /** The SMS Worker 10 sends. */
    public static String smsNumber;
    public static String smsText;
    /** Time of the last input reset (resetInput). */
    public static long lastInput;

    static {
        try {
            brokenImage = blank(16, 16);
        } catch (Throwable t) {
            // no display yet (outside the emulator)
        }
    }

    // ---- URL parser -------------------------------------------------------------------------

    public String scheme;
    public String host;
    public int port = -1;
    public String path = "";
    public String query;
    public String fragment;
    /** Offset in the URL where the path starts (after scheme and host); 0 for a relative URL. */
    public int position;
    private final boolean keepFragment;

    public StreamUtil(String url) {
        this(url, true);
    }

    /** Parses url; keepFragment false drops a "#..." part from normalizedUrl. */
    public StreamUtil(String url, boolean keepFragment) {
        this.keepFragment = keepFragment;
        String s = url == null ? "" : url.trim();
        // The fragment is cut first and the query next, so a '?' after '#' stays in the fragment
        // and a "://" inside the query is never taken as a scheme.
        int i = s.indexOf('#');
        if (i != -1) {
            fragment = s.substring(i + 1);
            s = s.substring(0, i);
        }
        i = s.indexOf('?');
        if (i != -1) {
            query = s.substring(i + 1);
            s = s.substring(0, i);
        }
        i = s.indexOf("://");
        // A leading "://" has no scheme, so the whole string stays a relative path.
        if (i > 0) {
            scheme = s.substring(0, i).toLowerCase();
            int start = i + 3;
            int end = s.indexOf('/', start);
            // Without a '/' the host runs to the end and the path is "".
            if (end == -1) {
                end = s.length();
            }
            String authority = s.substring(start, end);
            // The last ':' splits off the port; a port that is not a number becomes -1 but is
            // still cut from the host.
            int colon = authority.lastIndexOf(':');
            if (colon != -1) {
                try {
                    port = Integer.parseInt(authority.substring(colon + 1));
                } catch (Exception e) {
                    port = -1;
                }
                authority = authority.substring(0, colon);
            }
            host = authority.toLowerCase();
            position = end;
            s = s.substring(end);
        }
        // For a relative URL the path is everything left and position stays 0.
        path = s;
    }

    /** scheme://host[:port]/path[?query][#fragment] with dot segments removed, the scheme and
     * host in lower case and a default port dropped; a relative URL keeps only path and query. */
    public String normalizedUrl() {
        StringBuffer sb = new StringBuffer();
        if (scheme != null) {
            sb.append(scheme).append("://").append(host);
            if (port != -1 && !(port == 80 && "http".equals(scheme)) && !(port == 443 && "https".equals(scheme))) {
                sb.append(':').append(port);
            }
            sb.append(path.length() == 0 ? "/" : removeDots(path));
        } else {
            sb.append(removeDots(path));
        }
        if (query != null) {
            sb.append('?').append(query);
        }
        if (keepFragment && fragment != null) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }

    /**
     * E.g. "/a/./b/../c/" gives "/a/c/", "a//b" gives "a/b", "/../x" gives "/x", and "../../x"
     * keeps its ".." parts.
     */
    private static String removeDots(String p) {
        boolean absolute = p.startsWith("/");
        // A path ending in a directory ("/", "/.", "/..") keeps a trailing '/' unless nothing is
        // left.
        boolean dir = p.endsWith("/") || p.endsWith("/.") || p.endsWith("/..") || p.equals(".") || p.equals("..");
        String[] parts = split(p, "/");
        Vector out = new Vector();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.length() == 0 || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                // A ".." kept at the front of a relative path is never cancelled by a later "..".
                if (out.size() > 0 && !"..".equals(out.lastElement())) {
                    out.removeElementAt(out.size() - 1);
                } else if (!absolute) {
                    out.addElement(part);
                }
                continue;
            }
            out.addElement(part);
        }
        StringBuffer sb = new StringBuffer(absolute ? "/" : "");
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append((String) out.elementAt(i));
        }
        if (dir && out.size() > 0) {
            sb.append('/');
        }
        return sb.toString();
    }

    // ---- strings ----------------------------------------------------------------------------

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNonEmpty(String s) {
        return isNotEmpty(s);
    }

    public static boolean isSet(String s) {
        return isNotEmpty(s);
    }

    /** True when s holds something other than white space. */
    public static boolean isNotBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean isBlank(String s) {
        return !isNotBlank(s);
    }

    public static boolean hasText(String s) {
        return isNotBlank(s);
    }

    public static boolean isValid(String s) {
        return isNotBlank(s);
    }

    /** A decoded value (String or other object) that holds something. */
    public static boolean isValidValue(Object o) {
        return o != null && isNotBlank(o.toString());
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls are equal; null never equals a string.
        return a == null ? b == null : b != null && a.toLowerCase().equals(b.toLowerCase());
    }

    public static boolean sameText(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return s != null && suffix != null && s.toLowerCase().endsWith(suffix.toLowerCase());
    }

    /** True when text contains part, ignoring case (URL completion, locale match). */
    public static boolean matches(String text, String part) {
        return text != null && part != null && text.toLowerCase().indexOf(part.toLowerCase()) != -1;
    }

    /** Case-insensitive position of item in the list text at or after from, or -1. */
    public static int indexOf(String list, String item, int from) {
        if (list == null || item == null) {
            return -1;
        }
        return list.toLowerCase().indexOf(item.toLowerCase(), from);
    }

    /** The index step places away from current in list, wrapping around at the ends when wrap. */
    public static int indexOf(Vector list, int current, int step, boolean wrap) {
        int n = list.size();
        int i = current + step;
        if (wrap && n > 0) {
            // The double remainder keeps negative steps in range: n 5, current 0, step -1 gives 4.
            // Without wrap, or for an empty list, current + step comes back unchecked.
            i = ((i % n) + n) % n;
        }
        return i;
    }

    public static String concat(String a, String b) {
        return new StringBuffer(nullToEmpty(a)).append(nullToEmpty(b)).toString();
    }

    public static String concat(String a, String b, String c) {
        return concat(concat(a, b), c);
    }

    public static String concat(String a, String b, String c, String d) {
        return concat(concat(a, b, c), d);
    }

    public static String concat(String a, String b, String c, String d, String e) {
        return concat(concat(a, b, c, d), e);
    }

    public static String concat(String a, String b, String c, String d, String e, String f) {
        return concat(concat(a, b, c, d, e), f);
    }

    public static String concat3(String a, String b, String c) {
        return concat(a, b, c);
    }

    public static String append(String a, String b) {
        return concat(a, b);
    }

    public static String combine(String a, String b) {
        return concat(a, b);
    }

    public static String join(String a, String b) {
        return concat(a, b);
    }

    public static String join(String a, String b, String c) {
        return concat(a, b, c);
    }

    public static String joinThree(String a, String b, String c) {
        return concat(a, b, c);
    }

    public static String joinFour(String a, String b, String c, String d) {
        return concat(a, b, c, d);
    }

    public static String joinFive(String a, String b, String c, String d, String e) {
        return concat(a, b, c, d, e);
    }

    public static String joinSix(String a, String b, String c, String d, String e, String f) {
        return concat(a, b, c, d, e, f);
    }

    /** a followed by b (used to end a shortened name with "..."). */
    public static String replace(String a, String b) {
        return concat(a, b);
    }

    /** s with every from replaced by to. */
    public static String replace(String s, String from, String to) {
        // An empty from returns s unchanged, since "" would match at the same offset forever. A
        // null to deletes every from.
        if (s == null || isEmpty(from)) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) != -1) {
            sb.append(s.substring(start, i)).append(nullToEmpty(to));
            start = i + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    /** template with every placeholder replaced by value. */
    public static String format(String template, String placeholder, String value) {
        return replace(template, placeholder, value);
    }

    /** template with its first "%s" replaced by arg, or template followed by arg. */
    public static String format(String template, String arg) {
        template = nullToEmpty(template);
        // Only the first "%s" is filled: ("%s of %s", "3") gives "3 of %s".
        int i = template.indexOf("%s");
        if (i == -1) {
            return concat(template, arg);
        }
        return concat(template.substring(0, i), arg, template.substring(i + 2));
    }

    /** name ending in suffix (added unless already there). */
    public static String appendSuffix(String name, String suffix) {
        return endsWithIgnoreCase(name, suffix) ? name : concat(name, suffix);
    }

    /** Fields of s between the separators; keepEmpty false drops empty fields. */
    public static String[] splitTokens(String s, String sep, boolean keepEmpty) {
        if (s == null) {
            return new String[0];
        }
        Vector v = new Vector();
        int start = 0;
        int i;
        // An empty sep gives the whole string as one field. E.g. "a,,b," on ",": keepEmpty gives
        // {"a", "", "b", ""}, otherwise {"a", "b"}.
        while (sep.length() > 0 && (i = s.indexOf(sep, start)) != -1) {
            String part = s.substring(start, i);
            if (keepEmpty || part.length() > 0) {
                v.addElement(part);
            }
            start = i + sep.length();
        }
        String last = s.substring(start);
        if (keepEmpty || last.length() > 0) {
            v.addElement(last);
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    public static String[] split(String s, String sep) {
        return splitTokens(s, sep, true);
    }

    public static String[] splitFields(String s, String sep) {
        return split(s, sep);
    }

    /** "host:port/path" (an optional http:// is dropped) as {host:port, /path}. */
    public static String[] splitAddress(String address) {
        String s = nullToEmpty(address);
        int i = s.indexOf("://");
        if (i != -1) {
            s = s.substring(i + 3);
        }
        i = s.indexOf('/');
        return i == -1 ? new String[]{s, "/"} : new String[]{s.substring(0, i), s.substring(i)};
    }

    /** Seconds as {days, hours, minutes, seconds}; days is -1 for a negative duration. */
    public static int[] splitDuration(int seconds) {
        if (seconds < 0) {
            return new int[]{-1, 0, 0, 0};
        }
        // E.g. 90061 gives {1, 1, 1, 1}.
        return new int[]{seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
    }

    /** The value of key in params (Hashtable, String[][] {keys, values} or Vector of String[2]). */
    public static String lookup(Object params, String key) {
        if (params instanceof Hashtable) {
            Object v = ((Hashtable) params).get(key);
            return v == null ? null : v.toString();
        }
        if (params instanceof String[][]) {
            String[][] kv = (String[][]) params;
            // This form needs a second row at least as long as the first; the first matching key
            // wins.
            for (int i = 0; kv.length > 1 && i < kv[0].length; i++) {
                if (kv[0][i] != null && kv[0][i].equals(key)) {
                    return kv[1][i];
                }
            }
        }
        if (params instanceof Vector) {
            Vector v = (Vector) params;
            for (int i = 0; i < v.size(); i++) {
                String[] pair = (String[]) v.elementAt(i);
                if (pair[0] != null && pair[0].equals(key)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** Whole number in s, or 0. */
    public static int parseNumber(String s) {
        try {
            // null or bad text gives 0, the same as "0".
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long toNumber(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Theme number of an "ext:use_theme:" argument, -1 when it is none. */
    public static int parseCode(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public static String toKey(String s) {
        return s == null ? null : s.trim();
    }

    /** s without control characters and characters a file name cannot hold, trimmed. */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Drops every char below ' ' and the nine listed: "a:b?.txt\n" gives "ab.txt".
            if (c >= ' ' && "\\/:*?\"<>|".indexOf(c) == -1) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /** A clipboard or list entry on one line. */
    public static String formatEntry(String s) {
        return nullToEmpty(s).replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
    }

    /** Text a TextBox accepts: no line ends other than '\n', null as "". */
    public static String safeText(String s) {
        // "\r\n" becomes "\n" and a lone '\r' is removed.
        return replace(nullToEmpty(s), "\r", "");
    }

    /** An empty tab label is shown by a placeholder text instead. */
    public static boolean needsIcon(String label) {
        return isBlank(label);
    }

    /** Sizes in B, K or M with one decimal, e.g. 1536 gives "1.5K". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String unit = "K";
        // Tenths are cut, not rounded: 1536 gives "1.5K", 1100 gives "1K", 3145728 gives "3M".
        // Negative sizes come back in B.
        long tenths = bytes * 10 / 1024;
        if (bytes >= 1024L * 1024) {
            unit = "M";
            tenths = bytes * 10 / (1024L * 1024);
        }
        return (tenths / 10) + (tenths % 10 == 0 ? "" : "." + (tenths % 10)) + unit;
    }

    public static String formatBytes(long bytes) {
        return formatSize(bytes);
    }

    /** "yyyy-mm-dd hh:mm"; style 0 gives the date only. */
    public static String formatDate(int style, long time) {
        // Uses the default time zone; MONTH counts from 0, hence the + 1.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR)).append('-').append(two(c.get(Calendar.MONTH) + 1)).append('-')
                .append(two(c.get(Calendar.DAY_OF_MONTH)));
        if (style != 0) {
            sb.append(' ').append(two(c.get(Calendar.HOUR_OF_DAY))).append(':').append(two(c.get(Calendar.MINUTE)));
        }
        return sb.toString();
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** The letter or digit of text marked as its shortcut: the first one not in used, lower case,
     * or ' ' when none is free. */
    public static char hotkeyChar(String text, String used) {
        int i = hotkeyIndex(text, used);
        return i == -1 ? ' ' : Character.toLowerCase(text.charAt(i));
    }

    public static int hotkeyIndex(String text, String used) {
        if (text == null) {
            return -1;
        }
        String u = nullToEmpty(used).toLowerCase();
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toLowerCase(text.charAt(i));
            // Only ASCII letters and digits qualify, compared in lower case: ("Save", "s") gives
            // index 1.
            if (((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) && u.indexOf(c) == -1) {
                return i;
            }
        }
        return -1;
    }

    /** Columns of pairs (row 0 ids, row 1 keys) sorted by key, smallest first. */
    public static int[][] sortPairs(int[][] pairs) {
        int n = pairs[0].length;
        // Insertion sort, stable for equal keys, done in place; every row is swapped, so all rows
        // must be at least as long as row 0.
        for (int i = 1; i < n; i++) {
            for (int j = i; j > 0 && pairs[1][j - 1] > pairs[1][j]; j--) {
                for (int r = 0; r < pairs.length; r++) {
                    int t = pairs[r][j];
                    pairs[r][j] = pairs[r][j - 1];
                    pairs[r][j - 1] = t;
                }
            }
        }
        return pairs;
    }

    // ---- URLs -------------------------------------------------------------------------------

    /** Text that is an address rather than search words: a scheme, or a dotted name without
     * spaces. */
    public static boolean isUrl(String s) {
        if (isBlank(s)) {
            return false;
        }
        s = s.trim();
        if (s.indexOf(' ') != -1) {
            return false;
        }
        // The "sms" prefix has no colon, so any text starting with it counts.
        if (s.indexOf("://") > 0 || s.startsWith("ext:") || s.startsWith("tel:") || s.startsWith("sms")
                || s.startsWith("mailto:") || s.startsWith("wtai:") || s.startsWith("rtsp:")) {
            return true;
        }
        // The dot must be neither first nor last: "a.b" is an address, ".com" and "a." are not.
        int dot = s.indexOf('.');
        return dot > 0 && dot < s.length() - 1;
    }

    public static boolean isSpecialUrl(String s) {
        return isUrl(s);
    }

    /** The browser's own addresses (local pages, commands, local files). */
    public static boolean isLocal(String url) {
        return url != null && (url.startsWith("ext:") || url.startsWith("t:") || url.startsWith("u:")
                || url.startsWith("file:") || url.startsWith("about:"));
    }

    public static boolean isLocalUrl(String url) {
        return isLocal(url);
    }

    public static boolean isInternal(String url) {
        return isLocal(url);
    }

    public static boolean isInternalUrl(String url) {
        return isLocal(url);
    }

    /** An address that cannot be shared or copied as a link: one of the browser's own. */
    public static boolean isShareable(String url) {
        return isLocal(url);
    }

    /** An address that only stands for a page being made (e.g. "ext:waiting"). */
    public static boolean isPlaceholder(String url) {
        // null also counts as a placeholder.
        return url == null || url.startsWith("ext:");
    }

    /** An address no download or image request can use. */
    public static boolean isInvalidUrl(String url) {
        return isBlank(url) || url.indexOf(' ') != -1 || isLocal(url) || url.startsWith("javascript:");
    }

    /** True when url names its scheme, e.g. "http://a/b". */
    public static boolean isAbsolute(String url) {
        return url != null && url.indexOf("://") > 0;
    }

    /** url made absolute against base. */
    public static String resolve(String base, String url) {
        return StyleSheet.resolveUrl(base, url);
    }

    /** The page address without its "#fragment". */
    public static String cleanUrl(String url) {
        if (url == null) {
            return null;
        }
        int i = url.indexOf('#');
        // The query stays; only the "#..." part goes.
        return i == -1 ? url : url.substring(0, i);
    }

    /** UTF-8 %-encoding of s (space as %20), as used in query strings. */
    public static String encodeUrl(String s) {
        byte[] b = toBytes(s);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            // Only A-Z, a-z, 0-9 and "-_.~" pass; every other byte becomes %XX in upper-case hex:
            // "a b/é" gives "a%20b%2F%C3%A9".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) != -1) {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX[c >> 4]).append(HEX[c & 15]);
            }
        }
        return sb.toString();
    }

    /** s with %xx and '+' decoded, the bytes read in charset. */
    public static String urlDecode(String s, String charset) {
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' with fewer than two chars after it is kept as a literal '%'.
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else {
                // Plain chars go in as UTF-8 whatever charset is; the whole byte run is then read
                // in charset.
                byte[] b = toBytes(String.valueOf(c));
                out.write(b, 0, b.length);
            }
        }
        try {
            // An unsupported charset falls back to the platform default.
            return new String(out.toByteArray(), charset);
        } catch (Exception e) {
            return new String(out.toByteArray());
        }
    }

    public static String decode(String s, String charset) {
        return urlDecode(s, charset);
    }

    /** The file path of an "ext:li:" address. */
    public static String decodePath(String s) {
        return urlDecode(s, "UTF-8");
    }

    // ---- bytes ------------------------------------------------------------------------------

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** UTF-8 bytes of s ("" for null). */
    public static byte[] toBytes(String s) {
        return encodeString(nullToEmpty(s), "UTF-8");
    }

    public static byte[] toBytes(char[] chars) {
        return toBytes(new String(chars));
    }

    public static byte[] getBytes(String s) {
        return toBytes(s);
    }

    public static byte[] encode(String s) {
        return toBytes(s);
    }

    public static byte[] encodeString(String s, String charset) {
        try {
            // An unsupported charset falls back to the platform default.
            return s.getBytes(charset);
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    /** UTF-8 text of b (null for null). */
    public static String decodeUtf8(byte[] b) {
        if (b == null) {
            return null;
        }
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return new String(b);
        }
    }

    public static String bytesToString(byte[] b) {
        return decodeUtf8(b);
    }

    public static String decodeString(byte[] b) {
        return decodeUtf8(b);
    }

    /**
     * The cloud body encoding of the UCLX protocol, shared with the service stand-in: identity
     * (the body goes as written; both ends use the bytes unchanged).
     */
    public static byte[] encode(byte[] body) {
        return body;
    }

    /** Hidden material: no decoder is provided, so there is nothing to apply. */
    public static byte[] charsToBytes(char[] chars) {
        return null;
    }

    /** Hidden material: no decoder is provided, so there is nothing to apply. */
    public static byte[] decodeBytes(byte[] data) {
        return null;
    }

    public static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static char[] toHexChars(byte[] b) {
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // Masking keeps negative bytes in range: -1 gives "FF".
            out[2 * i] = HEX[(b[i] >> 4) & 15];
            out[2 * i + 1] = HEX[b[i] & 15];
        }
        return out;
    }

    /** Length of the header before a compressed reply body: 10 for gzip, else 2 (zlib). */
    public static int detectHeaderLength(byte[] raw) {
        // 0x1f 0x8b is the gzip magic and 10 the fixed gzip header length; anything else is taken
        // as a 2-byte zlib header.
        return raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b ? 10 : 2;
    }

    /** All of in, at most max bytes (-1: no limit), read chunk bytes at a time. */
    public static byte[] readAll(InputStream in, int max, int chunk) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[chunk];
        int n;
        // Each read asks for no more than the room left under max, so the result never exceeds it:
        // max 1500, chunk 1024 reads 1024, then at most 476. A read of 0 or -1 ends the loop.
        while ((max < 0 || out.size() < max) && (n = in.read(buf, 0, max < 0 ? chunk : Math.min(chunk, max - out.size()))) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The bytes of a resource of the MIDlet's jar, or null. */
    public static byte[] readResource(String path, MIDlet midlet) {
        InputStream in = null;
        try {
            in = (midlet != null ? midlet.getClass() : StreamUtil.class).getResourceAsStream(path);
            return in == null ? null : readAll(in, -1, 1024);
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    /** Closes a stream, connection or file, ignoring failures and null. */
    public static void close(Object o) {
        try {
            // Other types and null are ignored.
            if (o instanceof InputStream) {
                ((InputStream) o).close();
            } else if (o instanceof OutputStream) {
                ((OutputStream) o).close();
            } else if (o instanceof Connection) {
                ((Connection) o).close();
            } else if (o instanceof FileHandle) {
                ((FileHandle) o).closeConnection();
            }
        } catch (Exception e) {
        }
    }

    public static void closeInput(InputStream in) {
        close(in);
    }

    public static void closeOutput(OutputStream out) {
        close(out);
    }

    public static void closeConnection(Connection c) {
        close(c);
    }

    public static void closeFile(FileHandle f) {
        close(f);
    }

    public static void closeResponse(Object response) {
        close(response);
    }

    public static void release(Object o) {
        close(o);
    }

    /** Drops the links of a sent request tree so it can be collected. */
    public static void releaseNode(DataNode node) {
        // Siblings are walked in this loop and only children recurse, so a long next chain does
        // not deepen the stack; next is read before the links are cleared.
        while (node != null) {
            DataNode next = node.next;
            if (node.children != null) {
                for (int i = 0; i < node.children.length; i++) {
                    releaseNode(node.children[i]);
                }
            }
            node.children = null;
            node.value = null;
            node.next = null;
            node = next;
        }
    }

    // ---- flags ------------------------------------------------------------------------------

    public static boolean hasFlag(int flags, int bit) {
        return (flags & bit) != 0;
    }

    public static boolean hasBits(int flags, int bit) {
        return hasFlag(flags, bit);
    }

    public static boolean hasAttribute(int flags, int bit) {
        return hasFlag(flags, bit);
    }

    public static int setBits(int flags, int bit) {
        return flags | bit;
    }

    public static int setFlag(int flags, int bit) {
        return setBits(flags, bit);
    }

    public static int withOption(int flags, int bit) {
        return setBits(flags, bit);
    }

    public static int clearFlag(int flags, int bit) {
        return flags & ~bit;
    }

    public static int clearBits(int flags, int bit) {
        return clearFlag(flags, bit);
    }

    /** color (0xRRGGBB) with the alpha byte of alphaBits (e.g. 0x28000000). */
    public static int withAlpha(int color, int alphaBits) {
        // E.g. (0x123456, 0x28000000) gives 0x28123456.
        return (color & 0xffffff) | (alphaBits & 0xff000000);
    }

    /** The RGB part of a table colour. */
    public static int toColor(int color) {
        return color & 0xffffff;
    }

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        // Right and bottom edges are outside: x + w is not contained.
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Touching edges do not overlap; a zero width or height never intersects.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // ---- fonts ------------------------------------------------------------------------------

    /**
     * The font of a font id: bits 0-1 size (0 small, 1 medium, 2 large), bit 2 bold, bit 3
     * italic, bit 4 underlined; a negative id is the default font.
     */
    public static Font getFont(int id) {
        if (id < 0) {
            return Font.getDefaultFont();
        }
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        int style = ((id & 4) != 0 ? Font.STYLE_BOLD : 0) | ((id & 8) != 0 ? Font.STYLE_ITALIC : 0)
                | ((id & 16) != 0 ? Font.STYLE_UNDERLINED : 0);
        // Size bits 3 count as large: id 5 is medium bold, id 7 large bold.
        return Font.getFont(Font.FACE_SYSTEM, style, sizes[Math.min(id & 3, 2)]);
    }

    public static int toFontId(Font f) {
        if (f == null) {
            return -1;
        }
        // The face is not kept, so getFont(toFontId(f)) gives the system face with f's size and
        // style.
        int size = f.getSize() == Font.SIZE_LARGE ? 2 : f.getSize() == Font.SIZE_MEDIUM ? 1 : 0;
        return size | (f.isBold() ? 4 : 0) | (f.isItalic() ? 8 : 0) | (f.isUnderlined() ? 16 : 0);
    }

    public static int fontIndex(Font f) {
        return toFontId(f);
    }

    public static int fontHeight(int id) {
        return getFont(id).getHeight();
    }

    public static int getFontHeight(int id) {
        return fontHeight(id);
    }

    public static int fontSize(int id) {
        return fontHeight(id);
    }

    public static int rowHeight(int id) {
        return fontHeight(id);
    }

    public static int lengthFor(int id) {
        return fontHeight(id);
    }

    /** Height of one text line: the font height plus 2 px. */
    public static int lineHeight(int id) {
        return fontHeight(id) + 2;
    }

    public static int stringWidth(int id, String s) {
        return s == null ? 0 : getFont(id).stringWidth(s);
    }

    public static int textWidth(int id, String s) {
        return stringWidth(id, s);
    }

    public static int width(int id, String s) {
        return stringWidth(id, s);
    }

    public static int charWidth(int id, char c) {
        return getFont(id).charWidth(c);
    }

    /** s cut so that it and suffix fit width. */
    public static String truncate(String s, int width, int id, String suffix) {
        if (s == null || stringWidth(id, s) <= width) {
            return s;
        }
        Font f = getFont(id);
        int n = s.length();
        // Drops one char at a time until text and suffix fit; if even the suffix alone is too
        // wide, only the suffix is returned.
        while (n > 0 && f.stringWidth(s.substring(0, n)) + f.stringWidth(nullToEmpty(suffix)) > width) {
            n--;
        }
        return concat(s.substring(0, n), suffix);
    }

    /** text broken into lines no wider than width, at spaces where possible and at '\n'. */
    public static char[][] wrapText(String text, int width, Font font, int id) {
        // null gives null; "" gives an empty array.
        if (text == null) {
            return null;
        }
        Font f = font != null ? font : getFont(id);
        Vector lines = new Vector();
        int start = 0;
        int n = text.length();
        while (start < n) {
            int end = start;
            int lastSpace = -1;
            // Width is measured over start..end inclusive, so a line stops before the first char
            // that would overflow.
            while (end < n && text.charAt(end) != '\n' && f.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // An overflowing line breaks at its last space after start; with none it breaks
            // mid-word.
            if (end < n && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            } else if (end == start && end < n && text.charAt(end) != '\n') {
                // A char wider than width still takes a line of its own, so the loop always
                // advances.
                end++;
            }
            lines.addElement(text.substring(start, end).toCharArray());
            // The '\n' or space at the break is consumed: "a\n\nb" gives "a", "", "b", and a
            // trailing '\n' adds no empty line.
            start = end < n && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
        }
        char[][] out = new char[lines.size()][];
        lines.copyInto(out);
        return out;
    }

    public static char[][] wrap(String text, int width, Font font, int id) {
        return wrapText(text, width, font, id);
    }

    /** Font ids from the text size setting (key 36: smallest, small, medium, large, largest):
     * page text, and popup text one size smaller. */
    public static void reset() {
        // pref36 0 or 1 gives 0, 2 gives 1, 3 and up give 2; popups go one size down with 0 as
        // floor, e.g. 4 gives 2 and 1.
        int size = Settings.pref36 <= 1 ? 0 : Settings.pref36 == 2 ? 1 : 2;
        defaultMode = (byte) size;
        defaultRows = (byte) Math.max(size - 1, 0);
    }

    // ---- images -----------------------------------------------------------------------------

    /** A transparent placeholder image of w by h. */
    public static Image blank(int w, int h) {
        // A new int array is all zero, so every pixel has alpha 0.
        return Image.createRGBImage(new int[w * h], w, h, true);
    }

    public static Image createImage(byte[] data, int length) {
        try {
            return Image.createImage(data, 0, length);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Image loadImage(String name) {
        return Strings.loadImage(name);
    }

    /** img upside down (the scroll-up arrow from the down arrow). */
    public static Image flipImage(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] src = new int[w * h];
        img.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Row y goes to row h - 1 - y.
            System.arraycopy(src, y * w, dst, (h - 1 - y) * w, w);
        }
        return Image.createRGBImage(dst, w, h, true);
    }

    /** img with every pixel's alpha scaled by alpha (0..255). */
    public static Image applyAlpha(int alpha, Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            // Only the low byte of alpha counts: 255 keeps the image, 128 halves each pixel's
            // alpha, 256 clears it.
            int a = (px[i] >>> 24) * (alpha & 0xff) / 255;
            px[i] = (a << 24) | (px[i] & 0xffffff);
        }
        return Image.createRGBImage(px, w, h, true);
    }

    public static Image applyEffect(int alpha, Image img) {
        return applyAlpha(alpha, img);
    }

    /** img resized to w by h (nearest pixel). */
    public static Image scaleImage(Image img, int w, int h) {
        // A null image or a size of 0 or less returns img as it is.
        if (img == null || w <= 0 || h <= 0) {
            return img;
        }
        int sw = img.getWidth();
        int sh = img.getHeight();
        int[] src = new int[sw * sh];
        img.getRGB(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Integer division picks the source pixel at or before the exact spot: 100 to 50
                // wide takes every second column.
                dst[y * w + x] = src[(y * sh / h) * sw + x * sw / w];
            }
        }
        return Image.createRGBImage(dst, w, h, true);
    }

    /** img scaled to a square of size. */
    public static Image scaleImage(int size, Image img) {
        return scaleImage(img, size, size);
    }

    public static boolean isPng(byte[] b) {
        // Only the first four of PNG's eight signature bytes are checked.
        return b != null && b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    public static boolean isGif(byte[] b) {
        return b != null && b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F';
    }

    public static boolean isJpeg(byte[] b) {
        return b != null && b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    /** {width, height} read from a PNG, GIF or JPEG header, or null. */
    public static int[] getImageSize(byte[] b) {
        if (isPng(b) && b.length >= 24) {
            // Width and height are the big-endian ints at 16 and 20, inside the IHDR chunk.
            return new int[]{int32(b, 16), int32(b, 20)};
        }
        if (isGif(b) && b.length >= 10) {
            // GIF sizes are little-endian 16-bit values.
            return new int[]{(b[6] & 0xff) | (b[7] & 0xff) << 8, (b[8] & 0xff) | (b[9] & 0xff) << 8};
        }
        if (isJpeg(b)) {
            int i = 2;
            // Walks the JPEG segments from offset 2 to a SOF0 to SOF3 marker, which holds a
            // precision byte, then height, then width; a byte other than 0xff ends the walk.
            while (i + 9 < b.length && (b[i] & 0xff) == 0xff) {
                int marker = b[i + 1] & 0xff;
                int len = (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
                if (marker >= 0xc0 && marker <= 0xc3) {
                    return new int[]{(b[i + 7] & 0xff) << 8 | (b[i + 8] & 0xff), (b[i + 5] & 0xff) << 8 | (b[i + 6] & 0xff)};
                }
                i += 2 + len;
            }
        }
        return null;
    }

    public static int[] imageSize(byte[] b) {
        return getImageSize(b);
    }

    private static int int32(byte[] b, int i) {
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }

    /** Cache key of an image: its bytes' hash with its index and drawn size. */
    public static Long imageKey(byte[] data, int index, int w, int h) {
        long hash = 17;
        // Samples about 256 bytes spread over the data (1000 bytes: every 4th) plus the length, so
        // images differing only in unsampled bytes share a key.
        for (int i = 0; data != null && i < data.length; i += 1 + data.length / 256) {
            hash = hash * 31 + data[i];
        }
        hash = hash * 31 + (data == null ? 0 : data.length);
        // Only the low 12 bits of w and h count, so sizes of 4096 or more alias smaller ones.
        return new Long(((hash * 31 + index) << 24) ^ ((long) (w & 0xfff) << 12) ^ (h & 0xfff));
    }

    // ---- download info ----------------------------------------------------------------------

    /**
     * The seven download fields {url, referer, extra, file name, size, content type, options};
     * an empty file name is taken from the url's last path segment.
     */
    public static String[] normalizeInfo(String url, String a, String b, String name, String size, String type, String opt) {
        String[] info = {url, a, b, name, size, type, opt};
        for (int i = 0; i < info.length; i++) {
            if (info[i] != null) {
                info[i] = info[i].trim();
            }
        }
        // Fields are trimmed first, so a name of only spaces is also taken from the url.
        if (isEmpty(info[3])) {
            info[3] = fileNameOf(url);
        }
        return info;
    }

    /** The download fields of url and its referer, the file name taken from the url. */
    public static String[] buildInfo(String url, String referer) {
        return normalizeInfo(url, referer, null, null, null, null, null);
    }

    private static String fileNameOf(String url) {
        String p = new StreamUtil(url, false).path;
        String name = normalize(p.substring(p.lastIndexOf('/') + 1));
        // A url ending in '/' gives null.
        return name.length() == 0 ? null : urlDecode(name, "UTF-8");
    }

    /** A .jar or .jad name, which some phones refuse to store under its own name. */
    public static boolean needsSanitizing(String name) {
        return endsWithIgnoreCase(name, ".jar") || endsWithIgnoreCase(name, ".jad");
    }

    // ---- screens and state ------------------------------------------------------------------

    /** Reads the screen facts from the canvas (useCanvas) and sets the font ids. */
    public static void initScreen(AppContext canvas, boolean useCanvas) {
        if (useCanvas && canvas != null) {
            Platform.getInstance().setScreenSize(canvas.getWidth(), canvas.getHeight(), canvas.hasPointerEvents());
        }
        reset();
    }

    /** Before the first screen: settings, string table and font ids are ready. */
    public static void prepare() {
        Strings.get(0);
        reset();
    }

    /** Reads the device facts and frees what the start left behind. */
    public static void warmUp() {
        Platform.getInstance();
        Platform.collectGarbage();
    }

    /** Loads the icons and skin images the first screens draw. */
    public static void preload() {
        int[] ids = {9, 10, 36, 77, 78, 82, 87, 100, 101};
        for (int i = 0; i < ids.length; i++) {
            Strings.getImage(ids[i]);
        }
        Settings.reloadSkin();
    }

    /** Writes the pending pairs into the settings store. */
    public static void flush() {
        flush(pendingKeys, pendingValues);
        // Cleared only after the write.
        pendingKeys = null;
        pendingValues = null;
    }

    public static void flush(Object keys, Object values) {
        if (keys == null || values == null) {
            return;
        }
        // Pairs match by position; the longer side's extra items and pairs with a null part are
        // skipped.
        Object[] k = toArray(keys);
        Object[] v = toArray(values);
        for (int i = 0; i < k.length && i < v.length; i++) {
            if (k[i] != null && v[i] != null) {
                Settings.getStore().put(k[i], v[i]);
            }
        }
        // Saved once after all pairs, even when nothing was put.
        Settings.save();
    }

    private static Object[] toArray(Object o) {
        if (o instanceof Vector) {
            Object[] a = new Object[((Vector) o).size()];
            ((Vector) o).copyInto(a);
            return a;
        }
        // Any other object must be an array such as String[].
        return (Object[]) o;
    }

    /** Saves settings and the start page entries. */
    public static void saveAll() {
        Settings.save();
        DeviceInfo.getInstance().save();
    }

    public static void resetInput() {
        lastInput = System.currentTimeMillis();
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static String getSystemProperty(String key) {
        return getProperty(key);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void pause(long ms) {
        sleep(ms);
    }

    /** Shows msg in an alert, type 2 a warning, otherwise information, then next. */
    public static void show(Display display, String msg, Displayable next, int type) {
        Alert a = new Alert(null, msg, null, type == 2 ? AlertType.WARNING : AlertType.INFO);
        a.setTimeout(2000);
        // Display.setCurrent(Alert, Displayable) refuses a null or Alert next, so those cases show
        // the alert alone.
        if (next == null || next instanceof Alert) {
            display.setCurrent(a);
        } else if (display.getCurrent() instanceof Screen) {
            // an LCDUI screen (a text box) is hidden first, or it keeps the keys under the alert and after it
            display.setCurrent(next);
            display.setCurrent(a);
        } else {
            display.setCurrent(a, next);
        }
    }

    public static void showAlert(Display display, String msg, Displayable next) {
        show(display, msg, next, 1);
    }

    /**
     * Asks msg with ok and a Cancel command: ok goes to the main canvas' command listener,
     * Cancel returns to next. timeout in ms (0: until answered).
     */
    public static void showConfirm(final Display display, String msg, final Displayable next, int timeout, int type,
            final Command ok) {
        final Alert a = new Alert(null, msg, null, AlertType.CONFIRMATION);
        a.setTimeout(timeout > 0 ? timeout : Alert.FOREVER);
        a.addCommand(ok);
        a.addCommand(new Command(Strings.get(324), Command.CANCEL, 1));
        a.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // Any other command, including the dismissal an alert sends its listener on
                // timeout, returns to next; ok is forwarded with the alert as d.
                if (c == ok) {
                    ((CommandListener) AppContext.getInstance()).commandAction(c, d);
                } else {
                    display.setCurrent(next);
                }
            }
        });
        display.setCurrent(a);
    }
}
