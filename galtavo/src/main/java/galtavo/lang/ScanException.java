package galtavo.lang;

/**
 * A scanning exception to provide a nice infrastructure to report parsing errors.
 * 
 */
public abstract class ScanException
  extends RuntimeException {
  
  /** Marker to highlight places when building an error message. */
  public static final String MARK = "|^|";
  
  public ScanException(String message, boolean detailed) {
    // The last two flags are enableSuppression and writableStackTrace; when detailed is false no
    // stack trace is captured, which makes the exception cheap to throw.
    super(message, null, detailed, detailed);
  }
  
  /** The base error message, as given to the constructor. */
  public String getBaseMessage() {
    // Calls Throwable.getMessage directly, so subclass overrides of getMessage do not affect the
    // result.
    return super.getMessage();
  }
  
  /** Return the initial offset in the base CharSequence. */
  public abstract int getInit();
  
  /** @return The offset in the base CharSequence of the error. */
  public abstract int getErrorOffset();
  
  /** @return The offset in the base CharSequence of the second char to highlight. */
  public abstract int getErrorOffset2();
  
  /**
   * Returns the end offset in the base CharSequence of the part of the sequence
   * that has been processed. This value in no sense error-related.
   */
  public abstract int getEnd();

}
