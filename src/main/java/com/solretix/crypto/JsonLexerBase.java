/*
 * Adds string, number and bare-token scanning to JsonLexer, leaving subclasses to find a closing
 * quote, mark a string's bounds and record a scanned span. Each scan starts at the current index
 * and ch and moves forward with next and the skip helpers. In lenient mode, malformed numbers and
 * single-quoted values are kept as text; otherwise they raise JsonParseException.
 */
package com.solretix.crypto;

abstract class JsonLexerBase extends JsonLexer {
    protected int position;

    protected abstract int findEnd(char c, int i);

    protected abstract void markBounds(int i, int i2);

    protected abstract void recordSpan(int i, int i2);

    public JsonLexerBase(int i) {
        super(i);
    }

    protected final void scanString() throws JsonParseException {
        // Reaching the end, or any opener other than a single quote, takes the quoted path.
        // findEnd searches for the same character from the one after the opener, and -1 means no
        // closing quote was found.
        if (this.atEnd || this.ch != '\'') {
            int findEnd = findEnd(this.ch, this.index + 1);
            if (findEnd == -1) {
                throw new JsonParseException(this.position, 3, (Object) null);
            }
            markBounds(this.index + 1, findEnd);
            // Code 92 is the backslash. Without one, the text is copied directly and the index
            // jumps to the closing quote, which next then steps past. With one, the escape-aware
            // scan runs instead.
            if (token.indexOf(92) == -1) {
                copyChars();
                this.index = findEnd;
                next();
            } else {
                this.buffer.mark = -1;
                scanEscaped();
            }
        } else if (!this.lenient) {
            throw new JsonParseException(this.index, 0, Character.valueOf(this.ch));
        } else {
            // Lenient mode takes the single-quoted value as a bare token starting at the quote.
            int i2 = this.index;
            scanUntil(NO_STOP);
            recordSpan(i2, this.index);
        }
    }

    protected final Object scanNumber(boolean[] stopChars) throws JsonParseException {
        int i = this.index;
        next();
        skipDigits();
        char c = this.ch;
        if (c == '.' || c == 'E' || c == 'e') {
            if (c == '.') {
                next();
                skipDigits();
            }
            c = this.ch;
            if (c != 'E') {
                if (c != 'e') {
                    skipWhitespace();
                    char c2 = this.ch;
                    // A number must end at a character of code 126 or more, a stop character, or
                    // code 26. stopChars is indexed directly by the character, so it needs at
                    // least 126 entries.
                    if (c2 < 0 || c2 >= 126 || stopChars[c2] || c2 == 26) {
                        recordSpan(i, this.index);
                        return parseDecimal();
                    }
                    scanUntil(stopChars);
                    recordSpan(i, this.index);
                    // Otherwise the run up to the next stop character is one token, e.g. 1.5x:
                    // lenient mode returns it as text, and strict mode throws with code 1.
                    if (this.lenient) {
                        return this.token;
                    }
                    throw new JsonParseException(this.index, 1, this.token);
                }
            }
            // The exponent marker is always stored as an upper-case 'E'
            this.buffer.append('E');
            next();
            c = this.ch;
            if (!(c == '+' || c == '-')) {
                // After the exponent marker, only a sign or a digit may follow; anything else
                // turns the whole run into a bare token.
                if (c < '0' || c > '9') {
                    scanUntil(stopChars);
                    recordSpan(i, this.index);
                    if (this.lenient) {
                        if (!this.inArray) {
                            skipTrailing();
                        }
                        return this.token;
                    }
                    throw new JsonParseException(this.index, 1, this.token);
                }
            }
            this.buffer.append(c);
            next();
            skipDigits();
            skipWhitespace();
            char c3 = this.ch;
            if (c3 < 0 || c3 >= 126 || stopChars[c3] || c3 == 26) {
                recordSpan(i, this.index);
                return parseDecimal();
            }
            scanUntil(stopChars);
            recordSpan(i, this.index);
            if (this.lenient) {
                return this.token;
            }
            throw new JsonParseException(this.index, 1, this.token);
        }
        skipWhitespace();
        char c4 = this.ch;
        if (c4 < 0 || c4 >= 126 || stopChars[c4] || c4 == 26) {
            recordSpan(i, this.index);
            return parseInteger(this.token);
        }
        scanUntil(stopChars);
        recordSpan(i, this.index);
        if (this.lenient) {
            return this.token;
        }
        throw new JsonParseException(this.index, 1, this.token);
    }

    protected final void scanToken(boolean[] stopChars) {
        int i = this.index;
        scanUntil(stopChars);
        recordSpan(i, this.index);
    }
}
