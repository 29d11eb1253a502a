/*
 * Reads characters from the Reader in 1024-character chunks, turns CR and CRLF into '\n', and
 * passes each character through one switch over parser states. A small stack holds the state to
 * return to after a tag, entity, comment or CDATA section, and the current token builds up in a
 * growable buffer. Text goes to handleChars just before the next '<', start tags go to
 * handleTextWithAttributes along with their attributes, and end tags go to handleText. Parsing
 * returns once the root element closes, when input runs out, or on an IOException.
 */
package ru.yandex;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * Streaming XML reader driven by a state machine; it reports text, element starts and element ends
 * to a TextHandler.
 */
public final class XmlParser
{
    /**
     * Checks that arr begins with prefix, walking from the last prefix index down to 0; later
     * characters are ignored, so callers also test bufferLen == 7 to require an exact match.
     */
    private static boolean matchesPrefix(char[] prefix, char[] arr) {
        for (int i = prefix.length - 1; i >= 0; i--)
            if (prefix[i] != arr[i])
                return false;
        return true;
    }

    /**
     * handleChars receives the parser's own buffer, which is overwritten after the call, and each
     * start tag gets the same attrs table, cleared right after; a handler must copy whatever it
     * keeps. Input after the root's end tag is left unread.
     */
    public static void parse(TextHandler handler, Reader inputStream) {
        // Each constant labels one switch case, and the names do not all describe their states:
        // S_OPEN_TAG_NAME collects text content, S_CLOSE_TAG_NAME reads a start-tag name,
        // S_CLOSE_TAG reads an end-tag name, and S_OPEN_TAG decides what follows '<'.
        final int S_INITIAL             = 14;
        final int S_OPEN_TAG_NAME       = 0;
        final int S_CLOSE_TAG_NAME      = 3;
        final int S_CLOSE_TAG           = 4;
        final int S_OPEN_TAG            = 5;
        final int S_ATTR_VALUE_STRING   = 1;
        final int S_ATTR_NAME           = 2;
        final int S_ATTR               = 7;
        final int S_ENTITY              = 6;
        final int S_CDATA               = 15;
        final int S_ATTR_EQUAL_S        = 8;
        final int S_FSLASH              = 11;
        final int S_COMMENT             = 12;
        final int S_ATTR_VALUE_BEGIN    = 9;
        final int S_PROCESSINST         = 13;
        final int S_BANG                = 16;
        final int S_DOCTYPE             = 17;
        // Both prefixes are seven characters: the '!' kept in buffer plus the next six, tested
        // when the eighth character ('[' or 'E') arrives in S_BANG.
        char[] cdata_cdata              = "![CDATA".toCharArray();
        char[] cdata_doctype            = "!DOCTYP".toCharArray();
        // states to return to
        int[] state_stack               = new int[100];
        // Counts the entries in state_stack; a pop with sp at 0 falls back to S_INITIAL everywhere
        // in the switch.
        int sp                          = 0;

        // Holds the token in progress: text, a tag or attribute name, an attribute value, or a
        // comment, CDATA or doctype body.
        char[] buffer                   = new char[8192];
        int bufferLen                   = 0;

        StringBuilder entity            = new StringBuilder(20);
        // Attributes of the current start tag; cleared after each report and whenever a new tag
        // begins.
        StringPairTable attrs           = new StringPairTable();

        char[] chunk                    = new char[1024];
        int chunkLen                    = 0;
        int chunkPos                    = 0;

        int state                       = S_INITIAL;
        // The quote that opened the current value, so an apostrophe inside a double-quoted value
        // does not end it.
        char strSym                     = '"';
        // Rises on each start tag closed by '>' and falls on each end tag; an empty element leaves
        // it unchanged.
        int depth                       = 0; // for tracking level depth
        String open_tag                 = null;
        String attr_name                = null;
        // True just after a CR that was turned into '\n', so that a following LF is dropped.
        boolean after_cr                = false;
        try {
            while (true) {
                // Refills only after the chunk is used up; a -1 from read ends the loop, and any
                // text still in buffer is not reported.
                if (chunkPos >= chunkLen) {
                    chunkLen = inputStream.read(chunk);
                    if (chunkLen == -1)
                        break;
                    chunkPos = 0;
                }
                char c = chunk[chunkPos++];
                // "a\r\nb" reaches the switch as "a\nb", and "\r\r\n" as two '\n', because every
                // CR becomes '\n' and only an LF directly after a CR is skipped.
                if (c == '\n' && after_cr) {
                    after_cr = false;
                    continue;
                } else if (after_cr && c != '\r')
                    after_cr = false;
                else if (c == '\r') {
                    after_cr = true;
                    c = '\n';
                }

                // make room for the characters this step may append
                if (buffer.length - bufferLen < entity.length() + 3)
                    buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, bufferLen + entity.length() + 3));
                // Each step pushes at most one state, so doubling when full keeps the next push in
                // range.
                if (sp >= state_stack.length)
                    state_stack = Arrays.copyOf(state_stack, state_stack.length * 2);


                switch (state) {
                    // Collecting text content; whitespace is kept as it is. The state pushed on
                    // '<' or '&' is this one, so the parser comes back here afterwards.
                    case S_OPEN_TAG_NAME:
                        if (c == '<') {
                            state_stack[sp++] = state;
                            state = S_OPEN_TAG;
                            // Text is flushed only when a tag begins, and only if non-empty, so
                            // runs of whitespace between tags are reported too.
                            if (bufferLen > 0) {
                                handler.handleChars(buffer, bufferLen);
                                bufferLen = 0;
                            }
                        } else if (c == '&') {
                            // The entity's character is appended to buffer, and then collection
                            // resumes here.
                            state_stack[sp++] = state;
                            state = S_ENTITY;
                            entity.setLength(0);
                        } else
                            buffer[bufferLen++] = c;
                        break;
                    // Inside a quoted attribute value: space, tab, CR and LF each become a single
                    // space, and entities are decoded through S_ENTITY, which returns here.
                    case S_ATTR_VALUE_STRING:
                        // The closing quote stores the value under the name read in S_ATTR_NAME,
                        // then looks for the next attribute.
                        if (c == strSym) {
                            attrs.put(attr_name, new String(buffer, 0, bufferLen));
                            bufferLen = 0;
                            state = S_ATTR;
                        } else if (c == ' ' || c == '\r' || c == '\n' || c == '\t')
                            buffer[bufferLen++] = ' ';
                        else if (c == '&') {
                            state_stack[sp++] = state;
                            state = S_ENTITY;
                            entity.setLength(0);
                        } else
                            buffer[bufferLen++] = c;
                        break;
                    // Reading a start-tag name: '>' reports it, '/' makes it an empty element, and
                    // whitespace moves on to attributes. Characters other than letters, digits,
                    // '_', '-', '.' and ':' are ignored, and ':' empties the buffer, so
                    // "<ns:item>" reports "item".
                    case S_CLOSE_TAG_NAME:
                        if (c == '>') {
                            // open_tag is null when no whitespace followed the name, so the name
                            // is still in buffer; e.g. "<item>" reports "item" here.
                            if (open_tag == null)
                                open_tag = new String(buffer, 0, bufferLen);
                            depth++;
                            handler.handleTextWithAttributes(open_tag, attrs);
                            attrs.clear();
                            // Returns to the state pushed before '<', normally text collection.
                            state = sp == 0 ? S_INITIAL : state_stack[--sp];
                            bufferLen = 0;
                            open_tag = null;
                        } else if (c == '/')
                            state = S_FSLASH;
                        else if (Character.isWhitespace(c)) {
                            open_tag = new String(buffer, 0, bufferLen);
                            bufferLen = 0;
                            state = S_ATTR;
                        } else if (c == ':')
                            // namespace prefix is dropped
                            bufferLen = 0;
                        else if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')
                            buffer[bufferLen++] = c;
                        break;
                    // Between attributes: '>' reports the start tag, '/' makes it an empty
                    // element, and any other non-space character starts an attribute name.
                    case S_ATTR:
                        // buffer is already empty here, because ending the tag name or closing a
                        // value reset it.
                        if (c == '>') {
                            state = sp == 0 ? S_INITIAL : state_stack[--sp];
                            handler.handleTextWithAttributes(open_tag, attrs);
                            depth++;
                            attrs.clear();
                            open_tag = null;
                        } else if (c == '/')
                            state = S_FSLASH;
                        else if (!Character.isWhitespace(c)) {
                            buffer[bufferLen++] = c;
                            state = S_ATTR_NAME;
                        }
                        break;
                    // An attribute name ends at whitespace, which then waits for '=', or directly
                    // at '='.
                    case S_ATTR_NAME:
                        if (Character.isWhitespace(c)) {
                            attr_name = new String(buffer, 0, bufferLen);
                            bufferLen = 0;
                            state = S_ATTR_EQUAL_S;
                        } else if (c == '=') {
                            attr_name = new String(buffer, 0, bufferLen);
                            bufferLen = 0;
                            state = S_ATTR_VALUE_BEGIN;
                        } else
                            buffer[bufferLen++] = c;
                        break;
                    // Before the root element, everything except '<' is skipped, so leading text
                    // or whitespace is never reported.
                    case S_INITIAL:
                        if (c == '<') {
                            // Pushes text collection (S_OPEN_TAG_NAME) as the return state, so
                            // content after the root's start tag is collected.
                            state_stack[sp++] = 0;
                            state = S_OPEN_TAG;
                        }
                        break;
                    // The return state pushed on '<' is popped first and pushed back in every
                    // branch except '?'.
                    case S_OPEN_TAG: {
                        int prev_state = sp == 0 ? S_INITIAL : state_stack[--sp];
                        if (c == '/') {
                            state_stack[sp++] = prev_state;
                            state = S_CLOSE_TAG;
                            break;
                        } else if (c == '?') {
                            // Not pushed back: S_PROCESSINST pops the next entry instead, or falls
                            // back to S_INITIAL when the stack is empty.
                            state = S_PROCESSINST;
                            break;
                        } else if (c == '!') {
                            state_stack[sp++] = prev_state;
                            state = S_BANG;
                            attrs.clear();
                            // The '!' stays in buffer so S_BANG can match "!-", "![CDATA" and
                            // "!DOCTYP".
                            buffer[bufferLen++] = c;
                        } else {
                            state_stack[sp++] = prev_state;
                            state = S_CLOSE_TAG_NAME;
                            attrs.clear();
                            buffer[bufferLen++] = c;
                        }
                        // Cleared so S_CLOSE_TAG_NAME and S_FSLASH take the name from buffer
                        // unless whitespace before attributes set it.
                        open_tag = null;
                        break;
                    }
                    // Reading an end-tag name: every character up to '>' is kept verbatim.
                    case S_CLOSE_TAG:
                        if (c == '>') {
                            state = sp == 0 ? S_INITIAL : state_stack[--sp];
                            open_tag = new String(buffer, 0, bufferLen);
                            depth--;
                            handler.handleText(open_tag);
                            // depth returns to 0 only at the root's end tag; e.g. "<a><b/></a>"
                            // goes to 1 at <a>, stays 1 at <b/>, and returns here at </a>.
                            if (depth == 0)
                                return;
                            bufferLen = 0;
                        } else
                            buffer[bufferLen++] = c;
                        break;
                    // Any character other than '=' between an attribute name and '=' is skipped.
                    case S_ATTR_EQUAL_S:
                        if (c == '=')
                            state = S_ATTR_VALUE_BEGIN;
                        break;
                    // Skips everything up to the first '>', such as a whole <?xml ...?>
                    // declaration.
                    case S_PROCESSINST:
                        if (c == '>') {
                            state = sp == 0 ? S_INITIAL : state_stack[--sp];
                            // A return to text collection is replaced by S_INITIAL, which skips
                            // characters until the next '<'.
                            if (state == S_OPEN_TAG_NAME)
                                state = S_INITIAL;
                        }
                        break;
                    // Only a single or double quote starts a value; any other character, spaces
                    // included, is skipped.
                    case S_ATTR_VALUE_BEGIN:
                        if (c == '"' || c == '\'') {
                            strSym = c;
                            state = S_ATTR_VALUE_STRING;
                        }
                        break;
                    case S_DOCTYPE:
                        // Ends at the first '>' when there is no internal subset, else at "]>".
                        if (c == '>' && (bufferLen > 0 && buffer[bufferLen-1] == ']'
                                || new String(buffer, 0, bufferLen).indexOf('[') < 0)) {
                            state = sp == 0 ? S_INITIAL : state_stack[--sp];
                            // As after a processing instruction, a doctype before the root sends
                            // the parser back to skipping.
                            if (state == S_OPEN_TAG_NAME)
                                state = S_INITIAL;
                            bufferLen = 0;
                        } else
                            buffer[bufferLen++] = c;
                        break;
                    // Comment text is dropped; it ends at the first '>' whose two preceding
                    // buffered characters are '-', and the "!-" left by S_BANG keeps "<!-->" from
                    // ending at once. Unlike the doctype branch, this keeps the popped state as it
                    // is.
                    case S_COMMENT:
                        if (c == '>' && bufferLen > 1 && buffer[bufferLen-1] == '-' && buffer[bufferLen-2] == '-') {
                            // end of comment
                            if (sp != 0)
                                state = state_stack[--sp];
                            else
                                state = S_INITIAL;
                            bufferLen = 0;
                        } else
                            buffer[bufferLen++] = c;
                        break;
                    case S_CDATA:
                        // CDATA content is kept raw, with no entity decoding, and reported without
                        // the trailing "]]"; e.g. "<![CDATA[a<b]]>" passes "a<b" with length 3.
                        if (c == '>' && bufferLen > 1 && buffer[bufferLen-1] == ']' && buffer[bufferLen-2] == ']') {
                            // end of cdata segment
                            handler.handleChars(buffer, bufferLen - 2);
                            state = sp == 0 ? S_INITIAL : state_stack[--sp];
                            bufferLen = 0;
                        } else
                            buffer[bufferLen++] = c;
                        break;
                    // buffer holds '!' and the characters after it, checked one at a time to tell
                    // a comment, CDATA or doctype apart.
                    case S_BANG:
                        // "<!--" is recognised when the second '-' arrives after "!-" is buffered.
                        if (c == '-' && bufferLen > 1 && buffer[bufferLen - 1] == '-' && buffer[bufferLen - 2] == '!') {
                            state = S_COMMENT;
                            break;
                        }
                        if (c == '[' && bufferLen == 7 && matchesPrefix(cdata_cdata, buffer)) {
                            state = S_CDATA;
                            bufferLen = 0;
                            break;
                        }
                        if (c == 'E' && bufferLen == 7 && matchesPrefix(cdata_doctype, buffer)) {
                            state = S_DOCTYPE;
                            bufferLen = 0;
                            break;
                        }
                        buffer[bufferLen++] = c;
                        break;
                    // Entered on '/' inside a tag; the next character, normally '>', is consumed,
                    // and the element is reported both as a start and as an end.
                    case S_FSLASH:
                        // open_tag is null for "<br/>", so the name comes from buffer; with
                        // attributes, it was set at the first whitespace.
                        if (open_tag == null)
                            open_tag = new String(buffer, 0, bufferLen);
                        handler.handleTextWithAttributes(open_tag, attrs);
                        handler.handleText(open_tag);
                        // An empty element does not change depth, so this returns only when the
                        // root itself is empty, e.g. "<root/>".
                        if (depth == 0)
                            return;
                        attrs.clear();
                        bufferLen = 0;
                        state = sp == 0 ? S_INITIAL : state_stack[--sp];
                        open_tag = null;
                        break;
                    // Collects the entity name up to ';', then appends its character to buffer for
                    // the state it returns to.
                    case S_ENTITY:
                        if (c == ';') {
                            state = sp == 0 ? S_INITIAL : state_stack[--sp];
                            String entity_s = entity.toString();
                            entity.setLength(0);
                            // The five predefined XML entities each map to one character.
                            if (entity_s.equals("lt")) {
                                buffer[bufferLen++] = '<';
                            } else if (entity_s.equals("gt")) {
                                buffer[bufferLen++] = '>';
                            } else if (entity_s.equals("amp")) {
                                buffer[bufferLen++] = '&';
                            } else if (entity_s.equals("quot")) {
                                buffer[bufferLen++] = '"';
                            } else if (entity_s.equals("apos")) {
                                buffer[bufferLen++] = '\'';
                            } else if (entity_s.startsWith("#x")) {
                                // Hexadecimal reference cast to one char, e.g. "#x41" gives 'A'.
                                buffer[bufferLen++] = (char) Integer.parseInt(entity_s.substring(2), 16);
                            } else if (entity_s.startsWith("#")) {
                                // Decimal reference cast to one char, e.g. "#65" gives 'A'.
                                buffer[bufferLen++] = (char) Integer.parseInt(entity_s.substring(1));
                            } else {
                                // reverse back the entity to buffer
                                buffer[bufferLen++] = '&';
                                // E.g. "&nbsp;" is written back as "&nbsp;" and so appears
                                // unchanged in the text.
                                int len = entity_s.length();
                                for (int i = 0; i < len; i++)
                                    buffer[bufferLen++] = entity_s.charAt(i);
                                buffer[bufferLen++] = ';';
                            }
                        } else {
                            entity.append(c);
                        }
                        break;
                }
            }
        } catch (IOException e) {
            // parsing stops on a read error
        }
    }
}
