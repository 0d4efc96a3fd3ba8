package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stylesheet - a container of CSS styles.<br>
 * Styles are kept in a tree-structured collection, with a key at each level.<br>
 * Element names are hashed first, which reduces the number of selectors to
 * check a lot. Attribute selectors (id, class and other attributes) are kept
 * per node in a list of keys with a lookup structure for each key. Child and
 * descendant selectors lead to further StyleSheet nodes.<br>
 * 
 * Each node also keeps the rules (StyleBuilder objects) of the selectors ending
 * there. When matching an element, all rules matching that element are
 * collected, sorted so that the styles are cascaded in the right order.
 */
public final class StyleSheet {

    // contains next level selectors by element name
    private Hashtable elementSelectors;

    // contains next level selectors by pseudo class name
    private Hashtable pseudoSelectors;

    // attribute names of the attribute selectors, matching keyTypes
    private Vector selectorKeys;

    // a string in which each char specifies the type of the key at the same
    // index in selectorKeys:<br>
    // 7=[att]
    // 8=[att=xx] and #id
    // 9=[att~=xx] and .class
    // 10=[att|=xx]
    private StringBuffer keyTypes;

    // next level selectors for the keys: a StyleSheet for type 7,
    // else a Hashtable from value to StyleSheet
    private Vector subtrees;

    // contains child selectors
    private StyleSheet childSelector;

    // contains descendant selectors
    private StyleSheet descendantSelector;

    // List of StyleBuilders for this node in the tree.
    private Vector rules;

    // total parse time in milliseconds
    private long parseTime;

    /**
     * Total character count of all stylesheet text passed to parse.
     */
    private int totalLength;

    /**
     * Comma-terminated list of the URLs parsed so far.
     */
    private StringBuffer loadedFiles;

    /**
     * Parse a string containing CSS styles, and add to the stylesheet for the
     * current document.
     */
    public final StyleSheet parse ( String url, String cs, 
                                                   int priorityOrder) {

        long time = System.currentTimeMillis();

        CssTokenizer tk = new CssTokenizer(url, cs);
        Vector elementRules;
        StyleBuilder currentRule, styles;
        int count = 0;
        while (tk.tokenType != -1) { // end of input
            if (tk.tokenType == -3) { // @ keyword
                if ("media".equals(tk.tokenText)) { // / Only parse styles for
                    // media spec applicable
                    // to us
                    int inOurMedia = 0;
                    // Reads the media list up to '{'. The block applies if any medium contains
                    // "all", "screen" or "handheld" as a substring; an empty medium counts as a
                    // match.
                    tk.nextToken(false);
                    String media;
                    do {
                        if (tk.tokenType != ',') {
                            media = tk.tokenText;

                            if (media != null && media.trim().length() != 0)
                            {
                                media = media.toLowerCase();
                                inOurMedia |=
                                        media.indexOf("all") != -1
                                            || media.indexOf("screen") != -1
                                            || media.indexOf("handheld") != -1 ? 1 : 0;
                            }
                            else {// '@media' employed on its own, without
                                  // being defined {'screen', 'handheld' etc}
                                inOurMedia = 1;
                            }
                        }
                        tk.nextToken(false);
                    } while (tk.tokenType != '{'
                             && tk.tokenType != -1);

                    // Rules inside an applicable @media block are parsed like top-level rules. The
                    // block's closing '}' is consumed by the stray-'}' branch below.
                    tk.nextToken(false); // /skip the {

                    // Skips the block by counting brace depth. Reaching end of input returns at
                    // once, so parseTime, totalLength and loadedFiles are not updated.
                    if (inOurMedia == 0 ) {
                        // skip the whole media-specific bit.
                        int depth = 1;
                        for (;;) {
                            switch (tk.tokenType) {
                                case -1: return this;
                                case '{': depth++; break;
                                case '}': depth--; break;
                                default:
                                break;
                            }
                            tk.nextToken(false);
                            if (depth <= 0) break;
                        }
                    } 
                } else if ("import".equals(tk.tokenText)) {
                    // Imports also raise count, so rule orders stay distinct across them.
                    count++;
                    // @import "file" || url
                    StringBuffer sb = new StringBuffer();
                    tk.nextToken(false);
                    tk.nextToken(false);

                    while (tk.tokenType != ';'
                           && tk.tokenType != -1) {
                        sb.append(tk.tokenText);
                        tk.nextToken(false);
                    }
                    // / Skip the ;
                    tk.nextToken(false);

                } else {
                    new StringBuffer().append("unsupported @").append(tk.tokenText);
                    // / Skip the at-keyword
                    tk.nextToken(false);
                }
            } else if (tk.tokenType == '}') {
                tk.nextToken(false);
            } else if (tk.tokenType != -19 &&  // /ignore <!-- -->
                       tk.tokenType != -20) { // /ignore <!-- -->
               
                // Parse a selector, like a##a,b{}
                // or h #a &gt; p, h1,h2 {}
                elementRules = new Vector();

                // One selector group, separated by commas. parseRule returns null for an invalid
                // selector, which is then skipped when the declarations are merged.
                do {
                    // ///////////////////////////////////////////////
                    // Element selectors - e.g. h1, h2.c, p[style] etc.
                    // ///////////////////////////////////////////////

                    currentRule = parseRule(tk);
                    elementRules.addElement(currentRule);
                    
                    if (tk.tokenType == ',') {
                        tk.nextToken(false);
                    } else {
                        break;
                    }

                     
                } while (true);

                // ////////////////////
                // Rules - e.g. {#a:a;.b=;...}
                // ////////////////////

                styles = new StyleBuilder();

                // Without '{', every selector in the group is merged with an empty StyleBuilder.
                if (tk.tokenType == '{') {
                    tk.nextToken(false);
                    styles.parseDeclarations(tk);
                }

                for (int i = 0; i < elementRules.size(); i++) {
                    currentRule = (StyleBuilder) elementRules.elementAt(i);
                    if (currentRule != null) {
                        // / create unique key from count and import count
                        // / for importance over pages
                        currentRule.order = 1000 * priorityOrder + count;
                        currentRule.merge(styles);
                    }
                }
                // / Next selector, skip }
                tk.nextToken(false);
                // / element count
                count++;
            } else {
                // / Skip <!-- and --> on their own.
                tk.nextToken(false);
            }
        }

        parseTime += System.currentTimeMillis() - time;
        totalLength += cs.length();
        if (loadedFiles == null) {
            loadedFiles = new StringBuffer();
        }
        loadedFiles.append(url).append(',');
        return this;
    }
        
    /**
     * Parses one selector and registers a new rule for it.
     * @param tk tokenizer positioned at the selector
     * @return the new rule, or null if the selector is invalid
     */
    private StyleBuilder parseRule(CssTokenizer tk) {
        boolean skip = false;
        String txt;
        StyleSheet currentNode;
        currentNode = this;
        String att = null;
        
        // An id adds 10000. A class, valued attribute or pseudo-class adds 100. An element name or
        // pseudo-element adds 1. "div#a.b" scores 10101, while '*' and [att] add nothing.
        int specificity = 0;
        
        for (;;) {
            selector:
            switch (tk.tokenType) {
                case '*': // / * ignore
                    tk.nextToken(true); // / Skip
                    continue;
    
                case -2: // name
                    // / An element selector
                    if (currentNode.elementSelectors == null) {
                        currentNode.elementSelectors = new Hashtable();
                    }
                    currentNode = getOrCreate( currentNode.elementSelectors, tk.tokenText.toLowerCase());
                    specificity++;
                    tk.nextToken(true);
                    continue;

                case '>':
                    if (currentNode.childSelector == null) {
                        currentNode.childSelector = new StyleSheet();
                    }
                    currentNode = currentNode.childSelector;
                    tk.nextToken(false);
                    continue;
                    
                // Whitespace before '>' merges into the child combinator. Whitespace before '{',
                // ',' or end of input falls through to rule creation. Any other whitespace leads
                // into the descendantSelector subtree, and the current token is kept as the start of
                // the next part.
                case -14: // whitespace
                    tk.nextToken(false);
                    if (tk.tokenType != '{' &&
                        tk.tokenType != ',' &&
                        tk.tokenType != -1) {
                        if (tk.tokenType == '>') {
                            if (currentNode.childSelector == null) {
                                currentNode.childSelector = new StyleSheet();
                            }
                            currentNode = currentNode.childSelector;
                            tk.nextToken(false);
                            continue;
                        }
                        if (currentNode.descendantSelector == null) {
                            currentNode.descendantSelector = new StyleSheet();
                        }

                        currentNode = currentNode.descendantSelector;
                        continue;
                    }
                break; 
               
                // '\b' is key type 8 and '\t' is key type 9, matching the keyTypes codes.
                case -6: // /# select
                    // / An element id selector
                    currentNode =
                            currentNode.selectorNode('\b', "id", tk.tokenText);
                    specificity += 10000;
                    tk.nextToken(true);
                    continue;

                case '.': // class selector
                    tk.nextToken(false);
                    // A '.' not followed by a name marks the selector invalid. The node is still
                    // created, but no rule is attached.
                    skip = tk.tokenType != -2;
                    currentNode =
                            currentNode.selectorNode('\t', "class", tk.tokenText);
                    specificity += 100;
                    tk.nextToken(true);
                    continue;
                    
                case '[': // /[ selector
                    tk.nextToken(false); // save att
                    att = tk.tokenText.toLowerCase();
                    tk.nextToken(false);
                    // A bare [att] stays type 7 with a null value. An operator must be followed by
                    // a string token, or the selector is invalid.
                    char er = 7;
                    txt = null;
                    if (tk.tokenType != ']') {
                        switch (tk.tokenType) {
                            case -18: // |=
                                er = 10;
                            break;
                            
                            case -17: // ~=
                                er = 9;
                            break;
                                
                            case '=':
                                er = 8;
                            break;
                                
                            default:
                                skip = true;
                                // Leaves the switch and goes to the validity check below.
                                break selector;
                        }
                        tk.nextToken(false);
                        if (tk.tokenType != -4) { // not a string
                            skip = true;
                            break selector;
                        }
                        txt = tk.tokenText;
                        tk.nextToken(false);
                        specificity += 100;
                    }

                    currentNode = currentNode.selectorNode(er, att, txt);
                    // Skips the closing ']'.
                    tk.nextToken(true);
                    continue;

                case ':': // /: pseudo selectors
                    tk.nextToken(false); // / after colon selector has to be name
                    skip = tk.tokenType != -2;
                    if (currentNode.pseudoSelectors == null) {
                        currentNode.pseudoSelectors = new Hashtable();
                    } 
                    currentNode = getOrCreate( currentNode.pseudoSelectors, tk.tokenText);
                    
                    if ("first-line".equals(tk.tokenText)||
                        "first-letter".equals(tk.tokenText) ||
                        "before".equals(tk.tokenText) ||
                        "after".equals(tk.tokenText)) {
                        specificity++;
                    } else {
                        specificity += 100;
                    }
                    tk.nextToken(true);
                    continue;
                    
                default:
                break;
            }

            // A rule is attached to the last node reached, and only when the selector ended
            // cleanly at ',' or '{'.
            if (!skip && (tk.tokenType == ',' || tk.tokenType == '{')) {
                StyleBuilder currentRule = new StyleBuilder();
                currentRule.specificity = specificity;
                if (currentNode.rules == null) {
                    currentNode.rules = new Vector();
                }
                currentNode.rules.addElement(currentRule);
                return currentRule;
            }
            // found an invalid selector, skip till out.
            while (tk.tokenType != ',' &&
                   tk.tokenType != -1 &&
                   tk.tokenType != '{') {
                tk.nextToken(false);
            }
            return null;
        }
    }

    /**
     * Get the next level subtree for the given key type and attribute name and value.
     */
    private StyleSheet selectorNode(char hash, String atName, String atVal) {
        // An id or class attribute with a value is always filed as type 8 or 9. [id=x] shares the
        // subtree of #x, and [class=x] is stored like .x, as a word match.
        boolean hasvalue = atVal != null && atVal.length() > 0;
        if (hash == 1
            || ("id".equals(atName) && hasvalue)) {
            hash = 8;
        } else if (hash == 2
                   || ("class".equals(atName) && hasvalue)) {
            hash = 9;
        }
        int where = -1;

        if (keyTypes == null) {
            keyTypes = new StringBuffer();
            selectorKeys = new Vector();
            subtrees = new Vector();
        } else {
            // Each (type, name) pair is appended only when it is not found, so at most one index
            // matches.
            for (int i = 0; i < keyTypes.length(); i++) {
                if (keyTypes.charAt(i) == hash
                        && ((String)selectorKeys.elementAt(i)).equals(atName)) {
                    where = i;
                }
            }
        }

        // Type 7 leads directly to a StyleSheet node. Other types lead to a Hashtable keyed by
        // attribute value.
        if (hash == 7) {
            if (where == -1) {
                where = keyTypes.length();
                keyTypes.append(hash);
                selectorKeys.addElement(atName);
                // attribute presence selectors lead directly to a StyleSheet
                subtrees.addElement(new StyleSheet());
            }
            return (StyleSheet) subtrees.elementAt(where);
        }
        
        if (where == -1) {
            // / brand new
            where = keyTypes.length();
            keyTypes.append(hash);
            selectorKeys.addElement(atName);
            subtrees.addElement(new Hashtable());
        }
        // ////////////
        // Else we find the Hashtable with that name for the attribute
        // And look up using the value as a key
        return getOrCreate( 
                    (Hashtable) subtrees.elementAt(where),
                            atVal);
    }

    /**
     * Looks up the next level stylesheet under the given key and collects its rules.
     * 
     * @param lcName
     *            The elementName of the element we're checking against.
     * @param pseudo
     *            Pseudo name
     * @param attributes
     *            A Hashtable with the attributes on this element
     * @param hash
     *            The table to look up the key in
     * @param key
     *            The key to look up in the table; nothing is done if null
     * @param v
     *            collects StyleBuilders
     * @param childSelectors
     *            collects next level selectors
     * @param descendants
     *            collects descendant selectors
     */
    private static void matchIn(
            String lcName,
            String pseudo,
            Hashtable attributes,
            Hashtable hash,
            String key,
            Vector v,
            Vector childSelectors,
            Vector descendants) {
        StyleSheet subtree;
        if (key == null || hash == null) {
            return;
        }
        
        if ((subtree = (StyleSheet) hash.get(key)) != null) {
            subtree.collectRules( lcName,
                              pseudo,
                              attributes,
                              v,
                              childSelectors,
                              descendants);
        }       
    }

    /**
     * Collects styles for an element, given (optional) attributes and its element name.
     * 
     * @param elementName
     *            The name of the element to collect styles for.
     * @param pseudo
     *            Pseudo name
     * @param attributes
     *            optional attributes to check against for the element, or null.
     * @param specifiedRules
     *            If this is non-null, collect StyleBuilders in order of least first.
     * @param childSelectors
     *            If this is non-null, collect next level selectors.
     * @param descendantSelectors
     *            If this is non-null, collect descendant selectors.
     */
    public final void collectRules( String elementName,
                                    String pseudo,
                                    Hashtable attributes,
                                    Vector specifiedRules,
                                    Vector childSelectors,
                                    Vector descendantSelectors) {
        StyleSheet subtree;
        StyleBuilder cr;
        String key;
        StyleBuilder c2;
        // Keeps specifiedRules sorted in ascending compareTo order. Each rule is inserted after
        // the last one that compares at or below it, so equal rules keep the order in which they
        // were collected.
        if (rules != null && specifiedRules != null) {
            // /We collect these in increasing order
            int r = rules.size();
            for (int rule = 0; rule < r; rule++) {
                c2 = (StyleBuilder) rules.elementAt(rule);
                boolean addit = true;
                int i;
                for (i = specifiedRules.size(); i > 0; i--) {
                    cr = (StyleBuilder) specifiedRules.elementAt(i - 1);
                    if (cr != c2 && cr.compareTo(c2) <= 0) {
                        break;
                    }
                    if (cr == c2) {
                        addit = false;
                        break;
                    }
                }
                if (addit) {
                    specifiedRules.insertElementAt(c2, i);
                }
            }
        }

        char hash;
        String name;
        if (keyTypes != null) {
            // Iterate the attribute selectors (by id, class etc) and search
            // the value in the attributes, then look up the table
            for (int vals = 0; vals < keyTypes.length(); vals++) {
                hash = keyTypes.charAt(vals);
                name = (String) selectorKeys.elementAt(vals);

                // First see if the attributes listed up in the selectors
                // have our attribute.
                String val = null;

                // A missing or empty attribute value skips that key, including type 7, so [att]
                // does not match an empty value.
                if (attributes != null) {
                    val = (String) attributes.get(name);
                } 

                // If they have, proceed to search for the values
                if (val != null && val.length() != 0) {
                    switch (hash) {
                        case 7: // / attribute present
                            subtree = (StyleSheet) subtrees.elementAt(vals);
                            subtree.collectRules( elementName, pseudo, attributes, specifiedRules, childSelectors, descendantSelectors);
                    
                        break;
                        
                        case 8:
                            // //////////////////////////////////////
                            // attributes whose whole value matters
                            // ////////////////////////////////////
                            matchIn( elementName, pseudo, attributes,
                                     (Hashtable) subtrees.elementAt(vals),
                                     val, specifiedRules, childSelectors, descendantSelectors);
                            
                        break;
                            
                        // The value "a b" is looked up as "a" and as "b".
                        case 9: {
                            // / for each space separated word in the value
                            Hashtable words = (Hashtable) subtrees.elementAt(vals);
                            String[] vv = splitSpaces(val);
                            for (int i = 0; i < vv.length; i++) {
                                matchIn(elementName, pseudo, attributes,
                                        words, vv[i],
                                        specifiedRules, childSelectors, descendantSelectors);
                            }
                        break;
                        }
                        
                        // The key "en" matches "en" and "en-US". Every key in the table is
                        // checked.
                        case 10: { // either equals or is followed by '-'
                            Hashtable prefixes = (Hashtable) subtrees.elementAt(vals);
                            
                            Enumeration keys = prefixes.keys();
                            while (keys.hasMoreElements()) {
                                key = (String) keys.nextElement();
                                if (val.equals(key) ||
                                    val.startsWith(new StringBuffer().append(key).append('-').toString())) {
                                    ((StyleSheet) prefixes.get(key)).collectRules(
                                        elementName, pseudo, attributes, specifiedRules, childSelectors, descendantSelectors);
                                }
                            }
                            
                        break;
                        }
                            
                        default: // Unknown selector
                        break;
                    }
                }
            }
        }

        // Selector element names are stored lowercased, so elementName must be lowercase to match.
        if (elementSelectors  != null) {
            // Match elements per their name
            matchIn(
                elementName, pseudo, attributes, elementSelectors, elementName, specifiedRules, childSelectors, descendantSelectors);
        }

        // Child and descendant nodes are not matched here. They are returned for the caller to match
        // against the child or the next element.
        if (childSelector != null && childSelectors != null) {           
            childSelectors.addElement(childSelector);
        }

        // And sort out pseudos
        if (pseudoSelectors != null && pseudo != null && pseudo.length() > 0) {
            matchIn( elementName, pseudo, attributes, pseudoSelectors, pseudo, specifiedRules, childSelectors, descendantSelectors);
        }

        if (descendantSelector != null && descendantSelectors != null) {
            descendantSelectors.addElement(descendantSelector);
        }

    }

    /**
     * Splits on single spaces without trimming: "a  b" gives {"a", "", "b"}, and a string with no
     * spaces gives one piece.
     */
    private static String[] splitSpaces(String str) {
        int numberOfTokens = 0;
        char space = ' ';
        int l_range = str.length();
        int lastIndex=0,i=0;
        String doc = str;
        // count the spaces
        while ((i = doc.indexOf(space, lastIndex)) != -1 && i < l_range) {
            numberOfTokens++;
            lastIndex = i < 0 ? -1 : i + 1;
        }
        String[] out = new String[numberOfTokens + 1];
        lastIndex = 0;
        // obtain sub strings
        for (i = 0; i < numberOfTokens; i++) {
            int start = lastIndex;
            lastIndex = str.indexOf(space, start);
            out[i] = str.substring(start, lastIndex);
            lastIndex = lastIndex + 1;
        }
        out[numberOfTokens] = str.substring(lastIndex);
        return out;
    }

    /**
     * Creates and stores an empty node on a miss, so lookups during parsing build the tree.
     */
    private static StyleSheet getOrCreate( Hashtable hashtable, String key) {
        StyleSheet ss;
        if ((ss = (StyleSheet) hashtable.get(key)) == null) {
            ss = new StyleSheet();
            hashtable.put(key, ss);
        }
        return ss;
    }
    
    /**
     * Resolve a url relative to a document base url. Result is resolved url.
     * 
     * @param doc
     *            a String, url of the document
     * @param url
     *            the url of a resource relative to the document (may be absolute)
     */
    public static String resolveUrl( String doc, String url) {
        // With no document URL, url is returned unchanged.
        if (doc == null || doc.length() == 0) {
            return url;
        }
        
        int i = url.indexOf(':');
        // A colon at index 2 to 6 is treated as a scheme, so "http:" and "https:" count but "c:"
        // does not.
        if (i > 1 && i < 7) {
            // we have a scheme.
        } else if (url.startsWith("//")) { // scheme only.
            int s = doc.indexOf("//");
            url = (s == -1 ? doc : doc.substring(0, s)) + url;
        } else {
            // Trim off fragment identifier and/or query parameters.
            int s = doc.indexOf('#');
            int q = doc.indexOf('?');
            if (s != -1 || q != -1) {
                doc =
                    doc.substring(
                        0,
                        s != -1 && q != -1
                            ? Math.min(s, q)
                            : (s != -1 ? s : q));
            }
            s = doc.indexOf(':');
            if (url.startsWith("/")) {
                i = doc.indexOf('/', s + 3);
                url = (i == -1 ? doc : doc.substring(0, i)) + url;
            } else {
                i = doc.lastIndexOf('/');
                if (i > (s + 2)) {
                    url = doc.substring(0, i+1) + url;
                } else {
                    url = doc + '/' + url;
                }
            }
        }
        return url;
    }
}
