/*
 * Keeps cookies as Object[] records in one shared static Vector. setCookie parses a Set-Cookie
 * header and replaces any record with the same domain, path and name. getCookie builds the Cookie
 * header for a URL and drops expired records as it scans. Both first call getInstance, whose
 * constructor loads the saved records once. save writes back only records whose expiry lies in the
 * future, so session cookies (expiry 0) are not kept across restarts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// The browser's cookies: taken from Set-Cookie replies, sent back to matching hosts and paths, the lasting ones kept in a record store.
public final class CookieManager {

    private static final String STORE = "cookies";
    /**
     * Three-letter month names joined together: parseDate takes the index of a name and divides it
     * by 3, so "Mar" is found at 6 and gives month 2, Calendar's zero-based March.
     */
    private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";

    /**
     * Held only so that load runs once, on the first getInstance call.
     */
    private static CookieManager instance;

    /** Each cookie is {domain, path, name, value, Long expiry (0 = this session only)}. */
    private static final Vector cookies = new Vector();

    private CookieManager() {
        load();
    }

    public static synchronized CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }

    /** The Cookie header value for url ("a=1; b=2"), or "" when no cookie matches. */
    public static String getCookie(String url) {
        getInstance();
        String host = hostOf(url);
        String path = pathOf(url);
        long now = System.currentTimeMillis();
        StringBuffer sb = new StringBuffer();
        synchronized (cookies) {
            // Walking backwards lets removeElementAt drop a record without skipping the next one;
            // the header lists the records last added first.
            for (int i = cookies.size() - 1; i >= 0; i--) {
                Object[] c = (Object[]) cookies.elementAt(i);
                long expiry = ((Long) c[4]).longValue();
                if (expiry != 0 && expiry < now) {
                    cookies.removeElementAt(i);
                } else if (domainMatches(host, (String) c[0]) && path.startsWith((String) c[1])) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append((String) c[2]).append('=').append((String) c[3]);
                }
            }
        }
        return sb.toString();
    }

    /** Stores the cookie of one Set-Cookie header received from url. */
    public static void setCookie(String url, String header) {
        getInstance();
        if (header == null) {
            return;
        }
        String[] parts = StreamUtil.split(header, ";");
        // eq of 0 or less rejects a header with no '=' or with an empty name.
        int eq = parts[0].indexOf('=');
        if (eq <= 0) {
            return;
        }
        String name = parts[0].substring(0, eq).trim();
        String value = parts[0].substring(eq + 1).trim();
        String domain = hostOf(url);
        String path = "/";
        long expiry = 0;
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            int e = p.indexOf('=');
            // An attribute without '=', such as "Secure", gets an empty value and matches none of
            // the branches below.
            String key = (e < 0 ? p : p.substring(0, e)).trim().toLowerCase();
            String v = e < 0 ? "" : p.substring(e + 1).trim();
            if (key.equals("domain") && v.length() > 0) {
                // The leading dot is stripped because domainMatches already accepts the domain
                // itself and any subdomain of it.
                domain = v.startsWith(".") ? v.substring(1) : v;
            } else if (key.equals("path") && v.length() > 0) {
                path = v;
            } else if (key.equals("max-age")) {
                try {
                    expiry = System.currentTimeMillis() + Long.parseLong(v) * 1000L;
                    // An exact 0 would read as a session cookie, so -1, a time in the past, takes
                    // its place.
                    if (expiry == 0) {
                        expiry = -1;
                    }
                } catch (Exception ex) {
                }
            } else if (key.equals("expires") && expiry == 0) {
                expiry = parseDate(v);
            }
        }
        synchronized (cookies) {
            for (int i = cookies.size() - 1; i >= 0; i--) {
                Object[] c = (Object[]) cookies.elementAt(i);
                if (c[0].equals(domain) && c[1].equals(path) && c[2].equals(name)) {
                    cookies.removeElementAt(i);
                }
            }
            // The matching old record is removed even when the new one has already expired, which
            // is how a reply deletes a cookie.
            if (expiry == 0 || expiry > System.currentTimeMillis()) {
                cookies.addElement(new Object[] { domain, path, name, value, new Long(expiry) });
            }
        }
    }

    /** Forgets every cookie. */
    public static void clear() {
        cookies.removeAllElements();
        // Saving right after the removal writes a count of 0, which empties the stored list.
        getInstance().save();
    }

    /** Writes the cookies that outlast the session to the record store. */
    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Vector keep = new Vector();
            synchronized (cookies) {
                for (int i = 0; i < cookies.size(); i++) {
                    Object[] c = (Object[]) cookies.elementAt(i);
                    // Session cookies (0) and the -1 marker fail this test, so only dated cookies
                    // are written.
                    if (((Long) c[4]).longValue() > System.currentTimeMillis()) {
                        keep.addElement(c);
                    }
                }
            }
            // Record layout, read back by load: a short count, then for each cookie domain, path,
            // name and value as UTF strings and the expiry as a long.
            out.writeShort(keep.size());
            for (int i = 0; i < keep.size(); i++) {
                Object[] c = (Object[]) keep.elementAt(i);
                for (int j = 0; j < 4; j++) {
                    out.writeUTF((String) c[j]);
                }
                out.writeLong(((Long) c[4]).longValue());
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    // The store holds one record, the one addRecord created, and it is overwritten
                    // in place.
                    rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    private static void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() == 0) {
                    return;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                        rs.getRecord(rs.getNextRecordID() - 1)));
                // A read error stops the loop in the empty catch, keeping the cookies already
                // read.
                for (int n = in.readShort(); n > 0; n--) {
                    cookies.addElement(new Object[] { in.readUTF(), in.readUTF(), in.readUTF(),
                            in.readUTF(), new Long(in.readLong()) });
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    private static boolean domainMatches(String host, String domain) {
        // Prefixing the dot keeps "badexample.com" from matching the domain "example.com".
        return host.equals(domain) || host.endsWith("." + domain);
    }

    static String hostOf(String url) {
        if (url == null) {
            return "";
        }
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/?#:".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(start, end).toLowerCase();
    }

    private static String pathOf(String url) {
        if (url == null) {
            return "/";
        }
        int start = url.indexOf("://");
        int slash = url.indexOf('/', start < 0 ? 0 : start + 3);
        if (slash < 0) {
            return "/";
        }
        int end = slash;
        while (end < url.length() && "?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(slash, end);
    }

    /** Reads "Wdy, DD Mon YYYY HH:MM:SS GMT" (or with '-' between the date parts); 0 if unreadable. */
    private static long parseDate(String s) {
        try {
            // Turning '-' and ',' into spaces lets both date styles split into the same kind of
            // tokens.
            String[] t = StreamUtil.split(s.replace('-', ' ').replace(',', ' '), " ");
            int day = -1, month = -1, year = -1, h = 0, m = 0, sec = 0;
            for (int i = 0; i < t.length; i++) {
                String w = t[i].trim();
                if (w.length() == 0) {
                    continue;
                }
                if (w.indexOf(':') > 0) {
                    String[] hms = StreamUtil.split(w, ":");
                    h = Integer.parseInt(hms[0]);
                    m = Integer.parseInt(hms[1]);
                    sec = hms.length > 2 ? Integer.parseInt(hms[2]) : 0;
                } else if (Character.isDigit(w.charAt(0))) {
                    int v = Integer.parseInt(w);
                    // The first number of one or two digits is the day; any later number is the
                    // year, with 69 becoming 2069 and 70 becoming 1970.
                    if (day < 0 && w.length() <= 2) {
                        day = v;
                    } else {
                        year = v < 100 ? v + (v < 70 ? 2000 : 1900) : v;
                    }
                } else if (w.length() >= 3 && month < 0) {
                    int idx = MONTHS.indexOf(w.substring(0, 3).toLowerCase());
                    // A match must start on a multiple of 3, so a token that straddles two month
                    // names is refused.
                    if (idx >= 0 && idx % 3 == 0) {
                        month = idx / 3;
                    }
                }
            }
            if (day < 0 || month < 0 || year < 0) {
                return 0;
            }
            // A GMT calendar makes the fields count as UTC, whatever the phone's own zone is.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, m);
            c.set(Calendar.SECOND, sec);
            c.set(Calendar.MILLISECOND, 0);
            long time = c.getTime().getTime();
            // An exact 0 is turned into -1 so it is not read as a session cookie.
            return time == 0 ? -1 : time;
        } catch (Exception e) {
            // Any unreadable date gives 0, so the cookie falls back to lasting for the session
            // only.
            return 0;
        }
    }
}
