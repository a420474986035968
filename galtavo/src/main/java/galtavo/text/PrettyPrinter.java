/*
 * Formats text into a wrapped Writer, keeping track of indentation, the current column and an
 * optional line width. Every print, append and write call ends in emitNL, emitToken or emitText,
 * and those write to the wrapped Writer through outWrite. Each new line starts with the
 * indentation for totalIndent, and text can be wrapped at maxWidth. Option changes made between
 * push and pop, or between in/on and out, are undone together. An IOException is stored in
 * lastError instead of thrown, so callers check it with raise or ioException. A numbering table
 * lets shared or cyclic objects be printed once and then referenced.
 */
package galtavo.text;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Formatter;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import galtavo.lang.CharArraySequence;

public class PrettyPrinter extends Writer {

    protected final Writer out;

    /**
     * Created only when printf first needs it, and writes back into this printer.
     */
    protected Formatter formatter;

    protected IndentationSource insrc;

    /**
     * Step that in() adds to totalIndent.
     */
    protected int indent;

    /**
     * When true, emitNL writes nothing, so both explicit newlines and width-driven wraps
     * disappear.
     */
    protected boolean flat;

    /**
     * Any value of zero or less disables wrapping, because boundedWidth requires 0 < maxWidth.
     */
    protected int maxWidth;

    /**
     * When true, whitespace at the start of a line is dropped.
     */
    protected boolean trimLeft;

    /**
     * Column at which each new line starts; doStartLine writes this much indentation and sets
     * lineWidth to it.
     */
    protected int totalIndent;

    protected String sep;

    /**
     * Number of sep() calls in the current frame; the separator is printed on every call except
     * the first, and push resets the count to zero.
     */
    protected int reqSep;

    /**
     * Saved option snapshots, one per open push; pop restores the newest one.
     */
    protected Deque<Frame> opens;

    /**
     * False right after a newline until the indentation for the next line has been written, so
     * indentation is emitted lazily on the first output of each line.
     */
    protected boolean lineStarted;

    /**
     * Current column, counting the indentation.
     */
    protected int lineWidth;

    /**
     * Next id to hand out; it only grows, so an id freed by leave is never reused.
     */
    protected long nextRef;

    /**
     * Keyed by object identity, not equals, so two equal but distinct objects get separate ids;
     * created on the first enter.
     */
    protected Map<Object, Long> refs;

    /**
     * Only the most recent failure is kept; a later error overwrites it.
     */
    protected IOException lastError;

    public static final int DEFAULT_INDENT = 2;

    public static final int NO_MAX_WIDTH = 0;

    public static final String NULL = "null";

    protected static final char EOLN = '\n'; // 10

    public PrettyPrinter(Writer out, int indent) {
        this.out = out;
        this.formatter = null;
        this.insrc = IndentationSource.initial();
        this.indent = indent;
        this.flat = false;
        this.maxWidth = NO_MAX_WIDTH;
        this.trimLeft = false;
        this.totalIndent = 0;
        this.sep = null;
        this.reqSep = 0;
        this.opens = new ArrayDeque<>(4);
        this.lineStarted = false;
        this.lineWidth = 0;
        this.nextRef = 0;
        this.refs = null;
        this.lastError = null;
    }

    public PrettyPrinter(Writer out) {
        this(out, DEFAULT_INDENT);
    }

    /**
     * The OutputStreamWriter uses the platform default charset.
     */
    public PrettyPrinter(OutputStream out) {
        this(new OutputStreamWriter(out));
    }

    /**
     * toString on the result returns everything printed so far, because StringWriter collects its
     * output.
     */
    public static PrettyPrinter collecting() {
        return new PrettyPrinter(new StringWriter());
    }

    // Some kind of exception handling

    public IOException ioException() {
        // Returns the stored error and clears it, so a second call returns null until another
        // failure occurs.
        IOException r = lastError;
        lastError = null;
        return r;
    }

    /**
     * Throws the pending error once and clears it.
     */
    public void raise() throws IOException {
        if (lastError != null) {
            throw ioException();
        }
    }

    protected void error(IOException error) {
        lastError = error;
    }

    // Some options

    public PrettyPrinter indentationIncrement(int n) {
        indent = n;
        return this;
    }

    public PrettyPrinter flat() {
        return flat(true);
    }

    public PrettyPrinter flat(boolean enable) {
        flat = enable;
        return this;
    }

    public PrettyPrinter noMaxWidth() {
        return maxWidth(NO_MAX_WIDTH);
    }

    public PrettyPrinter maxWidth(int w) {
        this.maxWidth = w;
        return this;
    }

    public PrettyPrinter trimLeft() {
        return trimLeft(true);
    }

    public PrettyPrinter trimLeft(boolean enable) {
        trimLeft = enable;
        return this;
    }

    public PrettyPrinter separator(String sep) {
        this.sep = sep;
        return this;
    }

    // Some conversions

    public Writer asWriter() { return this;}

    public PrintWriter asPrintWriter() { return new PrintWriter(this); }

    public static String toString(PrettyPrintable ppable) {
        return collecting().print(ppable).toString();
    }

    @Override
    public String toString() {
        flush();
        return out.toString();
    }

    // By reference printing

    public boolean enter(Object obj) {
        // With these defaults, the first sight of an object prints "=" followed by its id and
        // later sights print "@" followed by the id.
        return enter(obj, "=", "@");
    }

    public boolean enter(Object obj, String def, String use) {
        if (this.refs == null) {
            this.refs = new IdentityHashMap<>();
        }

        Long id = refs.get(obj);
        boolean isNew = id == null;

        if (isNew) {
            print(def).print(nextRef);
            refs.put(obj, nextRef);
            nextRef++;
        }
        else {
            print(use).print(id.longValue());
        }

        return isNew;
    }

    /**
     * Forgetting obj means the next enter(obj) prints a fresh definition with a new id.
     */
    public PrettyPrinter leave(Object obj) {
        if (this.refs != null) {
            this.refs.remove(obj);
        }
        return this;
    }

    // Indenting and outdenting

    public PrettyPrinter in() {
        return in(indent);
    }

    /**
     * Pushes a frame first, so the matching out() restores the previous indentation along with
     * every other option.
     */
    public PrettyPrinter in(int n) {
        return this.on(totalIndent + n);
    }

    /**
     * Aligns following lines with the current column. For example, after writing "call(" on a line
     * indented 2, lineWidth is 7, so continuation lines start at column 7. Right after a newline
     * lineWidth is 0, so the current indentation is kept.
     */
    public PrettyPrinter on() {
        return on(Math.max(lineWidth, totalIndent));
    }

    public PrettyPrinter on(int n) {
        return this.push().indentation(n);
    }

    public PrettyPrinter out() {
        return pop();
    }

    public PrettyPrinter indentation(int n) {
        this.totalIndent = n;
        return this;
    }

    /**
     * Saves all options, then resets the separator count, so separators in the new frame do not
     * depend on the enclosing one.
     */
    public PrettyPrinter push() {
        opens.push(new Frame(this));
        this.resetFrame();
        return this;
    }

    /**
     * On an empty stack ArrayDeque.pop throws NoSuchElementException. lineStarted and lineWidth
     * are not part of the frame, so the output position is not rewound.
     */
    public PrettyPrinter pop() {
        opens.pop().on(this);
        return this;
    }

    protected void resetFrame() {
        this.reqSep = 0;
    }

    // System.out style primitives

    public PrettyPrinter indent() {
        return this.in();
    }

    public PrettyPrinter outdent() {
        return this.out();
    }

    /**
     * Call this before each item. With separator ", ", the sequence sep, print a, sep, print b
     * yields "a, b". If no separator is set, the calls are still counted.
     */
    public PrettyPrinter sep() {
        if (sep != null && 0 < reqSep) {
            print(sep);
        }
        reqSep++;
        return this;
    }

    /**
     * A failing flush is stored in lastError instead of thrown.
     */
    public void flush() {
        try {
            out.flush();
        }
        catch (IOException e) {
            error(e);
        }
    }

    public void close() {
        flush();
        try {
            out.close();
        }
        catch (IOException e) {
            error(e);
        }
    }

    // Writer interface

    @Override
    public PrettyPrinter append(char c) {
        return print(c);
    }

    @Override
    public PrettyPrinter append(CharSequence cs) {
        return print(cs);
    }

    /**
     * Writer passes an end index, but print takes a length, hence end - init.
     */
    @Override
    public PrettyPrinter append(CharSequence cs, int init, int end) {
        return print(cs, init, end - init);
    }

    /**
     * The int is narrowed to a char, so only the low 16 bits are kept.
     */
    @Override
    public void write(int c) {
        print((char) c);
    }

    @Override
    public void write(char[] cs) {
        print(cs);
    }

    @Override
    public void write(char[] cs, int off, int len) {
        print(cs, off, len);
    }

    @Override
    public void write(String cs) {
        print(cs);
    }

    @Override
    public void write(String cs, int off, int len) {
        print(cs, off, len);
    }

    // Basic types

    public PrettyPrinter println() { return emitNL(); }

    public PrettyPrinter printNull() {
        return print(NULL);
    }

    public PrettyPrinter println(char c) {
        print(c);
        return emitNL();
    }

    /**
     * A newline character becomes emitNL, so it resets the column and respects flat mode instead
     * of being written raw.
     */
    public PrettyPrinter print(char c) {
        return isNL(c) ? emitNL() : emitText(c);
    }

    public PrettyPrinter println(char[] cs) {
        print(cs);
        return emitNL();
    }

    public PrettyPrinter print(char[] cs) {
        return print(CharArraySequence.of(cs));
    }

    public PrettyPrinter println(char[] cs, int off, int len) {
        print(cs, off, len);
        return emitNL();
    }

    public PrettyPrinter print(char[] cs, int off, int len) {
        return print(CharArraySequence.of(cs, off, off + len));
    }

    public PrettyPrinter println(CharSequence cs) {
        print(cs);
        return emitNL();
    }

    /**
     * A null sequence prints the text "null".
     */
    public PrettyPrinter print(CharSequence cs) {
        return cs == null ? printNull() : print(cs, 0, cs.length());
    }

    public PrettyPrinter println(CharSequence cs, int off, int len) {
        print(cs, off, len);
        return emitNL();
    }

    /**
     * Goes through emitText, so the text may be split at whitespace or newlines. Numbers and
     * booleans go through emitToken instead and are never split.
     */
    public PrettyPrinter print(CharSequence cs, int off, int len) {
        return emitText(cs, off, len);
    }

    public PrettyPrinter println(boolean v) {
        print(v);
        return emitNL();
    }

    public PrettyPrinter print(boolean v) {
        return emitToken(String.valueOf(v));
    }

    public PrettyPrinter println(int v) {
        print(v);
        return emitNL();
    }

    public PrettyPrinter print(int v) {
        return emitToken(String.valueOf(v));
    }

    public PrettyPrinter println(long v) {
        print(v);
        return emitNL();
    }

    public PrettyPrinter print(long v) {
        return emitToken(String.valueOf(v));
    }

    public PrettyPrinter println(float v) {
        print(v);
        return emitNL();
    }

    public PrettyPrinter print(float v) {
        return emitToken(String.valueOf(v));
    }

    public PrettyPrinter println(double v) {
        print(v);
        return emitNL();
    }

    public PrettyPrinter print(double v) {
        return emitToken(String.valueOf(v));
    }

    public PrettyPrinter println(Object v) {
        print(v);
        return emitNL();
    }

    /**
     * String.valueOf turns null into "null".
     */
    public PrettyPrinter print(Object v) {
        return v instanceof PrettyPrintable
             ? print((PrettyPrintable) v)
             : print(String.valueOf(v));
    }

    // Objects

    public PrettyPrinter println(PrettyPrintable ppable) {
        print(ppable);
        return emitNL();
    }

    public PrettyPrinter print(PrettyPrintable ppable) {
        if (ppable == null) {
            return printNull();
        }
        else {
            ppable.prettyPrint(this);
            return this;
        }
    }

    /**
     * The Formatter writes back through this printer's append methods, so formatted output is
     * indented and wrapped like any other text.
     */
    public PrettyPrinter printf(Locale locale, String format, Object... args) {
        formatter().format(locale, format, args);
        return this;
    }

    protected Formatter formatter() {
        if (formatter == null) {
            formatter = new Formatter(this);
        }
        return formatter;
    }

    // Collections (1/2)

    public PrettyPrinter println(Object[] xs, String sep) {
        print(xs, sep);
        return emitNL();
    }

    /**
     * A null array prints nothing, not "null". The separator appears only between elements, so an
     * empty or one-element array prints no separator. The Iterable and Map variants below follow
     * the same rules.
     */
    public PrettyPrinter print(Object[] xs, String sep) {
        if (xs != null) {
            if (0 < xs.length) {
                print(xs[0]);
            }
            for (int i = 1; i < xs.length; i++) {
                print(sep);
                print(xs[i]);
            }
        }
        return this;
    }

    public PrettyPrinter println(Iterable<?> xs, String sep) {
        print(xs, sep);
        return emitNL();
    }

    public PrettyPrinter print(Iterable<?> xs, String sep) {
        if (xs != null) {
            Iterator<?> it = xs.iterator();
            if (it.hasNext()) {
                print(it.next());
            }
            while (it.hasNext()) {
                print(sep);
                print(it.next());
            }
        }
        return this;
    }

    // Collections(2/2)

    public PrettyPrinter println(Map<?, ?> map, String keySep, String entrySep) {
        print(map, keySep, entrySep);
        return emitNL();
    }

    public <K, V> PrettyPrinter print(Map<K, V> map, String keySep, String entrySep) {
        if (map != null) {
            Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
            if (it.hasNext()) {
                printEntry(it.next(), keySep);
            }
            while (it.hasNext()) {
                print(entrySep);
                printEntry(it.next(), keySep);
            }
        }
        return this;
    }

    protected void printEntry(Map.Entry<?, ?> entry, String keySep) {
        print(entry.getKey()).print(keySep).print(entry.getValue());
    }

    // Low-level

    public PrettyPrinter emitNL() {
        // In flat mode lineWidth is not reset, so the column keeps growing across suppressed
        // newlines.
        if (!flat) {
            outWrite(EOLN);
            lineStarted = false;
            lineWidth = 0;
        }
        return this;
    }

    public PrettyPrinter emitToken(CharSequence cs) {
        return emitToken(cs, 0, cs.length());
    }

    /**
     * A token is never split. If it does not fit on a started line, a newline comes first. For
     * example, with maxWidth 10, lineWidth 8 and len 4, 10 < 12 triggers the break. A token longer
     * than maxWidth on a fresh line is written whole.
     */
    public PrettyPrinter emitToken(CharSequence cs, int off, int len) {
        if (lineStarted && boundedWidth() && (maxWidth < lineWidth + len)) {
            this.emitNL();
            // After the break the line is not yet started, so with trimLeft on, leading whitespace
            // of the token is removed before it is written.
            if (trimming()) {
                int i = skipSpace(cs, off, off + len);
                len -= (i - off);
                off = i;
            }
        }
        // Writes the indentation if this is the first output on the line, setting lineWidth to
        // totalIndent before the token's length is added.
        startLine();
        if (cs instanceof String) {
            String str = (String) cs;
            outWrite(str, off, len);
        }
        else if (cs instanceof CharArraySequence) {
            CharArraySequence cas = (CharArraySequence) cs;
            // Writes straight from the sequence's backing array, shifted by the sequence's offset,
            // instead of building a String.
            outWrite(cas.backingArray(), cas.offset() + off, len); // faster
        }
        else {
            outWrite(cs.subSequence(off, off + len).toString()); // Costly
        }
        lineWidth += len;
        return this;
    }

    public PrettyPrinter emitText(char c) {
        // Same wrapping rule as emitToken, but for a single character.
        if (lineOverflow(1)) {
            this.emitNL();
        }
        if (!lineStarted) {
            // A leading space is dropped before startLine runs, so a line made only of spaces
            // never writes its indentation.
            if (trimLeft && isSpace(c)) {
                return this;
            }
            else startLine();
        }
        outWrite(c);
        lineWidth += 1;
        return this;
    }

    public PrettyPrinter emitText(CharSequence cs, int off, int len) {
        // With a width limit the text is cut at every whitespace run so wraps can fall between
        // words. Without one, only newlines split it.
        if (boundedWidth()) { emitByBlocks(cs, off, len); }
        else { emitByLines(cs, off, len); }
        return this;
    }

    /**
     * Each newline-free segment becomes a single token. For example, "ab\ncd" emits "ab", a
     * newline, then "cd". An empty segment, such as between two newlines, emits only the newline.
     */
    protected void emitByLines(CharSequence cs, int off, int len) {
        int end = off + len;
        for (int i = off, j; i < end; i = j) {
            i = trimming() ? skipSpaceButNL(cs, i, end) : i;
                j = findNL(cs, i, end);
                if (i < j) { emitToken(cs, i, j - i); }
            if (j < end) {
                this.emitNL();
                j++; // skip NL
            }
        }
    }

    /**
     * Unless trimming, the whitespace before a word stays at the front of that word's token, so
     * spaces between words survive and a wrap happens before a word together with its leading
     * spaces. For example, "a b" emits "a" and then " b". Trailing whitespace before a newline
     * becomes its own token.
     */
    protected void emitByBlocks(CharSequence cs, int off, int len) {
        int end = off + len;
        for (int i = off, j; i < end; i = j) {
            j = skipSpaceButNL(cs, i, end);
                i = trimming() ? j : i;
                j = findSpace(cs, j, end);
                if (i < j) { this.emitToken(cs, i, j - i); }
            // Only a newline is consumed here. A space at j is left for the next iteration, where
            // it becomes the leading part of the next token.
            if (j < end && isNL(cs.charAt(j))) {
                this.emitNL();
                j++; // skip NL
            }
        }
    }

    protected void startLine() {
        if (!lineStarted) {
            doStartLine();
        }
    }

    /**
     * What insrc returns for totalIndent is written as-is, and the column is assumed to equal
     * totalIndent afterwards.
     */
    protected void doStartLine() {
        outWrite(insrc.indent(totalIndent));
        lineStarted = true;
        lineWidth = totalIndent;
    }

    protected void outWrite(char c) {
        try { out.write(c); }
        catch (IOException e) { error(e); }
    }

    protected void outWrite(char[] cs, int off, int len) {
        try { out.write(cs, off, len); }
        catch (IOException e) { error(e); }
    }

    protected void outWrite(String cs) {
        try { out.write(cs); }
        catch (IOException e) { error(e); }
    }

    protected void outWrite(String cs, int off, int len) {
        try { out.write(cs, off, len); }
        catch (IOException e) { error(e); }
    }

    protected boolean isNL(char c) {
        return c == EOLN;
    }

    protected boolean isSpace(char c) {
        // Treats every character up to and including the space, including the newline and other
        // control characters, as whitespace.
        return c <= ' ';
    }

    protected int skipSpace(CharSequence cs, int i, int end) {
        while (i < end && isSpace(cs.charAt(i))) { i++; }
        return i;
    }

    protected int skipSpaceButNL(CharSequence cs, int i, int end) {
        while (i < end && isSpace(cs.charAt(i)) && !isNL(cs.charAt(i))) { i++; }
        return i;
    }

    protected int findNL(CharSequence cs, int i, int end) {
        while (i < end && !isNL(cs.charAt(i))) { i++; }
        return i;
    }

    protected int findSpace(CharSequence cs, int i, int end) {
        while (i < end && !isSpace(cs.charAt(i))) { i++; }
        return i;
    }

    protected boolean boundedWidth() {
        return 0 < maxWidth;
    }

    protected boolean lineOverflow(int n) {
        return lineStarted && boundedWidth() && (maxWidth < lineWidth + n);
    }

    protected boolean trimming() {
        // Trimming applies only before anything has been written on the current line.
        return !lineStarted && trimLeft;
    }

    // Local state

    protected static class Frame {

        protected final int indent;

        protected final boolean flat;

        protected final int maxWidth;

        protected final boolean trimLeft;

        protected final int totalIndent;

        protected final String sep;

        protected final int reqSep;

        public Frame(PrettyPrinter pp) {
            this.indent = pp.indent;
            this.flat = pp.flat;
            this.maxWidth = pp.maxWidth;
            this.trimLeft = pp.trimLeft;
            this.totalIndent = pp.totalIndent;
            this.sep = pp.sep;
            this.reqSep = pp.reqSep;
        }

        public void on(PrettyPrinter pp) {
            pp.indent = this.indent;
            pp.flat = this.flat;
            pp.maxWidth = this.maxWidth;
            pp.trimLeft = this.trimLeft;
            pp.totalIndent = this.totalIndent;
            pp.sep = this.sep;
            pp.reqSep = this.reqSep;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(PrettyPrinter.class.getSimpleName() + "." + Frame.class.getSimpleName()).append('[')
              .append("indent: ").append(indent).append(", ")
              .append("flat: ").append(flat).append(", ")
              .append("max width: ").append(maxWidth).append(", ")
              .append("trim left: ").append(trimLeft).append(", ")
              .append("total indent: ").append(totalIndent).append(", ")
              .append("separator: ").append(sep).append(", ")
              .append("separator usages: ").append(reqSep)
              .append(']');
            return sb.toString();
        }
    }
}
