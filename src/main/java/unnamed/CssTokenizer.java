/*
 * Splits a CSS source string into tokens, one per call to nextToken, which leaves the token's kind
 * in tokenType, its text in tokenText and any numeric value in tokenValue. Single punctuation
 * characters come back as their own character code, while compound tokens use the negative TOKEN_
 * constants, so the two never collide. One character of lookahead lives in current, and the helper
 * readers (readWord, readQuoted, readEscape, readNumber) start from it and leave the next unread
 * character there or set it to -99. The constructor already reads the first token, so a caller
 * starts with one loaded.
 */
package unnamed;

public final class CssTokenizer {
    
    /**
     * Every kind constant is negative, while a character code returned for punctuation is zero or
     * more.
     */
    public static final int TOKEN_EOF         = -1;
    public static final int TOKEN_IDENT       = -2;
    public static final int TOKEN_AT          = -3;
    public static final int TOKEN_STRING      = -4;
    public static final int TOKEN_HASH        = -6;
    public static final int TOKEN_NUMBER      = -7;
    public static final int TOKEN_PERCENTAGE  = -8;
    public static final int TOKEN_DIMENSION   = -9;
    public static final int TOKEN_URI         = -10;

    public static final int TOKEN_INCLUDES  = -17;
    public static final int TOKEN_DASHMATCH = -18;
    public static final int TOKEN_FUNCTION  = -16;
    public static final int TOKEN_SGML_CDO  = -19;
    public static final int TOKEN_SGML_CDC  = -20;
    public static final int TOKEN_WHITESPACE = -14;
    /**
     * These characters end a word in readWord, and any of them not handled by an earlier case is
     * returned as a one-character token.
     */
    private static final String SPECIAL_CHARS =
        new String(new char[]{'~','|','<','>','+','*','(',')',
                              '[',']','{','}','.',',',';','*',
                              ':','%','=','!','@','#'});

    /**
     * Holds either a negative TOKEN_ constant or the character code of a punctuation token such as
     * '{' or ':'.
     */
    public int tokenType;
    public String tokenText;
    /**
     * Numbers are stored times 1000, so "1.5" gives 1500 and "-2" gives -2000.
     */
    public int tokenValue;
    public String sourceName;
    private String source;
    private int sourcePos;  
    // -99 means no character has been read ahead
    private int current;    
    /**
     * Counts only the newlines met while skipping whitespace or block comments.
     */
    private int lineNumber;

    public CssTokenizer(String name, String src) {
        current = -99;
        sourceName = name;
        source = src;
        nextToken(false);
    }
    
    /**
     * The loop repeats only after input that yields no token: a comment, or a '<' or '-' sequence
     * that matched nothing.
     */
    public final int nextToken(boolean keepWhitespace) {
        for (;;) {
            // Reset each turn so punctuation tokens report empty text and a value of zero.
            tokenText = "";
            tokenValue = 0;

            if (current == -99) current = readChar();
            if (current == -1) {
                tokenType = TOKEN_EOF;
                return TOKEN_EOF;
            }
            // Every control character and space counts as whitespace, and so does the end marker
            // -1, which skipWhitespace stops on.
            if (current <= ' ') {
                skipWhitespace();

                // Inside a selector, whitespace is reported as a token so callers can separate selectors.
                if (keepWhitespace)         {
                    tokenType = TOKEN_WHITESPACE;
                    return tokenType;
                }
                // Skipping may reach the end of input, which must be reported here because -1
                // would otherwise fall into the default case.
                if (current == -1) {
                    tokenType = TOKEN_EOF;
                    return TOKEN_EOF;
                }
            }
            switch (current) {
            case '/':
                current = readChar();
                if (current == '*') {
                    current = readChar();
                    for (;;) {
                        int oldc = current;
                        current = readChar();
                        if (current == '\n') lineNumber++;
                        if (current == -1) break;
                        if (oldc == '*' && current == '/') break;
                    }
                    // The closing '/' is used up, so the next turn reads a fresh character.
                    current = -99;
                    break;
                } else if (current == '/') { 
                    for (;;) {
                        current = readChar();
                        if (current == '\n' || current == '\r' || current == -1) break;
                    }
                    break;
                } else {
                    // A lone slash; current already holds the character after it as lookahead.
                    tokenType = '/';
                    return '/';
                }
            case '"':
                current = readChar();
                // readQuoted stops at the closing quote or at a line end, and either way the token
                // is a string without its quotes.
                tokenText = readQuoted('"');
                tokenType = TOKEN_STRING;
                return TOKEN_STRING;
            case '\'':
                current = readChar();
                tokenText = readQuoted('\'');
                tokenType = TOKEN_STRING;
                return TOKEN_STRING;
            case '#':
                // The character after '#' is always taken, then letters, digits, '-' and '_'
                // follow; "#fff" gives tokenText "fff".
                StringBuffer buf = new StringBuffer();
                current = readChar();
                for (;;) {
                    buf.append((char)current);
                    current = readChar();
                    if (current >= '0' && current <= '9') continue;
                    if (current >= 'a' && current <= 'z') continue;
                    if (current >= 'A' && current <= 'Z') continue;
                    if (current == '-' || current == '_') continue;
                    break;
                }

                tokenText = buf.toString();
                tokenType = TOKEN_HASH;
                return TOKEN_HASH;
            // Only the full "<!--" becomes a token; any other sequence starting with '<' yields
            // none and the loop goes on.
            case '<':
                current = readChar();
                if (current == '!') {
                    current = readChar();
                    if (current == '-') {
                        current = readChar();
                        if (current == '-') {
                            current = readChar();
                            tokenText = "<!--";

                            tokenType = TOKEN_SGML_CDO;
                            return TOKEN_SGML_CDO;
                        }
                    }
                }
                // A second '<' is kept as lookahead so that "<<!--" still finds the marker; any
                // other character read here is thrown away.
                if (current != '<') current = -99;
                break;

            // A leading '-' starts "-->", a negative number, or an identifier that keeps the '-'.
            case '-':
                current = readChar();

                if (current == '-') {
                    current = readChar();
                    if (current == '>') {
                        current = readChar();
                        tokenText = "-->";
                        tokenType = TOKEN_SGML_CDC;
                        return TOKEN_SGML_CDC;
                    }
                }
                if (current >= '0' && current <= '9') {
                    readNumber(false);
                    // The number is read without its sign and then negated, so "-2.5em" gives
                    // tokenValue -2500, a dimension with text "em".
                    tokenValue = -tokenValue;
                    return tokenType;
                }
                if (current != '-') {
                    tokenText = '-' + readWord();
                    tokenType = TOKEN_IDENT;
                    return TOKEN_IDENT;
                }
                // current is still '-' here, so the next turn handles it again.
                break;
            case '.':
                current = readChar();
                if (current >= '0' && current <= '9') {
                    // The point is already used up, so readNumber starts with a divisor of 1; ".5"
                    // gives 5 over 10, stored as 500.
                    readNumber(true);
                    return tokenType;
                } else {
                    tokenType = '.';
                    return '.';
                }
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7': case '8': case '9':
                readNumber(false);
                return tokenType;
            case '@':
                current = readChar();
                // The text is the rule name without the '@'.
                tokenText = readWord();
                tokenType = TOKEN_AT;
                return TOKEN_AT;
            case '~':
                current = readChar();
                // "~=" uses up both characters; a lone '~' keeps the next character in current.
                if (current == '=') {
                    tokenType = TOKEN_INCLUDES;
                    current = -99;
                } else {
                    tokenType = '~';
                }
                return tokenType;
            case '|':
                current = readChar();
                if (current == '=') {
                    tokenType = TOKEN_DASHMATCH;
                    current = -99;
                } else {
                    // An unmatched '|' is reported as itself.
                    tokenType = '|';
                }
                return tokenType;
            default:
                if (SPECIAL_CHARS.indexOf(current) != -1) {
                    tokenType = current;
                    current = -99;
                    return tokenType;
                }

                // readWord stops at '(' because it is a special character, which lets a name
                // directly before it be seen as a function or url.
                tokenText = readWord();
                if (current == '(' ) {
                    // Only the exact lowercase name "url" is matched. In the quoted form, the
                    // character after the closing quote and any spaces (normally ')') is thrown
                    // away; in the bare form readQuoted(')') reads up to and uses up the ')'.
                    if (tokenText.equals("url")) {
                        current = readChar();
                        skipWhitespace();
                        switch (current) {
                        case '\'':
                            current = readChar();
                            tokenText = readQuoted('\'');
                            skipWhitespace();
                            current = -99;
                            break;
                        case '"':
                            current = readChar();
                            tokenText = readQuoted('"');
                            skipWhitespace();
                            current = -99;
                            break;
                        default:
                            tokenText = readQuoted(')');
                            break;
                        }

                        tokenType = TOKEN_URI;
                        return TOKEN_URI;
                    } else {

                        // The text is the function name, and the '(' is used up.
                        tokenType = TOKEN_FUNCTION;
                        current = -99;
                        return TOKEN_FUNCTION;
                    }
                }

                tokenType = TOKEN_IDENT;
                return TOKEN_IDENT;
            }
        }
    }

    /**
     * Precondition: current holds a word character; it is always taken, even if it is special.
     * Escapes are decoded, and the word ends at a special character, whitespace, end of input (-1
     * is below ' ') or '/'.
     */
    private String readWord() {
        StringBuffer buf = new StringBuffer();
        for (;;) {
            if (current == '\\') buf.append(readEscape());
            else {
                buf.append((char)current);
                current = readChar();
            }
            if (SPECIAL_CHARS.indexOf(current) != -1) break;
            if (current <= ' ') break;
            if (current == '/') break;
        }
        return buf.toString();
    }

    private void skipWhitespace() {
        while (current <= ' ' && current != -1) {
            if (current == '\n') lineNumber++;
            current = readChar();
        }
    }

    /**
     * Precondition: current is the first character after the opening delimiter. The terminator, or
     * the line end that cut the string short, is used up by setting current to -99.
     */
    private String readQuoted(char terminate) {
        StringBuffer buf = new StringBuffer();
        for (;;) {
            if (current == terminate) break;
            if (current == -1 || current == '\n' || current == '\r') break;
            if (current == '\\') buf.append(readEscape());
            else {
                buf.append((char)current);
                current = readChar();
            }
        }
        current = -99;
        return buf.toString();
    }

    /**
     * Called with current on the backslash. It reads up to six hex digits, so "\41 " gives 'A' and
     * uses up one following whitespace character. With no hex digit the next character is taken as
     * it is, so "\:" gives ':'.
     */
    private char readEscape() {
        int value = 0;
        int count = 0;
        for (;;) {
            current = readChar();
            // Reads up to 6 hex digits, as told by
            // Character.digit.
            if (count < 6) {
                if (current >= '0' && current <= '9'
                || current >= 'a' && current <= 'z'
                || current >= 'A' && current <= 'Z') {
                    // The letter ranges let in g to z as well, so Character.digit ends the escape
                    // at the first letter that is not hex.
                    if (Character.digit((char)current, 16) < 0) break;
                    value = (value << 4) + Character.digit((char)current, 16);
                    count++;
                    continue;
                }
            }
            break;
        }
        if (count == 0) {
            value = current;
            current = readChar();
        } else if (current <= ' ') current = readChar();
        return (char)value;
    }

    // the parsed number is stored in tokenValue scaled by 1000
    private void readNumber(boolean fraction) {
        // number gathers every digit, ignoring the point, and divisor stays 0 until a point is
        // seen, then grows tenfold per digit after it. "12.25" gives 1225 and 100, stored as
        // 1225000 / 100 = 12250; "3" keeps divisor 0 and gives 3000.
        long number = 0;
        long divisor = fraction ? 1 : 0;
        for (;;) {
            if (current == '.') {
                divisor = 1;
            } else {
                number = number * 10 + (current - '0');
                divisor = divisor * 10;
            }
            current = readChar();
            if (current >= '0' && current <= '9' || current == '.') continue;
            break;
        }
        number *= 1000;
        if (divisor != 0) number /= divisor;
        tokenValue = (int)number;
        // A '%' is used up and makes a percentage, letters right after the digits make a dimension
        // whose text is the unit, and anything else is a plain number.
        if (current == '%') {
            tokenType = TOKEN_PERCENTAGE;
            tokenText = "%";
            current = -99;
        } else if (current >= 'a' && current <= 'z' || current >= 'A' && current <= 'Z') {
            StringBuffer buf = new StringBuffer();
            for (;;) {
                buf.append((char)current);
                current = readChar();
                if (current >= 'a' && current <= 'z') continue;
                if (current >= 'A' && current <= 'Z') continue;
                break;
            }
            tokenType = TOKEN_DIMENSION;
            tokenText = buf.toString();
        } else {
            tokenType = TOKEN_NUMBER;
            tokenText = "";
        }
    }

    /**
     * Returns -1 once the string is used up; every reader treats that as end of input.
     */
    private int readChar() {
        if (sourcePos >= source.length()) return -1;
        return source.charAt (sourcePos++);
    }

}
