/*
 * Splits a string at a single separator char and yields the pieces from last to first.
 * CharIterable only stores the text and separator. Each iterator call starts a fresh CharIterator
 * whose end index walks left through the text.
 */
package galtavo.lang;

import java.util.Iterator;

import galtavo.util.Iterators;

public class BackwardSplittedBy {

  public static CharIterable dot (final String txt) { return literal(txt,'.'); }

  public static CharIterable literal (final String txt,final char sep) {
    return new CharIterable(txt,sep);
  }

  public static class CharIterable
  implements Iterable<String> {

      protected final String txt;
      protected final char   sep;

      public CharIterable (final String txt,final char sep) {
        this. txt =  txt;
        this.sep  =  sep;
      }

        @Override
        public Iterator<String> iterator () { return new CharIterator(txt,sep); }

  }

    public static class CharIterator
    implements Iterator<String> {

        protected final String txt;
        protected final char   sep;

        /**
         * Exclusive end of the next piece; it becomes -1 once the first piece of the text has been
         * returned, which ends hasNext.
         */
        protected int end;

        public CharIterator (final String txt,final char sep) {
            this. txt =  txt;
            this.sep  =  sep;
                this.end = txt.length();
        }

        @Override
        public boolean hasNext () {
                return end >= 0;
        }

        @Override
        public String next () {
                if (end < 0) Iterators.endReached();
                // For `a.b.c' and '.', end goes 5, 3, 1, -1 and yields `c', `b', `a'. An empty
                // text yields one empty piece, and a separator at either end yields an empty piece
                // there.
                final int init = txt.lastIndexOf(sep,end - 1);
                final String piece = txt.substring(init + 1,end);
                end = init;
                return piece;
        }

        @Override
        public void remove () {
                Iterators.removeNotSupported("string splitting");
        }

    }

}
