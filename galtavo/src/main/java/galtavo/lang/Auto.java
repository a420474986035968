/*
 * Pairs a value with a Closer so that try-with-resources hands the value to the closer on exit.
 */
package galtavo.lang;

public class Auto<A>
implements AutoCloseable {

  protected final A         value;
  protected final Closer<A> closer;

  public Auto (final A value,final Closer<A> closer) {
    this.value  = value;
    this.closer = closer;
  }

  public A value () { return value; }

  /**
   * A null value makes close a no-op, so the closer never receives null.
   */
  @Override public void close () throws Exception {
    if (value != null) { closer.close(value); }
  }

}
