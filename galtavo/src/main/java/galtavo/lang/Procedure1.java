package galtavo.lang;

/**
 * An equivalent of Java 8 Consumer.
 * 
 */
public interface Procedure1<A> {

  /** Calls the procedure on the given value. */
  void call(A value);
  
}
